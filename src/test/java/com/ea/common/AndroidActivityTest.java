/*
 * Exercises AndroidActivity under Robolectric through the Main activity that Start.launch brings
 * up, with ShadowAndroidActivity in place; its calls list records strings for calls such as
 * onWindowFocusChanged. setUp clears isPlatformInitialized by reflection, so each launch runs as
 * the first in its process, and then launches. The tests cover LaunchActivity's forwarding, pause
 * state kept in preferences, system sound, the splash, activity result callbacks, a storage
 * cleanup tied to one device model, the native edit text, and the s3e* device queries and actions.
 */
package com.ea.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ea.android.Main;
import com.ea.android.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidActivity.class)
public class AndroidActivityTest
{
	private ActivityController<Main> controller;
	private Main main;

	@Before
	public void setUp()
	{
		ShadowAndroidActivity.calls.clear();
		// The static flag survives between tests; clearing it makes this launch initialise the
		// platform again.
		ReflectionHelpers.setStaticField(AndroidActivity.class, "isPlatformInitialized", false);
		controller = Start.launch();
		main = controller.get();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launchForwardsToMainWithExtras()
	{
		// Extras given to LaunchActivity must reach Main unchanged, and the launcher finishes
		// itself.
		LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class, new Intent().putExtra("promo", "spring")).setup().get();
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Main.class.getName(), started.getComponent().getClassName());
		assertEquals("spring", started.getStringExtra("promo"));
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void lifecycleSplashPausedFlagSoundFocusKeysAndCallbacks()
	{
		SharedPreferences status = main.getSharedPreferences("activityInfo", Context.MODE_PRIVATE);
		AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		// A default of true makes a missing key fail the check, so the launch must have written
		// false.
		assertFalse(status.getBoolean("activityPaused", true));
		// System sounds are muted while the game runs, and pausing unmutes them.
		assertTrue(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
		// Masking ignores other UI flags; all three immersive flags must be set.
		int fullScreen = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		assertEquals(fullScreen, main.getWindow().getDecorView().getSystemUiVisibility() & fullScreen);
		// The search key is not consumed.
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH)));

		controller.pause();
		assertTrue(status.getBoolean("activityPaused", false));
		assertFalse(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
		// After a pause the splash is the last child of the frame; its image is 300 pixels wide
		// with these resources.
		LinearLayout splash = (LinearLayout) main.m_FrameLayout.getChildAt(main.m_FrameLayout.getChildCount() - 1);
		assertTrue(splash.getBackground() instanceof BitmapDrawable);
		assertEquals(300, ((BitmapDrawable) ((ImageView) splash.getChildAt(0)).getDrawable()).getBitmap().getWidth());
		// The removal is posted, so the looper is idled before the check.
		main.hideSplash();
		idle();
		assertEquals(-1, main.m_FrameLayout.indexOfChild(splash));

		final List<Integer> results = new ArrayList<Integer>();
		// A registered callback receives results that arrive at the activity, here with request
		// code 7.
		main.registerActivityCallback(new IActivityCallback()
		{
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data)
			{
				results.add(requestCode);
			}
		});
		Intent request = new Intent("com.example.PICK");
		main.startActivityForResult(request, 7);
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent());
		assertEquals(7, (int) results.get(0));
	}

	@Test
	public void firstLaunchOnGtI9100CleansExternalFilesAndOldObbs() throws Exception
	{
		File sdcard = Environment.getExternalStorageDirectory();
		File stale = new File(sdcard, "Android/data/com.ea.android/files/old/stale.bin");
		File obbDir = new File(sdcard, "Android/obb/com.ea.android");
		// In these names main.0 is expected to be removed and main.1, the current one, kept.
		File oldObb = new File(obbDir, "main.0.com.ea.android.obb");
		File currentObb = new File(obbDir, "main.1.com.ea.android.obb");
		stale.getParentFile().mkdirs();
		obbDir.mkdirs();
		assertTrue(stale.createNewFile() && oldObb.createNewFile() && currentObb.createNewFile());
		// This model string selects the cleanup on first launch.
		ShadowBuild.setModel("GT-I9100");

		// The launch empties the external files folder but keeps the folder itself.
		Start.launch();
		assertFalse(stale.exists());
		assertTrue(new File(sdcard, "Android/data/com.ea.android/files").isDirectory());
		assertFalse(oldObb.exists());
		assertTrue(currentObb.exists());

		// A second launch does not repeat the cleanup: a recreated old obb survives.
		assertTrue(oldObb.createNewFile());
		Start.launch();
		assertTrue(oldObb.exists());
	}

	@Test
	public void editTextReportsTypingAndDone()
	{
		// Start.launch gives the window focus, and that is passed on to native.
		assertTrue(ShadowAndroidActivity.calls.contains("onWindowFocusChanged true"));
		// With these arguments, 4 caps the length and the third number, 20, becomes the top
		// margin; the view is added on the looper.
		main.s3eShowEditText("ab", 4, 10, 20, 100, 30);
		idle();
		LinearLayout layout = (LinearLayout) main.m_FrameLayout.getChildAt(main.m_FrameLayout.getChildCount() - 1);
		EditText edit = (EditText) layout.getChildAt(0);
		assertEquals(20, ((LinearLayout.LayoutParams) edit.getLayoutParams()).topMargin);
		// Of six typed characters four are kept, and native is told the text and its length.
		edit.setText("abcdef");
		assertEquals("abcd", edit.getText().toString());
		assertTrue(ShadowAndroidActivity.calls.contains("updateEditText abcd 4"));
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(ShadowAndroidActivity.calls.contains("onEditTextPressedDone"));

		// Hiding is posted too; after idling, the layout has no parent.
		main.s3eHideEditText();
		idle();
		assertNull(layout.getParent());
	}

	@Test
	public void deviceQueriesAndActions()
	{
		ContentResolver resolver = main.getContentResolver();
		// Rotation 0 counts as locked, and 1 as free.
		Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0);
		assertTrue(main.s3eGetLockRotation());
		Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1);
		assertFalse(main.s3eGetLockRotation());

		// 100 total, 20 free and 10 available blocks: the result is the 10 available blocks times
		// the block size.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 10);
		assertEquals(10L * ShadowStatFs.BLOCK_SIZE, main.s3eGetFreeDiskSpace());

		// A default input method from another package counts as custom input.
		Settings.Secure.putString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD, "com.touchtype.swiftkey/.KeyboardService");
		assertTrue(main.s3eHasCustomInput());

		// Read-only media does not count as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertFalse(((AndroidActivity) main).s3eIsExternalStorageStateMounted());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(((AndroidActivity) main).s3eIsExternalStorageStateMounted());

		assertFalse(main.isAccountPermissionGranted());
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		assertTrue(main.isAccountPermissionGranted());

		// Empty until the referrer broadcast arrives; ReferrerReceiver stores it once the looper
		// runs.
		assertEquals("", main.s3eGetReferrer());
		main.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=mail"));
		idle();
		assertEquals("utm_source=mail", main.s3eGetReferrer());

		// Code 1 opens this package's details screen, and code 2 the add-account screen.
		main.openDeviceSettings(1);
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals(Uri.parse("package:com.ea.android"), settings.getData());
		main.openDeviceSettings(2);
		assertEquals(Settings.ACTION_ADD_ACCOUNT, shadowOf(main).getNextStartedActivity().getAction());
		main.openUriView("https://example.com/news");
		assertEquals(Uri.parse("https://example.com/news"), shadowOf(main).getNextStartedActivity().getData());
		main.minimizeApp();
		assertTrue(shadowOf(main).isTaskMovedToBack());
	}
}
