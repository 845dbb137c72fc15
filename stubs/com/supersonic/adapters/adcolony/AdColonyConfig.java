// Stand-in for Supersonic's AdColony adapter configuration (the ad service can't be had here):
// keeps the AdColony ids and client options that the mediation reads when it initialises.
package com.supersonic.adapters.adcolony;

import android.text.TextUtils;

public class AdColonyConfig
{
    private static final AdColonyConfig sConfig = new AdColonyConfig();
    private String mAppId;
    private String mZoneId;
    private String mClientOptions;

    public static AdColonyConfig getConfigObj()
    {
        return sConfig;
    }

    public void setAppId(String appId)
    {
        mAppId = appId;
    }

    public void setZoneID(String zoneId)
    {
        mZoneId = zoneId;
    }

    public void setClientOptions(String clientOptions)
    {
        mClientOptions = clientOptions;
    }

    /** AdColony can serve videos only with both an app id and a zone id. */
    public boolean isConfigured()
    {
        return !TextUtils.isEmpty(mAppId) && !TextUtils.isEmpty(mZoneId);
    }

    @Override
    public String toString()
    {
        return "AdColony appId:" + mAppId + " zoneId:" + mZoneId + " clientOptions:" + mClientOptions;
    }
}
