// Stand-in for Google Play services' Api (the service can't be had here): names an API a client is
// built with, so calls through a client without it fail.
package com.google.android.gms.common.api;

public final class Api
{
    private final String mName;

    public Api(String name)
    {
        mName = name;
    }

    @Override
    public String toString()
    {
        return mName;
    }
}
