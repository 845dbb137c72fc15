// Stand-in for Supersonic's error object (the ad service can't be had here): a code and a message.
package com.supersonic.mediationsdk.logger;

public class SupersonicError
{
    private final int mErrorCode;
    private final String mErrorMessage;

    public SupersonicError(int errorCode, String errorMessage)
    {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode()
    {
        return mErrorCode;
    }

    public String getErrorMessage()
    {
        return mErrorMessage;
    }
}
