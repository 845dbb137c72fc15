/*
 * Registers crash reporting once the game has both enabled it and supplied a user ID, in either
 * order. Each setter stores its value and calls init, which acts only when enabled, a user ID is
 * set and setup has not yet run. The anonymous listener answers the crash manager's questions,
 * giving it the stored user ID.
 */
import android.util.Log;

import com.hockeyapp.breakapp.MainActivity;
import com.ideaworks3d.marmalade.LoaderAPI;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.NativeCrashManager;

public class s3eHockeyApp {
	
	private static final String TAG = s3eHockeyApp.class.getSimpleName();
	
	private static final String APP_ID_Android = "YOUR_HOCKEYAPP_ANDROID_APP_ID";
	private static final String APP_ID_Amazon = "YOUR_HOCKEYAPP_AMAZON_APP_ID";
	
	private String userId = null;
	/**
	 * Set only after every registration step returns, so a step that throws leaves init able to
	 * run again on the next setter call.
	 */
	private boolean isInited = false;
	private boolean isEnabled = false;

	public void s3eHockeyAppEnabled(boolean enabled) {
		Log.v(TAG, "s3eHockeyAppEnabled("+enabled+")");
		isEnabled = enabled;
		init();
	}

	public void s3eHockeyAppStart(boolean enabled) {
		Log.v(TAG, "s3eHockeyAppStart("+enabled+")");
		s3eHockeyAppEnabled(enabled);
	}

	public void s3eHockeyAppSetUserId(String userId) {
		Log.d(TAG, "s3eHockeyAppSetUserId("+userId+")");
		// The ID "0" is ignored, leaving any earlier ID and the pending init unchanged.
		if (!userId.equals("0")) {
			this.userId = userId;
			init();
		}
	}

	private void init() {
		if (!isInited && isEnabled && userId != null) {
			Log.v(TAG, "s3eHockeyAppStart() initialization");
			// A package name containing "_azn" after its first character selects the Amazon app
			// ID; any other name selects the Android one.
			String appId = LoaderAPI.getActivity().getPackageName().indexOf("_azn") > 0 ? APP_ID_Amazon : APP_ID_Android;
			CrashManager.register(LoaderAPI.getActivity(), appId, cmListener);
			// Constants are loaded from the activity before FILES_PATH is read on the next line.
			Constants.loadFromContext(LoaderAPI.getActivity());
			MainActivity.init(Constants.FILES_PATH);
			NativeCrashManager.handleDumpFiles(LoaderAPI.getActivity(), appId, userId);
			isInited = true;
		}
	}
	
	private CrashManagerListener cmListener = new CrashManagerListener() {
		@Override
		public String getContact() {
			Log.d(TAG, "CrashManagerListener.getContact()");
			return null;
		}
		@Override
		public String getDescription() {
			Log.d(TAG, "CrashManagerListener.getDescription()");
			return null;
		}
		@Override
		public String getUserID() {
			Log.d(TAG, "CrashManagerListener.getUserID()");
			// Returns the field's current value, so an ID set after registration is the one
			// reported.
			return userId;
		}
		@Override
		public boolean ignoreDefaultHandler() {
			Log.d(TAG, "CrashManagerListener.ignoreDefaultHandler() true");
			return true;
		}
		@Override
		public boolean includeDeviceData() {
			Log.d(TAG, "CrashManagerListener.includeDeviceData() true");
			return true;
		}
		@Override
		public void onConfirmedCrashesFound() {
			Log.d(TAG, "CrashManagerListener.onConfirmedCrashesFound()");
		}
		@Override
		public void onCrashesNotSent() {
			Log.d(TAG, "CrashManagerListener.onCrashesNotSent()");
		}
		@Override
		public void onCrashesSent() {
			Log.d(TAG, "CrashManagerListener.onCrashesSent()");
		}
		@Override
		public void onNewCrashesFound() {
			Log.d(TAG, "CrashManagerListener.onNewCrashesFound()");
		}
		@Override
		public void onUserDeniedCrashes() {
			Log.d(TAG, "CrashManagerListener.onUserDeniedCrashes()");
		}
		@Override
		public boolean shouldAutoUploadCrashes() {
			Log.d(TAG, "CrashManagerListener.shouldAutoUploadCrashes() true");
			return true;
		}
	};


}
