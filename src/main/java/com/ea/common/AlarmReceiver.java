/*
 * Schedules notifications for a future time and shows them when the alarm fires. create wraps the
 * incoming extras in a broadcast PendingIntent aimed back at this receiver, arms an RTC_WAKEUP
 * alarm, and records the PendingIntent in NotificationCache. onReceive later hands the same extras
 * to AndroidPush.createNotification. clear walks the cached records to cancel any alarm that has
 * not fired yet.
 */
package com.ea.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Set;

public class AlarmReceiver extends BroadcastReceiver {
	
	public static final String TAG = "AlarmReceiver";
	private static AndroidPush delegate;
	public static final int PENDING_INTENT_FLAG = PendingIntent.FLAG_UPDATE_CURRENT;

	public static void setDelegate(AndroidPush delegate)
	{
		AlarmReceiver.delegate = delegate;
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {		
		Log.i(TAG, "AlarmReceiver.onReceive()");
		// The extras here are the ones create copied in, so the notification sees the original
		// name, message, icon and sound.
		AndroidPush.createNotification(context, intent, false);
    }

	private static int timeToId(long timeInMillis)
    {
		// The id is the alarm time in whole seconds, cut to its low 32 bits by the int cast; 5,000
		// ms gives id 5.
		return (int) (timeInMillis / 1000L & 0xFFFFFFFF);
    }
	
    public static void create(Context context, Intent intent, long futureTimeInMillis)
    {	
    	try {
    		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        	Intent notificationIntent = new Intent(context, AlarmReceiver.class);
        	
        	// The action includes the notification name. Alarms with the same second-based id but
        	// different names therefore stay distinct PendingIntents. With the same name,
        	// FLAG_UPDATE_CURRENT replaces the earlier extras.
        	notificationIntent.setAction(context.getApplicationContext().getPackageName() + ".push." +intent.getStringExtra("name"));
        	notificationIntent.putExtras(intent);
        	int id = timeToId(futureTimeInMillis);
        	PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, notificationIntent, PENDING_INTENT_FLAG);
        	
	        alarmManager.set(AlarmManager.RTC_WAKEUP, futureTimeInMillis, pendingIntent);  
	        // Recording the PendingIntent is what lets clear cancel the alarm later; an alarm not
	        // recorded here cannot be found by clear.
	        NotificationCache.addAlarmDetails(context, NotificationCache.newAlarmDetails(id, pendingIntent));
			
	        Log.i(TAG, "AlarmReceiver.create() successful: " + id + " time: " + ((futureTimeInMillis - System.currentTimeMillis()) / 1000L));
    	} catch (Exception e) {
    		Log.e(TAG, "AlarmReceiver.create() error :", e);
    	}
    }
    
    /**
     * Clears the alarms created and not fired with AlarmReceiver.create();
     */
    public static void clear(Context context)
    {    	
    	try {
    		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    		Set<NotificationCache.AlarmDetails> details = NotificationCache.getAlarmDetails(context);
        	// Cache entries are left in place; AndroidPushClearAllNotifications clears the cache
        	// after calling this.
        	for ( NotificationCache.AlarmDetails detail:details ) { 
        		PendingIntent retrievedPendingIntent = detail.getPendingIntent();
        		if ( retrievedPendingIntent != null ) {
        			alarmManager.cancel(retrievedPendingIntent);
        			Log.i(TAG, "AlarmReceiver.clear() successful for: " + detail.getId());
        		}
        	}        	
    	} catch (Exception e) {
    		Log.e(TAG, "AlarmReceiver.clear() error :", e);
    	}
    }
}
