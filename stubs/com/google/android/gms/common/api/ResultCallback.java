// Stand-in for Google Play services' ResultCallback (the service can't be had here): hears a call's answer.
package com.google.android.gms.common.api;

public interface ResultCallback
{
    void onResult(Result result);
}
