// Stand-in for PlayHaven's content view (the marketing service can't be had here): the view that
// shows a placement's content.
package com.playhaven.android.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.playhaven.android.Placement;

public class PlayHavenView extends FrameLayout
{
    public enum DismissType
    {
        Closed
    }

    private final Placement mPlacement;

    public PlayHavenView(Context context, Placement placement)
    {
        super(context);
        mPlacement = placement;
    }

    public Placement getPlacement()
    {
        return mPlacement;
    }
}
