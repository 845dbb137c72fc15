// Stand-in for Google Play services' ConnectionResult (the service can't be had here): why a
// connection failed, and the screen that can resolve it.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;

public final class ConnectionResult
{
    /** No account is signed in. */
    public static final int SIGN_IN_REQUIRED = 4;

    private final int mErrorCode;
    private final Intent mResolution;

    public ConnectionResult(int errorCode, Intent resolution)
    {
        mErrorCode = errorCode;
        mResolution = resolution;
    }

    public int getErrorCode()
    {
        return mErrorCode;
    }

    public boolean hasResolution()
    {
        return mResolution != null;
    }

    /** Shows the resolving screen; its result reaches the activity's onActivityResult. */
    public void startResolutionForResult(Activity activity, int requestCode)
    {
        activity.startActivityForResult(mResolution, requestCode);
    }

    @Override
    public String toString()
    {
        return "ConnectionResult(" + mErrorCode + ")";
    }
}
