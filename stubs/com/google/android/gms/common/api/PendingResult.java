// Stand-in for Google Play services' PendingResult (the service can't be had here): the answer of a
// call, handed to its callback on the main thread once the caller's current work is done.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public final class PendingResult
{
    private final Result mResult;

    public PendingResult(Result result)
    {
        mResult = result;
    }

    public void setResultCallback(final ResultCallback callback)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onResult(mResult);
            }
        });
    }
}
