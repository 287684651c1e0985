/*
 * Contract of an object cache keyed by string identifier, with puts, gets, parameter settings, and
 * refresh calls for one identifier, for all entries or for a Comparable pattern, each refresh
 * returning an int.
 */
package com.norritec.xai.util.cache;

/*------------------------------- ICacheManager ------------------------------
//
//  Description:    A cache of objects by identifier.
//-------------------------------------------------------------------------------*/
public interface ICacheManager {

    Object getObject(String pObjectIdenitifier);

    void putObject(String pObjectIdenitifier, Object pObject);

    int refreshSingleObject(String pIdentification);

    int refreshAll();

    int refreshByPattern(Comparable pCompObject);

    void setParameter(String pParmName, String pParmValue);
}
