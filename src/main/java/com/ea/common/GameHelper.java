/*
 * Drives sign-in to Google Play services through one GoogleApiClient, which setup builds with the
 * APIs chosen by bit flags. The host must call setup first, then pass on onStart, onStop and
 * onActivityResult. onStart connects either because an earlier sign-in left mConnectOnStart set or
 * as one of a limited number of automatic attempts. The client's callbacks come back to this
 * object. On success it records any invitation and tells the listener. On failure it either opens
 * the service's resolution screen, once for a sign-in the user asked for, or records a
 * SignInFailureReason and tells the listener.
 */
package com.ea.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.plus.Plus;

/**
 * Owns the GoogleApiClient of the Games and Plus APIs: connects it when the user signs in, tells
 * the listener whether the sign-in succeeded and keeps the reason of a failure.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	/**
	 * Told of each sign-in outcome. setup stores it, and the callbacks call it with no null check,
	 * so setup needs a non-null listener before any connection completes.
	 */
	public interface GameHelperListener
	{
		void onSignInSucceeded();
		void onSignInFailed();
	}

	/**
	 * The service's error code and, when a screen was shown to resolve it, that screen's result code.
	 */
	public static class SignInFailureReason
	{
		/**
		 * Marks a failure that the service reported directly, with no resolution screen shown; it
		 * is neither Activity.RESULT_OK (-1) nor RESULT_CANCELED (0).
		 */
		public static final int NO_ACTIVITY_RESULT = Integer.MIN_VALUE;

		private final int mServiceErrorCode;
		private final int mActivityResultCode;

		public SignInFailureReason(int serviceErrorCode, int activityResultCode)
		{
			mServiceErrorCode = serviceErrorCode;
			mActivityResultCode = activityResultCode;
		}

		public int getServiceErrorCode()
		{
			return mServiceErrorCode;
		}

		public int getActivityResultCode()
		{
			return mActivityResultCode;
		}

		@Override
		public String toString()
		{
			return "SignInFailureReason(serviceErrorCode=" + mServiceErrorCode + ", activityResultCode=" + mActivityResultCode + ")";
		}
	}

	/** Bit flags of the clientsToUse argument. */
	public static final int CLIENT_GAMES = 1;
	public static final int CLIENT_PLUS = 2;

	private static final String TAG = "GameHelper";

	/** Request code of the screen that resolves a failed connection, e.g. adding an account. */
	private static final int REQUEST_RESOLVE = 44444;

	private Activity mActivity;
	private final int mClientsToUse;
	private GameHelperListener mListener = null;
	private GoogleApiClient mClient = null;
	private boolean mDebugLog = false;
	/**
	 * How many onStart calls may connect on their own while mConnectOnStart is clear; the default
	 * is one.
	 */
	private int mMaxAutoSignInAttempts = 1;
	/**
	 * Counts those automatic attempts; nothing in this class resets it.
	 */
	private int mAutoSignInAttempts = 0;
	// Set by a sign-in, cleared by a sign-out or a failure: onStart connects while it is set.
	private boolean mConnectOnStart = false;
	// Only a sign-in the user asked for may show a screen to resolve its failure, once.
	private boolean mResolveOnFailure = false;
	/**
	 * The failure whose resolution screen is open; onActivityResult acts only while it is set.
	 */
	private ConnectionResult mResolving = null;
	private SignInFailureReason mSignInFailureReason = null;
	private String mInvitationId = null;

	public GameHelper(Activity activity, int clientsToUse)
	{
		mActivity = activity;
		mClientsToUse = clientsToUse;
	}

	public void setup(GameHelperListener listener)
	{
		mListener = listener;
		// This object serves as both the connection callbacks and the failure listener.
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity, this, this);
		// For example, clientsToUse 3 (CLIENT_GAMES | CLIENT_PLUS) adds both APIs, and 0 adds
		// none.
		if ((mClientsToUse & CLIENT_GAMES) != 0)
		{
			builder.addApi(Games.API);
		}
		if ((mClientsToUse & CLIENT_PLUS) != 0)
		{
			builder.addApi(Plus.API);
		}
		mClient = builder.build();
	}

	public void enableDebugLog(boolean enabled)
	{
		mDebugLog = enabled;
	}

	private void debugLog(String message)
	{
		if (mDebugLog)
		{
			Log.i(TAG, message);
		}
	}

	public void setMaxAutoSignInAttempts(int max)
	{
		mMaxAutoSignInAttempts = max;
	}

	public void onStart(Activity activity)
	{
		// Replaced on each start, so dialogs and resolution screens use the activity now shown.
		mActivity = activity;
		// After a sign-in, every start reconnects. Otherwise each start uses up an automatic
		// attempt: with the default of 1, only the first start tries, and later ones wait for
		// beginUserInitiatedSignIn.
		if (mConnectOnStart)
		{
			debugLog("onStart: connecting");
			mClient.connect();
		}
		else if (mAutoSignInAttempts < mMaxAutoSignInAttempts)
		{
			mAutoSignInAttempts++;
			debugLog("onStart: automatic sign-in attempt " + mAutoSignInAttempts);
			mClient.connect();
		}
	}

	public void onStop()
	{
		debugLog("onStop: disconnecting");
		// mConnectOnStart is left as it is, so after a sign-in the next onStart connects again.
		mClient.disconnect();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results with other request codes, or results that arrive with no resolution pending, are
		// left to other code.
		if (requestCode != REQUEST_RESOLVE || mResolving == null)
		{
			return;
		}
		debugLog("onActivityResult: resolution result " + resultCode);
		ConnectionResult failure = mResolving;
		// Cleared before anything else, so a repeated result is ignored.
		mResolving = null;
		// RESULT_OK means the user dealt with the problem, for example by adding an account, so a
		// new connect is tried. mResolveOnFailure is already false, so a second failure is
		// recorded rather than resolved again.
		if (resultCode == Activity.RESULT_OK)
		{
			mClient.connect();
		}
		else
		{
			signInFailed(new SignInFailureReason(failure.getErrorCode(), resultCode));
		}
	}

	public GoogleApiClient getApiClient()
	{
		return mClient;
	}

	public boolean isSignedIn()
	{
		// False before setup, while mClient is still null.
		return mClient != null && mClient.isConnected();
	}

	public void beginUserInitiatedSignIn()
	{
		// Returning early keeps the flags and failure reason of the live connection.
		if (isSignedIn())
		{
			debugLog("beginUserInitiatedSignIn: already signed in");
			return;
		}
		debugLog("beginUserInitiatedSignIn");
		// Set before connect so its callbacks see them: onStart will reconnect from now on, a
		// failure may open one resolution screen, and the earlier failure reason is dropped.
		mConnectOnStart = true;
		mResolveOnFailure = true;
		mSignInFailureReason = null;
		mClient.connect();
	}

	public void signOut()
	{
		debugLog("signOut");
		// Clearing it stops onStart from reconnecting for this sign-in; any automatic attempts
		// still left can still connect.
		mConnectOnStart = false;
		mClient.disconnect();
	}

	public Dialog makeSimpleDialog(String message)
	{
		return makeSimpleDialog(null, message);
	}

	public Dialog makeSimpleDialog(String title, String message)
	{
		// A null title shows none, and the OK button only dismisses the dialog.
		return new AlertDialog.Builder(mActivity).setTitle(title).setMessage(message).setNeutralButton(android.R.string.ok, null).create();
	}

	/** The invitation handed to the last connection, null if none. */
	public String getInvitationId()
	{
		return mInvitationId;
	}

	public void reconnectClient()
	{
		// Only a connected client is reconnected; otherwise nothing happens apart from a log line.
		if (!isSignedIn())
		{
			Log.i(TAG, "reconnectClient: not connected");
			return;
		}
		debugLog("reconnectClient");
		mClient.reconnect();
	}

	public boolean hasSignInError()
	{
		return mSignInFailureReason != null;
	}

	public SignInFailureReason getSignInError()
	{
		return mSignInFailureReason;
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		debugLog("onConnected");
		// A connection whose hint has no invitation resets the id to null.
		mInvitationId = connectionHint == null ? null : connectionHint.getString(Multiplayer.EXTRA_INVITATION);
		// Any successful connection, automatic ones included, makes later starts reconnect and
		// ends the permission to resolve a failure.
		mConnectOnStart = true;
		mResolveOnFailure = false;
		mSignInFailureReason = null;
		mListener.onSignInSucceeded();
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		// Reconnects at once with the flags unchanged, so a failure after a suspension follows the
		// same rules as any other failure.
		debugLog("onConnectionSuspended " + cause + ": connecting again");
		mClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		Log.i(TAG, "onConnectionFailed " + result);
		// A failure that has no resolution, that the user did not ask for, or that follows a
		// resolution already shown is recorded at once with NO_ACTIVITY_RESULT.
		if (mResolveOnFailure && result.hasResolution())
		{
			// Shown once per request; its result comes back through onActivityResult.
			mResolveOnFailure = false;
			mResolving = result;
			result.startResolutionForResult(mActivity, REQUEST_RESOLVE);
		}
		else
		{
			signInFailed(new SignInFailureReason(result.getErrorCode(), SignInFailureReason.NO_ACTIVITY_RESULT));
		}
	}

	private void signInFailed(SignInFailureReason reason)
	{
		Log.e(TAG, "sign-in failed: " + reason);
		mSignInFailureReason = reason;
		// Clearing it stops later starts from reconnecting after a failure.
		mConnectOnStart = false;
		mListener.onSignInFailed();
	}
}
