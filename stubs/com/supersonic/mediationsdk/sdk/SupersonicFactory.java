// Stand-in for Supersonic's factory (the ad service can't be had here): one mediation agent per process.
package com.supersonic.mediationsdk.sdk;

public class SupersonicFactory
{
    private static Supersonic sInstance;

    public static synchronized Supersonic getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new Supersonic();
        }
        return sInstance;
    }
}
