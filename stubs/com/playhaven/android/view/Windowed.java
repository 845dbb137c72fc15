// Stand-in for PlayHaven's windowed content (the marketing service can't be had here): a dialog
// that shows a placement's PlayHavenView and tells its PlayHavenListener when it is dismissed.
package com.playhaven.android.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.playhaven.android.Placement;

public class Windowed extends Dialog
{
    private final PlayHavenView mView;
    private PlayHavenListener mListener;

    public Windowed(Context context)
    {
        this(context, (Placement) null, null, 0);
    }

    public Windowed(Context context, int theme)
    {
        this(context, (Placement) null, null, theme);
    }

    public Windowed(Context context, Placement placement)
    {
        this(context, placement, null, 0);
    }

    public Windowed(Context context, String placementTag)
    {
        this(context, new Placement(placementTag), null, 0);
    }

    public Windowed(Context context, PlayHavenListener listener)
    {
        this(context, (Placement) null, listener, 0);
    }

    public Windowed(Context context, Placement placement, PlayHavenListener listener)
    {
        this(context, placement, listener, 0);
    }

    public Windowed(Context context, String placementTag, PlayHavenListener listener)
    {
        this(context, new Placement(placementTag), listener, 0);
    }

    public Windowed(Context context, String placementTag, PlayHavenListener listener, int theme)
    {
        this(context, new Placement(placementTag), listener, theme);
    }

    public Windowed(Context context, Placement placement, PlayHavenListener listener, int theme)
    {
        super(context, theme);
        mListener = listener;
        mView = new PlayHavenView(context, placement);
        setContentView(mView);
        setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (mListener != null)
                {
                    mListener.viewDismissed(mView, PlayHavenView.DismissType.Closed, null);
                }
            }
        });
    }

    public void setPlayHavenListener(PlayHavenListener listener)
    {
        mListener = listener;
    }

    public String getPlacementTag()
    {
        Placement placement = mView.getPlacement();
        return placement == null ? null : placement.getPlacementTag();
    }
}
