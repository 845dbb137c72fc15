// Stand-in for Google Play services' Player (the service can't be had here): a player's data as the
// service retrieved it.
package com.google.android.gms.games;

import android.net.Uri;

public final class Player
{
    private final String mPlayerId;
    private final String mDisplayName;
    private final Uri mIconImageUri;
    private final Uri mHiResImageUri;
    private final long mLastPlayedWithTimestamp;
    private final long mRetrievedTimestamp = System.currentTimeMillis();

    /** Null URIs for a player without those images; lastPlayedWithTimestamp -1 if never. */
    public Player(String playerId, String displayName, Uri iconImageUri, Uri hiResImageUri, long lastPlayedWithTimestamp)
    {
        mPlayerId = playerId;
        mDisplayName = displayName;
        mIconImageUri = iconImageUri;
        mHiResImageUri = hiResImageUri;
        mLastPlayedWithTimestamp = lastPlayedWithTimestamp;
    }

    public String getPlayerId()
    {
        return mPlayerId;
    }

    public String getDisplayName()
    {
        return mDisplayName;
    }

    public boolean hasIconImage()
    {
        return mIconImageUri != null;
    }

    public Uri getIconImageUri()
    {
        return mIconImageUri;
    }

    public boolean hasHiResImage()
    {
        return mHiResImageUri != null;
    }

    public Uri getHiResImageUri()
    {
        return mHiResImageUri;
    }

    public long getLastPlayedWithTimestamp()
    {
        return mLastPlayedWithTimestamp;
    }

    public long getRetrievedTimestamp()
    {
        return mRetrievedTimestamp;
    }
}
