package com.norritec.xai.util.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/*------------------------------- SimpleCacheManager ------------------------------
//
//  Class Name:     SimpleCacheManager
//
//  Description:    Cache Manager Implementation wrapper for simple HashMap Functionality.
//                  Also fully Synchronized on the Read, Write and Delete operations
//
//-------------------------------------------------------------------------------*/

class SimpleCacheManager implements ICacheManager {

    /* This contains the map which has references to the actual usable cache objects */
    private HashMap oCacheMap = new HashMap();

    /* Used to synchronize around the Cache Map for thread safety */
    private String oCacheSyncStr = new String("Simple Cache Sync Str");

    /* Returns a specific object from the Cache (null if it doesnt exist) */
    public Object getObject(String pObjectIdenitifier) {
        // Every access locks the same private object. Map reads, writes and the reference swap in
        // refreshAll therefore never interleave.
        synchronized (oCacheSyncStr) {
            return oCacheMap.get(pObjectIdenitifier);
        }
    }

    /* This puts a new Object in the Cache */
    public void putObject(String pObjectIdenitifier, Object pObject) {
        synchronized (oCacheSyncStr) {
            oCacheMap.put(pObjectIdenitifier, pObject);
        }
    }

    /* This deletes all objects from the Cache which match a particular Identifier pattern */
    public int refreshByPattern(Comparable pCompObject) {
        // The Comparable decides what matches. A key is dropped whenever compareTo returns 0, and
        // the count equals the number of keys removed.
        int RefreshedCount = 0;
        ArrayList ToDeleteList = new ArrayList();
        synchronized (oCacheSyncStr) {
            // Matches are gathered first and removed after the loop. Removing through the map
            // while its key iterator is open would throw ConcurrentModificationException.
            Iterator MapIterator = oCacheMap.keySet().iterator();
            while (MapIterator.hasNext()) {
                Object Key = MapIterator.next();
                if (pCompObject.compareTo(Key) == 0) {
                    ToDeleteList.add(Key);
                    RefreshedCount++;
                }
            }
            oCacheMap.keySet().removeAll(ToDeleteList);
        }
        return RefreshedCount;

    }

    /* This removes a single object from the cache, returning the number of objects removed */
    public int refreshSingleObject(String pIdentification) {
        int NumRefreshed;
        synchronized (oCacheSyncStr) {
            // remove returns null both for a missing key and for a key stored with a null value.
            // Either case reports 0.
            if (oCacheMap.remove(pIdentification) == null) {
                NumRefreshed = 0;
            } else {
                NumRefreshed = 1;
            }
        }
        return NumRefreshed;
    }

    /* This refreshes all objects from the cache */
    public int refreshAll() {
        int NumRefreshed;
        synchronized (oCacheSyncStr) {
            // The count is taken before the swap. It is the number of entries dropped.
            NumRefreshed = oCacheMap.size();
            // A fresh map replaces the old one, so nothing keeps referring to the dropped entries.
            oCacheMap = new HashMap();
        }
        return NumRefreshed;
    }

    /* This currently does nothing in this simple cache manager implementation */
    public void setParameter(String pParmName, String pParmValue) {
        return;
    }

}
