/*
 * Bridges a rewarded-video mediation SDK to native game code: the game calls
 * s3eEASquareInitialization once, then s3eEASquareShowVideo, and forwards activity pause and
 * resume through the static onPause and onResume. The SDK agent sits in a static field, so only
 * the first initialization configures it and registers this instance as listener. Each listener
 * callback logs, then forwards to a matching native method inside a try that catches every
 * Throwable. A reward is saved to private shared preferences before it is forwarded, and a saved
 * reward is replayed on each later successful init until the flag is removed.
 */
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ideaworks3d.marmalade.LoaderAPI;
import com.supersonic.adapters.adcolony.AdColonyConfig;
import com.supersonic.adapters.supersonicads.SupersonicConfig;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.logger.SupersonicLogger;
import com.supersonic.mediationsdk.logger.SupersonicLoggerManager;
import com.supersonic.mediationsdk.model.Placement;
import com.supersonic.mediationsdk.sdk.RewardedVideoListener;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;

public class s3eEASquare implements RewardedVideoListener {

	private static final String TAG = s3eEASquare.class.getSimpleName();
	/**
	 * Compile-time constant; while true, entry points and callbacks log their arguments at verbose
	 * level.
	 */
	private static final boolean DEBUG = true;

	/**
	 * Last value reported to onVideoAvailabilityChanged; starts false, so show requests are
	 * ignored until the SDK first reports a video ready.
	 */
	private boolean videoAvailable = false;

	public void s3eEASquareInitialization(String userId, String appKey, String adColonyAppId, String adColonyZoneId) {
		if (DEBUG) {
			Log.v(TAG, "s3eEASquareInitialization(" + userId + ", " + appKey + ", " + adColonyAppId + ", " + adColonyZoneId + ")");
		}
		// Setup failures are logged and swallowed; if a step after the agent is assigned throws,
		// mMediationAgent is already non-null and a retry skips setup entirely.
		try {
			initialize(userId, appKey, adColonyAppId, adColonyZoneId);
		} catch (Throwable t) {
			Log.e(TAG, "initialization failed", t);
		}
	}

	/**
	 * Shared by all instances and the static lifecycle hooks; null until the first initialize
	 * call, and being non-null is the only guard against configuring twice.
	 */
	private static Supersonic mMediationAgent;

	private void initialize(String userId, String appKey, String adColonyAppId, String adColonyZoneId) {
		if (mMediationAgent == null) {
			// Logging is configured and the debug bridge attached before the agent is obtained and
			// initialized.
			SupersonicLoggerManager.getLogger().setDebugLevel(0);
			DebugLogger debugLogger = new DebugLogger(0);
			SupersonicLoggerManager.getLogger().addLogger(debugLogger);
			mMediationAgent = SupersonicFactory.getInstance();
			// Defaults stay in place when a lookup below throws: language "en" here and version
			// "1.0.0" further down.
			String language = "en";
			try {
				language = LoaderAPI.getActivity().getResources().getConfiguration().locale.getLanguage();
			}
			catch (Exception ex) {
				Log.e(TAG, "Failed to read language", ex);
			}
			SupersonicConfig.getConfigObj().setLanguage(language);
			String packageName = LoaderAPI.getActivity().getPackageName();
			// A package name containing "_azn" after its first character selects "amazon":
			// "com.game_azn" gives index 8 and "amazon", a name without it gives -1 and "google",
			// and a name starting with "_azn" gives 0 and also "google".
			String store = packageName.indexOf("_azn") > 0 ? "amazon" : "google";
			String version = "1.0.0";
			try {
				version = String.valueOf(LoaderAPI.getActivity().getPackageManager().getPackageInfo(packageName, 0).versionCode);
			}
			catch (Exception ex) {
				Log.e(TAG, "Failed to read version code", ex);
			}
			AdColonyConfig.getConfigObj().setAppId(adColonyAppId);
			AdColonyConfig.getConfigObj().setZoneID(adColonyZoneId);
			// For versionCode 42 on the "google" build this yields "version:42,store:google".
			AdColonyConfig.getConfigObj().setClientOptions("version:"+version+",store:"+store);
			// The listener is set before initRewardedVideo, so callbacks raised during
			// initialization reach this instance.
			mMediationAgent.setRewardedVideoListener(this);
			mMediationAgent.initRewardedVideo(LoaderAPI.getActivity(), appKey, userId);
		}
	}

	//Call to show a video
	public void s3eEASquareShowVideo() {
		try {
			// Before initialization, or while no video is reported available, the call does
			// nothing and reports nothing.
			if ((mMediationAgent != null) && (videoAvailable)) {
				mMediationAgent.showRewardedVideo();
			}
		} catch (Throwable t) {
			Log.e(TAG, "s3eEASquareShowVideo failed", t);
		}
	}

	/**
	 * Static so the host activity can forward lifecycle events to the shared agent without an
	 * instance; a no-op until initialization has created it.
	 */
	public static void onPause() {
		if (DEBUG) {
			Log.v(TAG, "onPause()");
		}
		try {
			if (mMediationAgent != null) {
				mMediationAgent.onPause(LoaderAPI.getActivity());
			}
		} catch (Throwable t) {
			Log.e(TAG, "onPause failed", t);
		}
	}

	/**
	 * Same guard as onPause: ignored before initialization.
	 */
	public static void onResume() {
		if (DEBUG) {
			Log.v(TAG, "onResume()");
		}
		try {
			if (mMediationAgent != null) {
				mMediationAgent.onResume(LoaderAPI.getActivity());
			}
		} catch (Throwable t) {
			Log.e(TAG, "onResume failed", t);
		}
	}

	// The RewardedVideoListener to be notified of Rewarded Video Ads and rewards.
	@Override
	public void onRewardedVideoInitSuccess() {
		if (DEBUG) {
			Log.v(TAG, "onRewardedVideoInitSuccess()");
		}
		try {
			// Native code hears of init first; then any reward saved by saveReward and not yet
			// consumed is replayed through onRewardedVideoAdRewarded with a locally built
			// placement, which saves the flag again and calls the native reward callback.
			native_onRewardedVideoInitSuccess();
			if (wasRewarded()) {
				onRewardedVideoAdRewarded(new Placement(0, "", "Cash_Restoration", 1));
			}
		} catch (Throwable t) {
			Log.e(TAG, "onRewardedVideoInitSuccess failed", t);
		}
	}

	@Override
	public void onRewardedVideoInitFail(SupersonicError se) {
		// Defaults only feed logging; if se is null, getErrorCode throws, the catch logs it and
		// the native failure callback is never reached.
		int errorCode = 0;
		String errorMessage = "";
		try {
			errorCode = se.getErrorCode();
			errorMessage = se.getErrorMessage();
			if (DEBUG) {
				Log.v(TAG, "onRewardedVideoInitFail("+errorCode+", "+errorMessage+")");
			}
			native_onRewardedVideoInitFail(errorCode, errorMessage);
		} catch (Throwable t) {
			Log.e(TAG, "onRewardedVideoInitFail failed", t);
		}
	}

	@Override
	public void onRewardedVideoAdOpened() {
		if (DEBUG) {
			Log.v(TAG, "onRewardedVideoAdOpened()");
		}
		try {
			native_onRewardedVideoAdOpened();
		} catch (Throwable t) {
			Log.e(TAG, "onRewardedVideoAdOpened failed", t);
		}
	}

	@Override
	public void onRewardedVideoAdClosed() {
		if (DEBUG) {
			Log.v(TAG, "onRewardedVideoAdClosed()");
		}
		try {
			native_onRewardedVideoAdClosed();
		} catch (Throwable t) {
			Log.e(TAG, "onRewardedVideoAdClosed failed", t);
		}
	}

	@Override
	public void onVideoAvailabilityChanged(boolean available) {
		if (DEBUG) {
			Log.v(TAG, "onVideoAvailabilityChanged("+available+")");
		}
		try {
			// Cached before the native call so s3eEASquareShowVideo sees the new state even if the
			// native call throws.
			videoAvailable = available;
			native_onVideoAvailabilityChanged(available);
		} catch (Throwable t) {
			Log.e(TAG, "onVideoAvailabilityChanged failed", t);
		}
	}

	@Override
	public void onVideoStart() {
		if (DEBUG) {
			Log.v(TAG, "onVideoStart()");
		}
		try {
			native_onVideoStart();
		} catch (Throwable t) {
			Log.e(TAG, "onVideoStart failed", t);
		}
	}

	@Override
	public void onVideoEnd() {
		if (DEBUG) {
			Log.v(TAG, "onVideoEnd()");
		}
		try {
			native_onVideoEnd();
		} catch (Throwable t) {
			Log.e(TAG, "onVideoEnd failed", t);
		}
	}

	@Override
	public void onRewardedVideoAdRewarded(Placement placement) {
		// A null placement makes getRewardName throw; the catch then logs and the reward is
		// neither saved nor forwarded.
		String name = null;
		int amount = 0;
		try {
			name = placement.getRewardName();
			amount = placement.getRewardAmount();
			if (DEBUG) {
				Log.v(TAG, "onRewardedVideoAdRewarded(" + amount + ", " + name + ")");
			}
			// Saved before the native call, so the reward stays recorded even if native handling
			// throws, and the next successful init replays it.
			saveReward();
			native_onRewardedVideoAdRewarded(amount, name);
		} catch (Throwable t) {
			Log.e(TAG, "onRewardedVideoAdRewarded failed", t);
		}
	}

	/**
	 * Preferences file and key shared by saveReward, wasRewarded and s3eEaSquareConsumeReward.
	 */
	private static final String SHARED_PREFERENCES_NAME = "eaSquare";
	private static final String WAS_REWARDED = "wasRewarded";

	private void saveReward() {
		if (DEBUG) {
			Log.v(TAG, "saveReward()");
		}
		try {
			SharedPreferences prefs = LoaderAPI.getActivity().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(WAS_REWARDED, true);
			// commit writes synchronously, so the flag is stored before the native reward callback
			// runs.
			editor.commit();
		}
		catch (Throwable t) {
			Log.e(TAG, "saveReward error ", t);
		}
	}

	private boolean wasRewarded() {
		boolean result = false;
		try {
			SharedPreferences prefs = LoaderAPI.getActivity().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
			// Only the key's presence counts, not its stored value; the key is removed only by
			// s3eEaSquareConsumeReward.
			result = prefs.contains(WAS_REWARDED);
		}
		catch (Throwable t) {
			Log.e(TAG, "wasRewarded error ", t);
		}
		if (DEBUG) {
			Log.v(TAG, "wasRewarded() return " + (result ? "true" :"false"));
		}
		return result;
	}

	/**
	 * Clears the saved reward flag so later successful inits stop replaying it; does nothing
	 * visible when no flag is stored.
	 */
	private void s3eEaSquareConsumeReward() {
		if (DEBUG) {
			Log.v(TAG, "s3eEaSquareConsumeReward()");
		}
		try {
			SharedPreferences prefs = LoaderAPI.getActivity().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(WAS_REWARDED);
			editor.commit();
		}
		catch (Throwable t) {
			Log.e(TAG, "consumeReward error ", t);
		}
	}

	/**
	 * Implemented in native code through JNI; each is called from the listener callback of the
	 * same name.
	 */
	private native void native_onRewardedVideoInitSuccess();

	private native void native_onRewardedVideoInitFail(int errorCode, String errorMessage);

	private native void native_onVideoAvailabilityChanged(boolean available);

	private native void native_onVideoStart();

	private native void native_onVideoEnd();

	private native void native_onRewardedVideoAdRewarded(int amount, String name);

	private native void native_onRewardedVideoAdOpened();

	private native void native_onRewardedVideoAdClosed();



	/**
	 * Routes SDK log messages to the Android log, using the string form of the message tag as the
	 * log tag.
	 */
	public class DebugLogger extends SupersonicLogger {
		public static final String NAME = "debug";

		private DebugLogger() {
			super("special");
		}

		public DebugLogger(int debugLevel) {
			super("special", debugLevel);
		}

		@Override
		public void log(SupersonicTag tag, String message, int messageLogLevel) {
			// Levels 0 to 3 map to verbose, info, warning and error; a message with any other
			// level is dropped.
			switch (messageLogLevel) {
			case 0: {
				Log.v("" + tag, message);
				break;
			}
			case 1: {
				Log.i("" + tag, message);
				break;
			}
			case 2: {
				Log.w("" + tag, message);
				break;
			}
			case 3: {
				Log.e("" + tag, message);
				break;
			}
			}

		}

		@Override
		public void logException(SupersonicTag tag, String message,
								 Throwable t) {
			// Appends the stack trace to the message and logs it at level 3, the error branch of
			// log.
			log(tag, message + ":stacktrace["
					+ Log.getStackTraceString(t) + "]", 3);
		}
	}
}
