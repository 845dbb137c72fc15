// Stand-in for PlayHaven's SDK entry point (the marketing service can't be had here): configure
// keeps the token and secret that sign the requests; an empty one fails.
package com.playhaven.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

public class PlayHaven
{
    public static final String TAG = "PlayHaven";
    static String sToken;
    static String sSecret;

    public static void configure(Context context, String token, String secret) throws PlayHavenException
    {
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(secret))
        {
            throw new PlayHavenException("token and secret are required");
        }
        sToken = token;
        sSecret = secret;
        Log.i(TAG, "configured " + context.getPackageName() + " with token " + token);
    }

    /** Logs a request as it would go to the server (which can't be had); false when not configured. */
    public static boolean send(Context context, String request)
    {
        if (sToken == null)
        {
            Log.e(TAG, request + " not sent: PlayHaven is not configured");
            return false;
        }
        Log.i(TAG, request + " from " + context.getPackageName() + " signed with token " + sToken + " would go to the server");
        return true;
    }
}
