// Stand-in for Google Play services' Status (the service can't be had here): the status code of an answer.
package com.google.android.gms.common.api;

public final class Status
{
    private final int mStatusCode;

    public Status(int statusCode)
    {
        mStatusCode = statusCode;
    }

    public int getStatusCode()
    {
        return mStatusCode;
    }
}
