package com.norritec.xai.adapters.business;

import com.norritec.xai.util.cache.ICacheManager;

/**
 * Adapter context of BusinessAdaptor, made by its init method: the default user and formats read
 * from the adapter parameters, and the cache of descriptions that the CODETABLEDESC admin
 * command refreshes.
 */
class BusinessAdaptorContext {

    private String oDefaultUser;
    private String oDefaultDateFormat;
    private String oDefaultDateTimeFormat;
    private String oDefaultTimeFormat;
    private ICacheManager oCorDaptixDescriptionCacheManager;

    void setDefaultUser(String pDefaultUser) {
        oDefaultUser = pDefaultUser;
    }

    void setDefaultDateFormat(String pDefaultDateFormat) {
        oDefaultDateFormat = pDefaultDateFormat;
    }

    void setDefaultDateTimeFormat(String pDefaultDateTimeFormat) {
        oDefaultDateTimeFormat = pDefaultDateTimeFormat;
    }

    void setDefaultTimeFormat(String pDefaultTimeFormat) {
        oDefaultTimeFormat = pDefaultTimeFormat;
    }

    ICacheManager getCorDaptixDescriptionCacheManager() {
        return oCorDaptixDescriptionCacheManager;
    }

    void setCorDaptixDescriptionCacheManager(ICacheManager pCacheManager) {
        oCorDaptixDescriptionCacheManager = pCacheManager;
    }
}
