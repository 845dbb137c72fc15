// Stand-in for the Marmalade engine's LoaderActivity (the engine itself is not rebuilt here):
// it gives the project's activity the static m_Activity, the FrameLayout holding the game's view,
// and the loader thread that the engine pauses and resumes.
package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

public class LoaderActivity extends Activity
{
    public static LoaderActivity m_Activity;
    public FrameLayout m_FrameLayout;
    public View m_View;
    private final LoaderThread m_LoaderThread = new LoaderThread();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_Activity = this;
        m_FrameLayout = new FrameLayout(this);
        m_View = new View(this);
        m_FrameLayout.addView(m_View);
        setContentView(m_FrameLayout);
    }

    public LoaderThread LoaderThread()
    {
        return m_LoaderThread;
    }
}
