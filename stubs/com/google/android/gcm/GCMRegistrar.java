// Stand-in for Google's GCM client library (com.google.android.gcm, served by no registry here;
// Google's push service can't be had): keeps the registration on the device and answers register()
// as the service would, with a registration intent to the app's <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.UUID;

public final class GCMRegistrar
{
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String PERMISSION_SEND = "com.google.android.c2dm.permission.SEND";
	private static final String REG_ID = "regId";
	private static final String ON_SERVER = "onServer";

	private GCMRegistrar()
	{
	}

	private static SharedPreferences preferences(Context context)
	{
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}

	public static void checkDevice(Context context)
	{
		if (Build.VERSION.SDK_INT < 8)
		{
			throw new UnsupportedOperationException("GCM needs API level 8, the device has " + Build.VERSION.SDK_INT);
		}
	}

	/**
	 * The manifest must declare the C2D_MESSAGE permission of the package and a receiver that only
	 * the push service (holding c2dm.permission.SEND) may call.
	 */
	public static void checkManifest(Context context)
	{
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		String permission = packageName + ".permission.C2D_MESSAGE";
		try
		{
			pm.getPermissionInfo(permission, 0);
			for (ActivityInfo receiver : pm.getPackageInfo(packageName, PackageManager.GET_RECEIVERS).receivers)
			{
				if (PERMISSION_SEND.equals(receiver.permission))
				{
					return;
				}
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new IllegalStateException("Manifest does not declare " + permission);
		}
		throw new IllegalStateException("Manifest declares no receiver with permission " + PERMISSION_SEND);
	}

	/**
	 * The stored registration id, or "" when there is none.
	 */
	public static String getRegistrationId(Context context)
	{
		return preferences(context).getString(REG_ID, "");
	}

	static void setRegistrationId(Context context, String regId)
	{
		preferences(context).edit().putString(REG_ID, regId).putBoolean(ON_SERVER, false).commit();
	}

	public static boolean isRegisteredOnServer(Context context)
	{
		return preferences(context).getBoolean(ON_SERVER, false);
	}

	/**
	 * Called by the app once its own server knows the registration id.
	 */
	public static void setRegisteredOnServer(Context context, boolean flag)
	{
		preferences(context).edit().putBoolean(ON_SERVER, flag).commit();
	}

	/**
	 * The service answers with a new registration id for the senders, or INVALID_SENDER when none
	 * is given.
	 */
	public static void register(Context context, String... senderIds)
	{
		Intent result = new Intent(ACTION_REGISTRATION);
		if (senderIds == null || senderIds.length == 0 || TextUtils.isEmpty(senderIds[0]))
		{
			result.putExtra("error", "INVALID_SENDER");
		}
		else
		{
			result.putExtra("registration_id", TextUtils.join(",", senderIds) + ":" + UUID.randomUUID());
		}
		GCMBroadcastReceiver.deliver(context, result);
	}
}
