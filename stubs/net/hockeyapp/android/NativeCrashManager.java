// Stand-in for HockeyApp's native crash manager (HockeyApp's server can't be had here): each
// native crash dump (*.dmp) in MainActivity's folder is logged with the app id and user id that
// its upload would carry, then removed so it is handled once.
package net.hockeyapp.android;

import android.content.Context;
import android.util.Log;

import com.hockeyapp.breakapp.MainActivity;

import java.io.File;

public class NativeCrashManager
{
    public static void handleDumpFiles(Context context, String appId, String userId)
    {
        File[] files = MainActivity.sDumpPath == null ? null : new File(MainActivity.sDumpPath).listFiles();
        if (files == null)
        {
            return;
        }
        for (File file : files)
        {
            if (file.getName().endsWith(".dmp"))
            {
                Log.i(Constants.TAG, "native crash " + file.getName() + " for app " + appId + " user " + userId + " would be uploaded to HockeyApp");
                if (!file.delete())
                {
                    Log.e(Constants.TAG, "could not delete " + file);
                }
            }
        }
    }
}
