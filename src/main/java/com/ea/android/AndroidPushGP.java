/*
 * Registers the device for GCM push messages and hands the registration id to the caller. The
 * constructor starts registration when no id is stored and marks push as bound.
 * AndroidPushRegisterId then blocks while it polls for the id that GCMIntentService receives.
 * Unbinding only clears the bound flag, so later pushes become system notifications.
 */
package com.ea.android;

import android.util.Log;

import com.ea.common.AndroidPush;
import com.google.android.gcm.GCMRegistrar;
import com.ideaworks3d.marmalade.LoaderActivity;

/**
 * GCM Push Notification
 */
class AndroidPushGP extends AndroidPush
{	
	public static final String TAG = "AndroidPushGP";
	
	public AndroidPushGP()
    {
    	super();
    	GCMRegistrar.checkDevice(LoaderActivity.m_Activity);
        GCMRegistrar.checkManifest(LoaderActivity.m_Activity);
        
        String regId = GCMRegistrar.getRegistrationId(LoaderActivity.m_Activity);
        if (regId.equals("")) {
          // Registration is requested only when no id is stored yet; the id arrives later through
          // GCMIntentService.onRegistered, so the constructor does not wait for it.
          GCMRegistrar.register(LoaderActivity.m_Activity, GCMIntentService.getSenderIdsImpl(LoaderActivity.m_Activity));
        }

        AndroidPush.setBound(true);
    }
    
    
    @Override
    public void AndroidPushUnbind()
    {
        Log.i(TAG, "AndroidPushGP.AndroidPushUnbind()");
      
        AndroidPush.setBound(false);
    }
    
    
	@Override
	public String AndroidPushRegisterId()
    {
        Log.i(TAG, "AndroidPushGP.AndroidPushRegisterId");
        
        //assume its at least initiating.
        int maxTries = 50; // 5s max

        // Polls every 100 ms until an id is stored, onError flags a registration error, or 50
        // sleeps pass (about 5 s); on timeout or error the empty id is returned.
        while (GCMRegistrar.getRegistrationId(LoaderActivity.m_Activity).equals("") && ! GCMIntentService.registrationError && (maxTries--) > 0)
        {            
        	Log.i(TAG, "AndroidPushGP.AndroidPushRegisterId tries=" + maxTries);
            try { Thread.sleep( 100 ); } catch (Exception e) {}
        }
                
        return GCMRegistrar.getRegistrationId(LoaderActivity.m_Activity);
    }
}
