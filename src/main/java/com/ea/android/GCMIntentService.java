/*
 * Receives GCM callbacks and routes them into the app. Registration, unregistration,
 * deleted-message counts and errors go to the native layer. Incoming messages become either an
 * immediate notification or a scheduled alarm, depending on whether they carry a time extra. The
 * static sender-id lookup is shared with AndroidPushGP, which passes the same ids to
 * GCMRegistrar.register. The volatile registrationError flag lets AndroidPushGP's polling loop,
 * running on another thread, stop early.
 */
package com.ea.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ea.common.AlarmReceiver;
import com.ea.common.AndroidPush;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class GCMIntentService extends GCMBaseIntentService {
  
  private static final String TAG = "GCMIntentService";
  public static volatile boolean registrationError = false;
  
  @Override
  protected String[] getSenderIds(Context context) {
    return getSenderIdsImpl(context);
  }
  
  /**
   * Static so AndroidPushGP can fetch the sender ids before any service instance exists.
   */
  protected static String[] getSenderIdsImpl(Context context) {
    // Sender ids are stored in the gcm_sender_id string resource, separated by underscores.
      String[] retValue;
    try {
        int resourceIdentifier = context.getResources().getIdentifier("gcm_sender_id", "string", context.getApplicationContext().getPackageName());
        String stringId = context.getString(resourceIdentifier);
        // For example, a resource value "111_222" yields {"111", "222"}. If the resource is
        // missing, getIdentifier returns 0 and getString throws, so the catch returns an empty
        // array.
        retValue = stringId.split("_");
    } catch ( Exception e ) {
        retValue = new String[0];
        Log.i(TAG, "Error in fetching gcm_sender_id: " + e.getMessage());
    }
      return retValue;
  }
  
  @Override
  protected void onRegistered(Context context, String regId) {
    // Each native callback is wrapped in a Throwable catch, so a failure in the native call,
    // including an Error, is logged instead of escaping the GCM callback.
    try
    {
        Log.i(TAG, "Device registered: regId = " + regId);
        AndroidPush.native_onRegistered(regId);
    }
    catch (Throwable th) 
    {
      Log.e(TAG, "onRegistered", th);
    }
  }
  @Override
  protected void onUnregistered(Context context, String regId)
  {
    try 
    {
      // The native side is told only when the library records the id as known to the server.
      if (GCMRegistrar.isRegisteredOnServer(context)) 
      {
        /**
         * If server isn't aware of registration id, we don't have to do anything.
         */
        Log.i(TAG, "Device unregistered");
        AndroidPush.native_onUnregistered(regId);
      } 
    } 
    catch (Throwable th) 
    {
      Log.e(TAG, "onRegistered", th);
    }
    
  }
  @Override
  protected void onMessage(Context context, Intent intent) {
    // Use the default icon when the message doesn't specify one.
    if ( intent.getStringExtra(AndroidPush.NOTIFICATION_ICON) == null ) {
        intent.putExtra(AndroidPush.NOTIFICATION_ICON, AndroidPush.getDefaultIcon());
    }
      
    // If there is a time extra in the notification, dispatch an alarm for the specified time.
    if ( intent.getStringExtra("time") == null ) {
        AndroidPush.createNotification(context, intent, false);
    } else {
        // The time extra is read as a string holding absolute epoch milliseconds; Long.parseLong
        // runs outside any try, so non-numeric text throws out of onMessage.
        AlarmReceiver.create(context, intent, Long.parseLong( intent.getStringExtra("time") ));
    }
  }
  @Override
  protected void onDeletedMessages(Context context, int total) {
    try
    {
      Log.i(TAG, "Received deleted messages notification");
      AndroidPush.native_onDeletedMessages(total);
    } 
    catch (Throwable th) 
    {
      Log.e(TAG, "onDeletedMessages", th);
    }
  }
  
  @Override
  public void onError(Context context, String error)
  {
    try 
    {
      // Only these six codes set registrationError, which ends
      // AndroidPushGP.AndroidPushRegisterId's wait early. Every error, listed or not, is still
      // forwarded to the native layer.
      if (error.equals("SERVICE_NOT_AVAILABLE") ||
          error.equals("ACCOUNT_MISSING") ||
          error.equals("AUTHENTICATION_FAILED") ||
          error.equals("INVALID_SENDER") ||
          error.equals("PHONE_REGISTRATION_ERROR") ||
          error.equals("INVALID_PARAMETERS"))
      {
        registrationError = true;
      }
      Log.i(TAG, "Received error: " + error);
      AndroidPush.native_onError(error);
    } 
    catch (Throwable th) 
    {
      Log.e(TAG, "onError", th);
    }
  }
  @Override
  protected boolean onRecoverableError(Context context, String error) {
    try
    {
      Log.i(TAG, "Received recoverable error: " + error);
      AndroidPush.native_onRecoverableError(error);
    } 
    catch (Throwable th) 
    {
      Log.e(TAG, "onRecoverableError", th);
    }
    // The return value comes from the base class, so forwarding the error here does not change how
    // it is handled.
    return super.onRecoverableError(context, error);
  }
}
