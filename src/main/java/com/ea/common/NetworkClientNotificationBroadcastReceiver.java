/*
 * Receives broadcasts and, for the cancel action only, turns off notification updates in
 * NetworkClientService; any other action is only logged, and errors while disabling are caught and
 * logged.
 */
package com.ea.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NetworkClientNotificationBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "NetworkClientNotificationBroadcastReceiver";
	/**
	 * Action string compared in onReceive; a broadcast with this action disables notification
	 * updates.
	 */
	public static final String ACTION_CANCEL = "notification_cancelled";
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
        Log.i(TAG, "NetworkClientNotificationBroadcastReceiver onReceive " + action); 
        if (action.equals(ACTION_CANCEL)) {
        	try {
	        	// set the enabled bit to false
	        	NetworkClientService.setNotificationUpdatesEnabled(false);
        	} catch (Throwable t) {
				Log.e(TAG, "onReceive", t);
        	}
        }
    }
}
