package com.ea.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Keeps the install referrer that the store broadcasts after installation.
 */
public class ReferrerReceiver extends BroadcastReceiver
{
	private static final String TAG = "ReferrerReceiver";
	private static final String PREFERENCES = "referrerInfo";
	private static final String REFERRER = "referrer";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction()))
		{
			String referrer = intent.getStringExtra(REFERRER);
			Log.i(TAG, "install referrer: " + referrer);
			context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(REFERRER, referrer).commit();
		}
	}

	/**
	 * The referrer kept so far, or an empty string when none has arrived.
	 */
	public static String getReferrer(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		return preferences.getString(REFERRER, "");
	}
}
