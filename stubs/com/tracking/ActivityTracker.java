// Stand-in for an outside activity-tracking library that no registry serves: it logs the
// activities registered with it, as the library would report them.
package com.tracking;

import android.app.Activity;
import android.util.Log;

public class ActivityTracker
{
    public static void register(Activity activity)
    {
        Log.i("ActivityTracker", "register " + activity.getClass().getName());
    }
}
