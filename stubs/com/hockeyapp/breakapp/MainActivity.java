// Stand-in for HockeyApp's native crash sample (the native crash handler is not built here):
// init would install the handler that writes native crash dumps (*.dmp); here it keeps the folder
// they go to, for NativeCrashManager.
package com.hockeyapp.breakapp;

import android.util.Log;

public class MainActivity
{
    public static String sDumpPath;

    public static void init(String path)
    {
        sDumpPath = path;
        Log.i("HockeyApp", "native crash dumps go to " + path);
    }
}
