// Stand-in for Supersonic's logger manager (the ad service can't be had here): the SDK writes its
// log here, and it passes each message at or above its own level to the loggers added to it
// (one per name) whose level the message reaches.
package com.supersonic.mediationsdk.logger;

import java.util.LinkedHashMap;
import java.util.Map;

public class SupersonicLoggerManager extends SupersonicLogger
{
    private static SupersonicLoggerManager sInstance;
    private final Map<String, SupersonicLogger> mLoggers = new LinkedHashMap<String, SupersonicLogger>();

    private SupersonicLoggerManager()
    {
        super("manager");
    }

    public static synchronized SupersonicLoggerManager getLogger()
    {
        if (sInstance == null)
        {
            sInstance = new SupersonicLoggerManager();
        }
        return sInstance;
    }

    public synchronized void addLogger(SupersonicLogger logger)
    {
        mLoggers.put(logger.mName, logger);
    }

    @Override
    public synchronized void log(SupersonicTag tag, String message, int messageLogLevel)
    {
        if (messageLogLevel < mDebugLevel)
        {
            return;
        }
        for (SupersonicLogger logger : mLoggers.values())
        {
            if (messageLogLevel >= logger.mDebugLevel)
            {
                logger.log(tag, message, messageLogLevel);
            }
        }
    }

    @Override
    public synchronized void logException(SupersonicTag tag, String message, Throwable t)
    {
        for (SupersonicLogger logger : mLoggers.values())
        {
            logger.logException(tag, message, t);
        }
    }
}
