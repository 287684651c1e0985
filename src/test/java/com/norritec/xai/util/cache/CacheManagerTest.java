/*
 * Checks what the cache manager's three refresh calls return and remove: a single key, the keys
 * that a Comparable pattern marks with 0, or everything.
 */
package com.norritec.xai.util.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CacheManagerTest {

	@Test
	public void refreshesOneAllOrByPattern() {
		ICacheManager cache = CacheFactory.createCacheManager(1);
		cache.putObject("schemas/A.xsd", "a");
		cache.putObject("schemas/B.xsd", "b");
		cache.putObject("xsl/C.xsl", "c");

		// The return value counts removed entries, so a second refresh of the same key gives 0.
		assertEquals(1, cache.refreshSingleObject("schemas/A.xsd"));
		assertEquals(0, cache.refreshSingleObject("schemas/A.xsd"));
		assertNull(cache.getObject("schemas/A.xsd"));

		// The pattern object decides: here every key under schemas/.
		assertEquals(1, cache.refreshByPattern(new Comparable() {
			public int compareTo(Object pKey) {
				return ((String) pKey).startsWith("schemas/") ? 0 : 1;
			}
		}));
		assertEquals("c", cache.getObject("xsl/C.xsl"));

		// Only C.xsl is still left, because A.xsd and B.xsd were already removed.
		assertEquals(1, cache.refreshAll());
		assertNull(cache.getObject("xsl/C.xsl"));
	}
}
