// Stand-in for the Marmalade engine's LoaderAPI: hands extensions the running activity.
package com.ideaworks3d.marmalade;

public class LoaderAPI
{
    public static LoaderActivity getActivity()
    {
        return LoaderActivity.m_Activity;
    }
}
