// Stand-in for PlayHaven's open request (the marketing service can't be had here): reports the
// app's start; it is logged as it would be sent.
package com.playhaven.android.req;

import android.content.Context;

import com.playhaven.android.PlayHaven;

public class OpenRequest
{
    public void send(Context context)
    {
        PlayHaven.send(context, "open request");
    }
}
