package com.ea.common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the messages of the shown notification and the alarms not yet cleared. Both are stored in
 * SharedPreferences so they outlive the process; a PendingIntent only lives as long as the process,
 * so an alarm stored by an earlier process comes back without one.
 */
public class NotificationCache
{
	private static final String TAG = "NotificationCache";
	private static final String PREFERENCES = "notificationCache";
	private static final String MESSAGES = "messages";
	private static final String ALARMS = "alarms";

	private static final Set<AlarmDetails> alarms = new HashSet<AlarmDetails>();

	public static class AlarmDetails
	{
		private final int id;
		private final PendingIntent pendingIntent;

		private AlarmDetails(int id, PendingIntent pendingIntent)
		{
			this.id = id;
			this.pendingIntent = pendingIntent;
		}

		public int getId()
		{
			return id;
		}

		public PendingIntent getPendingIntent()
		{
			return pendingIntent;
		}
	}

	public static AlarmDetails newAlarmDetails(int id, PendingIntent pendingIntent)
	{
		return new AlarmDetails(id, pendingIntent);
	}

	private static SharedPreferences preferences(Context context)
	{
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * A copy of the stored set with the given key, free to change.
	 */
	private static Set<String> load(Context context, String key)
	{
		return new HashSet<String>(preferences(context).getStringSet(key, Collections.<String>emptySet()));
	}

	public static synchronized Set<String> getNotificationMessages(Context context)
	{
		return load(context, MESSAGES);
	}

	/**
	 * Null and empty messages are not kept.
	 */
	public static synchronized void addNotificationMessage(Context context, String message)
	{
		if (message == null || message.isEmpty())
		{
			return;
		}
		Set<String> messages = load(context, MESSAGES);
		messages.add(message);
		preferences(context).edit().putStringSet(MESSAGES, messages).commit();
	}

	public static synchronized void addAlarmDetails(Context context, AlarmDetails details)
	{
		alarms.add(details);
		Set<String> ids = load(context, ALARMS);
		ids.add(String.valueOf(details.getId()));
		preferences(context).edit().putStringSet(ALARMS, ids).commit();
	}

	/**
	 * The alarms of this process with their PendingIntents, and those stored by an earlier one
	 * without.
	 */
	public static synchronized Set<AlarmDetails> getAlarmDetails(Context context)
	{
		Set<AlarmDetails> details = new HashSet<AlarmDetails>(alarms);
		Set<String> ids = load(context, ALARMS);
		for (AlarmDetails detail : alarms)
		{
			ids.remove(String.valueOf(detail.getId()));
		}
		for (String id : ids)
		{
			details.add(new AlarmDetails(Integer.parseInt(id), null));
		}
		return details;
	}

	public static synchronized void clear(Context context)
	{
		Log.i(TAG, "NotificationCache.clear()");
		alarms.clear();
		preferences(context).edit().clear().commit();
	}
}
