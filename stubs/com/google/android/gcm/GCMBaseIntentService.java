// Stand-in for the GCM client library's GCMBaseIntentService (com.google.android.gcm, served by no
// registry here): keeps the registration the push service reports and hands each push intent to
// the matching callback on the service's worker thread.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class GCMBaseIntentService extends IntentService
{
	private static final String TAG = "GCMBaseIntentService";

	protected GCMBaseIntentService()
	{
		super("GCMIntentService");
	}

	protected abstract String[] getSenderIds(Context context);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected void onDeletedMessages(Context context, int total)
	{
	}

	protected abstract void onError(Context context, String errorId);

	/**
	 * True has registration tried again.
	 */
	protected boolean onRecoverableError(Context context, String errorId)
	{
		return true;
	}

	/**
	 * Public so that a host can also hand an intent over on its own thread.
	 */
	@Override
	public void onHandleIntent(Intent intent)
	{
		Context context = this;
		String action = intent.getAction();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(action))
		{
			String regId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			if (regId != null)
			{
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			}
			else if (intent.getStringExtra("unregistered") != null)
			{
				String oldId = GCMRegistrar.getRegistrationId(context);
				onUnregistered(context, oldId);
				GCMRegistrar.setRegistrationId(context, "");
			}
			else if ("SERVICE_NOT_AVAILABLE".equals(error) && onRecoverableError(context, error))
			{
				GCMRegistrar.register(context, getSenderIds(context));
			}
			else
			{
				onError(context, error);
			}
		}
		else if (GCMRegistrar.ACTION_RECEIVE.equals(action))
		{
			if ("deleted_messages".equals(intent.getStringExtra("message_type")))
			{
				onDeletedMessages(context, Integer.parseInt(intent.getStringExtra("total_deleted")));
			}
			else
			{
				onMessage(context, intent);
			}
		}
		else
		{
			Log.w(TAG, "Unknown intent: " + intent);
		}
	}
}
