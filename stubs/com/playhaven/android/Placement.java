// Stand-in for PlayHaven's placement (the marketing service can't be had here): preload asks for
// the tag's content; the answer arrives later on the main thread, as a server's would: loaded when
// the SDK is configured and the tag is not empty, failed otherwise.
package com.playhaven.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public class Placement
{
    private final String mTag;
    private PlacementListener mListener;
    private boolean mLoading;

    public Placement(String tag)
    {
        mTag = tag;
    }

    public String getPlacementTag()
    {
        return mTag;
    }

    public boolean isLoading()
    {
        return mLoading;
    }

    public void setListener(PlacementListener listener)
    {
        mListener = listener;
    }

    public void preload(Context context)
    {
        mLoading = true;
        final boolean sent = PlayHaven.send(context, "content request '" + mTag + "'");
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                mLoading = false;
                if (!sent || TextUtils.isEmpty(mTag))
                {
                    Log.e(PlayHaven.TAG, "content '" + mTag + "' failed");
                    if (mListener != null)
                    {
                        mListener.contentFailed(Placement.this, new PlayHavenException(sent ? "empty placement tag" : "not configured"));
                    }
                }
                else
                {
                    Log.i(PlayHaven.TAG, "content '" + mTag + "' loaded");
                    if (mListener != null)
                    {
                        mListener.contentLoaded(Placement.this);
                    }
                }
            }
        });
    }
}
