/*
 * Shows push and local notifications, either by handing them to the native layer or by posting an
 * Android notification. createNotification is the shared sink for GCM messages, fired alarms,
 * local requests and launches from a tapped notification. loadAndGetIsBound picks the path: native
 * delivery needs a live activity, a saved "not paused" flag and the isBound flag that subclasses
 * set. The system path accumulates message texts in NotificationCache and posts them all under one
 * fixed id. Tapping opens the launch activity with a marker extra that
 * AndroidPushGetLaunchNotification later detects.
 */
package com.ea.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ideaworks3d.marmalade.LoaderActivity;

import java.util.Set;

public abstract class AndroidPush {
	
	private static final String TAG = "AndroidPush";
			
	private static volatile Context staticContext;
	public final static int NOTIFICATION_ID = 12344321;
	public final static String NOTIFICATION_TITLE = "title";
	public final static String NOTIFICATION_MESSAGE = "message";
	public final static String NOTIFICATION_CAPTION = "SimCity";
	public final static String NOTIFICATION_ICON = "icon";
	
	/**
	 * Both values are static, so changes made through the instance setters below apply to every
	 * later notification, including ones built from alarms.
	 */
	static String defaultIcon = "notification";
	/**
	 * The leading space joins a count to the header: with three messages the title reads "SimCity:
	 * 3  messages".
	 */
	static String localizedHeader = " messages";
	public static void setBound(boolean isBound)
	{
        AndroidPush.isBound = isBound;
	}
    public static String getDefaultIcon() { return defaultIcon; }
	
	public AndroidPush()
	{
		// The most recently constructed instance becomes AlarmReceiver's delegate.
		AlarmReceiver.setDelegate(this);
	}
	
	public abstract String AndroidPushRegisterId();
	
	/**
	 * Non-blocking counterpart of AndroidPushRegisterId; this implementation always returns an empty string.
	 */
	public String AndroidPushCachedRegisterId()
	{
		return "";
	}
		
	public abstract void AndroidPushUnbind();
	
	public static native void native_onMessage(boolean launchedFromPush, boolean local, String name, String data, String title, String message, String icon, String sound, long time);
	public static native void native_onRegistered(String regid);
	public static native void native_onUnregistered(String regid);
	public static native void native_onDeletedMessages(int total);
	public static native void native_onError(String error);
	public static native void native_onRecoverableError(String error);
	
	private static boolean isBound = false;
	public static void createNotification(Context context, Intent intent, boolean launchedFromPush)
	{
		try
		{
			// True only when the app is in the foreground and bound; otherwise the message becomes
			// a system notification.
			if (loadAndGetIsBound())
			{
                String name = intent.getStringExtra("name");               
                String push_id = intent.getStringExtra("_p"); 
                // A non-empty "_p" extra overrides the name, so "_p" = "42" reports the name
                // "swrve_42".
                if (push_id != null && !push_id.isEmpty() ) {
                	name = "swrve_" + push_id;
                }
                Log.v(TAG, "Push name: "+name);                
				AndroidPush.native_onMessage(
                        launchedFromPush,
						intent.getBooleanExtra("local", false),
                        name,
						intent.getStringExtra("data"),
						intent.getStringExtra("title"),
						intent.getStringExtra("message"),
						intent.getStringExtra("icon"),
                        intent.getStringExtra("sound"), 
                        intent.getLongExtra("time", 0));
			}	
			else
			{
				NotificationCompat.Builder builder;
				NotificationManager notificationManager;
		        	
				// Accumulates messages if needed.
				Set<String> messages = NotificationCache.getNotificationMessages(context);
                String message = intent.getStringExtra("message");
                if ( message == null || message.isEmpty() ) {
                    message = intent.getStringExtra("text"); // Fall back to the text extra.
                }
		        if ( message != null && ! message.isEmpty() && ! messages.contains(message) ) {
		        	messages.add(message);	
		        }
		        // The message is stored every time, so later notifications can list all texts
		        // gathered since the cache was last cleared.
		        NotificationCache.addNotificationMessage(context, message);

                String title = intent.getStringExtra("title");
                if ( title == null ) {
                    title = NOTIFICATION_CAPTION;
                }
                
                NotificationCompat.Style style;
		        // With two or more distinct cached messages the notification becomes an inbox list
		        // with a count in the title; otherwise a single big-text body is shown.
		        if ( messages.size() > 1 ) {
					NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
					for (String inboxMessage : messages) {
		            	inboxStyle.addLine(inboxMessage);
		            }
					title += ": " + messages.size() + " " + localizedHeader;
					style = inboxStyle;
		        } else {
			        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			        bigTextStyle.bigText(message);
			        style = bigTextStyle;
		        }
				
				notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				
				builder = new NotificationCompat.Builder(context);				
				
				// Icon
    			String icon = intent.getStringExtra("icon");
    			if ( icon == null || icon.isEmpty() ) {
                    icon = defaultIcon;
                }
   	    		// An icon name is resolved as a drawable in the app package; getIdentifier gives 0
   	    		// when no drawable has that name.
   	    		builder.setSmallIcon(context.getResources().getIdentifier(icon, "drawable", context.getApplicationContext().getPackageName()));
    			
    			// Sound            
    			String sound = intent.getStringExtra("sound");
    			if ( sound != null && !sound.isEmpty() ) {
    				int soundResId = context.getResources().getIdentifier(sound, "raw", context.getApplicationContext().getPackageName());
    				// A named sound is played from res/raw through an android.resource URI built
    				// from its resource id.
    				builder.setSound(Uri.parse("android.resource://" + context.getApplicationContext().getPackageName() + "/" + soundResId));
    			} else {
                    // Without a named sound the platform default is used, through setDefaults on
                    // Honeycomb and later or the default notification ringtone URI before it.
                    if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ) {
                        builder.setDefaults(Notification.DEFAULT_SOUND);
                    } else {
                        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    }
                }
                				           				
		        builder.setContentTitle(title);
		        builder.setContentText(message);
		        builder.setStyle(style);
		        
		        PackageManager pm = context.getPackageManager();
		        // Tapping opens the app's launch activity. CLEAR_TOP with SINGLE_TOP reuses an
		        // existing instance instead of stacking a new one.
		        Intent resultIntent = pm.getLaunchIntentForPackage(context.getApplicationContext().getPackageName());
		        if (resultIntent!=null)
		        {
		        	
			        resultIntent.putExtras(intent);

                    // AndroidPushGetLaunchNotification looks for this marker to tell that the app
                    // was opened from a notification.
                    resultIntent.putExtra("InitiatedByAndroidPushNotification", true);
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    String notificationId = intent.getStringExtra("name");
			        if ( notificationId == null || notificationId.isEmpty() ) {
                        notificationId = message;
                    }
			        // The request code comes from the name, or the message when there is no name,
			        // so different notifications get different PendingIntents; a later one with the
			        // same name replaces its extras. If both are null, hashCode throws and nothing is
			        // posted.
			        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, notificationId.hashCode(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					if ( resultPendingIntent!=null )
					{
				        builder.setContentIntent(resultPendingIntent);
				        Notification notification = builder.build();
				        // Every notification uses the same id, so each post replaces the previous
				        // one; the cached message list keeps earlier texts visible.
				        notificationManager.notify(NOTIFICATION_ID, notification);
					}
						
		        }
			}
		}
		catch(Throwable e)
		{
			Log.i(TAG, "Something wrong", e);
		}
	}
	/**
	 * Defaults to paused when the preference is absent or cannot be read, including when
	 * m_Activity is null and the lookup throws. That default forces the system-notification path.
	 */
	public static boolean loadAndGetIsBound()
	{
		boolean activityPaused = true;
		
		try
		{
			SharedPreferences preferences = LoaderActivity.m_Activity.getSharedPreferences("activityInfo", Context.MODE_PRIVATE);
			activityPaused = preferences.getBoolean("activityPaused", true);
		}
		catch(Exception e)
		{
			Log.e(TAG, "Failed to load SharedPreferences", e);
		}
		
		boolean returnVal = (LoaderActivity.m_Activity == null) || activityPaused || !isBound;
		
		Log.i(TAG, "AndroidPush.loadAndGetIsBound() ? "+ !returnVal);
		
		return !returnVal;
	}
	
	public boolean AndroidPushGetLaunchNotification()
	{
		Log.i(TAG, "AndroidPush.AndroidPushGetLaunchNotification()");
		boolean returnVal = false;

        // The three checks run left to right, so getIntent is never reached when m_Activity is
        // null.
        if( ( LoaderActivity.m_Activity != null ) && ( LoaderActivity.m_Activity.getIntent() != null ) && LoaderActivity.m_Activity.getIntent().getBooleanExtra("InitiatedByAndroidPushNotification", false)) {
            ( (NotificationManager) LoaderActivity.m_Activity.getSystemService( Context.NOTIFICATION_SERVICE ) )
                    .cancel( NOTIFICATION_ID );
            // The posted notification is cancelled first and the tapped intent is replayed with
            // launchedFromPush set to true.
            createNotification( LoaderActivity.m_Activity, LoaderActivity.m_Activity.getIntent(), true );
            // Removing the marker makes a second call return false for the same launch.
            AndroidPushResetLaunchNotification();
            returnVal = true;
        }

		return returnVal;
	}
	
	public void AndroidPushResetLaunchNotification()
	{
		Log.i(TAG, "AndroidPush.AndroidPushResetLaunchNotification()");
        LoaderActivity.m_Activity.getIntent().removeExtra("InitiatedByAndroidPushNotification");
	}
	
	public void AndroidPushCreateNotification(String name, String data, String title, String message, String icon, String sound, long time)
	{
        Log.i( TAG, "AndroidPush.AndroidPushCreateNotification(" + name + ", " + data + ", " + title + ", " + message + ", " + icon + ", " + sound + ", " + time + ")" );
		AndroidPush.AndroidPushCreateNotificationStatic(name, data, title, message, icon, sound, time);
	}
	
	public static void AndroidPushCreateNotificationStatic(String name, String data, String title, String message, String icon, String sound, long time)
	{
        Log.i( TAG, "AndroidPush.AndroidPushCreateNotificationStatic(" + name + ", " + data + ", " + title + ", " + message + ", " + icon + ", " + sound + ", " + time + ")" );
		Intent intent = new Intent();
        intent.putExtra("local", true);
        intent.putExtra("name", name);
        intent.putExtra("data", data);
        intent.putExtra(NOTIFICATION_TITLE, title);
        intent.putExtra(NOTIFICATION_MESSAGE, message);
        if (icon != null) {
            intent.putExtra("icon", icon);
        }
        if (sound != null) {
            intent.putExtra("sound", sound);
        }
        // A positive time is absolute epoch milliseconds and schedules an alarm. Zero or a
        // negative value shows the notification now. Here time is stored as a long extra, which
        // createNotification reads with getLongExtra.
        if (time > 0L) { // Create a notification for the specified time.
            Log.i(TAG, "AndroidPush.AndroidPushCreateNotificationStatic creating alarm");
            intent.putExtra("time", time);
            AlarmReceiver.create(LoaderActivity.m_Activity, intent, time);
        } else {
            Log.i(TAG, "AndroidPush.AndroidPushCreateNotificationStatic creating notification");
            createNotification(LoaderActivity.m_Activity, intent, false);
        }
	}
    
    public void AndroidPushClearAllNotifications() {
    	Log.i(TAG, "AndroidPush.AndroidPushClearAllNotifications()");
    	// Alarms are cancelled before the cache is cleared because clear finds them through the
    	// cached PendingIntents.
    	AlarmReceiver.clear(LoaderActivity.m_Activity);
    	NotificationManager nm = (NotificationManager) LoaderActivity.m_Activity.getSystemService(Context.NOTIFICATION_SERVICE);  	
    	nm.cancelAll();
    	// Clearing the cache also resets the message list, so the next notification starts a fresh
    	// inbox.
    	NotificationCache.clear(AndroidPush.getAppContext());
    }
	
	public void AndroidPushSetDefaultIcon(String icon)
	{
		defaultIcon = icon;
	}
	public void AndroidPushLocalizedHeader(String label)
	{
		localizedHeader = label;
	}
	
	// Resolves a key of the form "<prefix>.<type>.<name>" to a resource id.
	public static int getResourceId(Context context, String key)
    {
        // The limit of 3 keeps any further dots in the name: "app.string.title.main" resolves name
        // "title.main" of type "string". A key with fewer than two dots throws
        // ArrayIndexOutOfBoundsException.
        final String[] splitter = key.split("\\.", 3);
        String defPackage = context.getPackageName();
        return context.getResources().getIdentifier(splitter[2], splitter[1], defPackage);
    }
    
    public static String getString(String key)
    {
    	Context context = getAppContext();
        return context.getString(getResourceId(context, key));
    }
    
    public static Context getAppContext()
    {
		Context context = LoaderActivity.m_Activity;
    	// Prefers the application context and falls back to the activity. Without an activity the
    	// result, and staticContext, is null.
    	if ( context != null && context.getApplicationContext() != null ) {
    		context = LoaderActivity.m_Activity.getApplicationContext();
    	}
    	staticContext = context;
    	return staticContext;
    }
}
