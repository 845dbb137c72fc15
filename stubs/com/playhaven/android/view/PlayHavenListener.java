// Stand-in for PlayHaven's view listener (the marketing service can't be had here).
package com.playhaven.android.view;

import android.os.Bundle;

import com.playhaven.android.PlayHavenException;

public interface PlayHavenListener
{
    void viewFailed(PlayHavenView view, PlayHavenException e);

    void viewDismissed(PlayHavenView view, PlayHavenView.DismissType dismissType, Bundle data);
}
