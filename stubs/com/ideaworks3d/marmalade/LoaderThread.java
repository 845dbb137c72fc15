// Stand-in for the Marmalade engine's loader thread, which runs the native game: here it only
// logs the pause and resume that the engine would apply to the game loop.
package com.ideaworks3d.marmalade;

import android.util.Log;

public class LoaderThread
{
    public void onPause()
    {
        Log.i("LoaderThread", "onPause");
    }

    public void onResume()
    {
        Log.i("LoaderThread", "onResume");
    }
}
