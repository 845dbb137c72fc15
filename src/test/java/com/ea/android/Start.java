package com.ea.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import com.ea.common.LaunchActivity;
import com.ea.common.NetworkClientService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric as Android's launcher would, and prints the log:
 * mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 * Tests use launch() to do the host's part the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	/** The service of the last launch; a new launch ends it, as the end of its process would. */
	public static NetworkClientService service;

	@Test
	public void start()
	{
		ShadowLog.stream = System.out;
		launch();
	}

	public static ActivityController<Main> launch()
	{
		Application app = RuntimeEnvironment.getApplication();
		// A signed install gives the package its signature.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { new Signature("0a1b2c3d") };
		if (service != null)
		{
			service.onDestroy();
		}
		service = Robolectric.buildService(NetworkClientService.class).create().get();
		// Android hands the service's binder to the activity that binds it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetworkClientService.class), service.onBind(null));

		Intent launchIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class, launchIntent).setup().get();
		Intent mainIntent = shadowOf(launcher).getNextStartedActivity();
		ActivityController<Main> main = Robolectric.buildActivity(Main.class, mainIntent).setup();
		main.windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}
}
