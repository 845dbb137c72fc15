// Stand-in for Supersonic's logger base (the ad service can't be had here): a named logger with a
// debug level; it is given the messages of that level (0 verbose .. 3 error) and above.
package com.supersonic.mediationsdk.logger;

public abstract class SupersonicLogger
{
    public enum SupersonicTag
    {
        API, CALLBACK
    }

    final String mName;
    int mDebugLevel;

    public SupersonicLogger(String name)
    {
        this(name, 0);
    }

    public SupersonicLogger(String name, int debugLevel)
    {
        mName = name;
        mDebugLevel = debugLevel;
    }

    public void setDebugLevel(int debugLevel)
    {
        mDebugLevel = debugLevel;
    }

    public abstract void log(SupersonicTag tag, String message, int messageLogLevel);

    public abstract void logException(SupersonicTag tag, String message, Throwable t);
}
