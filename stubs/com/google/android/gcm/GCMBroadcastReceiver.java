// Stand-in for the GCM client library's broadcast receiver (com.google.android.gcm, served by no
// registry here): hands the push service's RECEIVE and REGISTRATION intents to the app's
// <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		deliver(context, new Intent(intent));
	}

	static void deliver(Context context, Intent intent)
	{
		String packageName = context.getPackageName();
		intent.setClassName(packageName, packageName + ".GCMIntentService");
		context.startService(intent);
	}
}
