// Stand-in for PlayHaven's resource lookup (the marketing service can't be had here): keeps the
// application context that the SDK's views find their resources through.
package com.playhaven.android;

import android.content.Context;

public class ResourcesGetter
{
    static Context sContext;

    public static void initializeStaticContext(Context context)
    {
        sContext = context.getApplicationContext();
    }
}
