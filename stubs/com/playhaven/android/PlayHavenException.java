// Stand-in for PlayHaven's exception (the marketing service can't be had here).
package com.playhaven.android;

public class PlayHavenException extends Exception
{
    public PlayHavenException(String message)
    {
        super(message);
    }
}
