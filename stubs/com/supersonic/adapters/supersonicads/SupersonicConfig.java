// Stand-in for Supersonic's own ad network configuration (the ad service can't be had here):
// keeps the language that the mediation reads when it initialises.
package com.supersonic.adapters.supersonicads;

public class SupersonicConfig
{
    private static final SupersonicConfig sConfig = new SupersonicConfig();
    private String mLanguage;

    public static SupersonicConfig getConfigObj()
    {
        return sConfig;
    }

    public void setLanguage(String language)
    {
        mLanguage = language;
    }

    public String getLanguage()
    {
        return mLanguage;
    }
}
