package com.norritec.xai.util.cache;

/* Creates cache managers by type */
public class CacheFactory {

    public static final int SIMPLE_CACHE_MANAGER = 1;

    /* Type 1 is the simple cache manager, the only one there is; other types give null */
    public static ICacheManager createCacheManager(int pType) {
        if (pType == SIMPLE_CACHE_MANAGER) {
            return new SimpleCacheManager();
        }
        return null;
    }
}
