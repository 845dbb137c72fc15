/*
 * Checks the path of push and local notifications under Robolectric. AndroidPushGP calls, and
 * intents handed to GCMIntentService, either reach the native game or become system notifications
 * and alarms. Here the native game is a shadow that records each native_* call as one string.
 * setUp launches the app through Start.launch, unbinds push so messages are shown rather than sent
 * to native, and sets the default icon and header text that the assertions expect. Each test then
 * reads its result through Robolectric's shadows of NotificationManager, AlarmManager and the
 * application.
 */
package com.ea.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ea.common.AndroidPush;
import com.ea.common.LaunchActivity;
import com.ea.common.NotificationCache;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidPushTest.ShadowAndroidPush.class)
public class AndroidPushTest
{
	/** Stands in for the native game: records AndroidPush's native_* calls. */
	@Implements(AndroidPush.class)
	public static class ShadowAndroidPush
	{
		/**
		 * Static so the shadow's static methods can reach it; it outlives each test, so setUp
		 * clears it.
		 */
		static final List<String> calls = new ArrayList<String>();

		@Implementation
		protected static void native_onMessage(boolean launchedFromPush, boolean local, String name, String data, String title, String message, String icon, String sound, long time)
		{
			// Arguments are joined with spaces, with null printed as "null", so one list
			// comparison checks every field of every call.
			calls.add("onMessage " + launchedFromPush + " " + local + " " + name + " " + data + " " + title + " " + message + " " + icon + " " + sound + " " + time);
		}

		@Implementation
		protected static void native_onRegistered(String regid)
		{
			calls.add("onRegistered " + regid);
		}

		@Implementation
		protected static void native_onUnregistered(String regid)
		{
			calls.add("onUnregistered " + regid);
		}

		@Implementation
		protected static void native_onDeletedMessages(int total)
		{
			calls.add("onDeletedMessages " + total);
		}

		@Implementation
		protected static void native_onError(String error)
		{
			calls.add("onError " + error);
		}

		@Implementation
		protected static void native_onRecoverableError(String error)
		{
			calls.add("onRecoverableError " + error);
		}
	}

	private static final String CAPTION = AndroidPush.NOTIFICATION_CAPTION;
	private Application app;
	private ActivityController<Main> main;
	private AndroidPushGP push;
	private GCMIntentService service;

	@Before
	public void setUp()
	{
		main = Start.launch();
		app = RuntimeEnvironment.getApplication();
		// Service starts made during the launch are dropped, so the registration test reads the
		// first start made after this point.
		shadowOf(app).clearStartedServices();
		push = new AndroidPushGP();
		push.AndroidPushUnbind();
		push.AndroidPushSetDefaultIcon("notification");
		push.AndroidPushLocalizedHeader(" messages");
		// A static flag that tests set; it is reset so no test starts with an error left over.
		GCMIntentService.registrationError = false;
		ShadowAndroidPush.calls.clear();
		// Built directly, so deliver runs onHandleIntent on the test thread without a broadcast.
		service = Robolectric.buildService(GCMIntentService.class).create().get();
	}

	/** Hands the service an intent as the push service and GCMBroadcastReceiver would. */
	private void deliver(boolean registration, String... extras)
	{
		// REGISTRATION carries ids and errors, and RECEIVE carries messages. The extras are read
		// as key and value pairs, so an even number of strings is expected.
		Intent intent = new Intent("com.google.android.c2dm.intent." + (registration ? "REGISTRATION" : "RECEIVE"));
		for (int i = 0; i < extras.length; i += 2)
		{
			intent.putExtra(extras[i], extras[i + 1]);
		}
		service.onHandleIntent(intent);
	}

	private List<Notification> notifications()
	{
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private Notification shown()
	{
		// Requires exactly one notification, so a message added while one is shown must replace
		// it, not add a second.
		assertEquals(1, notifications().size());
		return notifications().get(0);
	}

	private ShadowAlarmManager alarms()
	{
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private Intent contentIntent()
	{
		return shadowOf(shown().contentIntent).getSavedIntent();
	}

	@Test
	public void notificationGoesToNativeWhileBoundElseShowsAndAccumulates()
	{
		// Building another instance binds push again: the two messages below reach native and
		// nothing is shown.
		new AndroidPushGP();
		push.AndroidPushCreateNotification("n", "d", "t", "m", "i", "s", 0);
		deliver(false, "name", "x", "_p", "42", "message", "hi");
		// The local call passes through as given, with launchedFromPush false and local true. The
		// push with "_p" 42 becomes name swrve_42, with null data and title, the default icon
		// "notification", a null sound and time 0.
		assertEquals(Arrays.asList("onMessage false true n d t m i s 0", "onMessage false false swrve_42 null null hi notification null 0"), ShadowAndroidPush.calls);
		assertTrue(notifications().isEmpty());

		push.AndroidPushUnbind();
		push.AndroidPushCreateNotification("n1", "d", null, "first", null, null, 0);
		// Unbound, a message with no title takes the caption, the default icon and the default
		// sound, and its content intent is flagged as coming from a push notification.
		Notification n = shown();
		assertEquals(CAPTION, n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("first", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(app.getResources().getIdentifier("notification", "drawable", app.getPackageName()), n.getSmallIcon().getResId());
		assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);
		assertTrue(contentIntent().getBooleanExtra("InitiatedByAndroidPushNotification", false));

		push.AndroidPushLocalizedHeader("new");
		push.AndroidPushCreateNotification("n2", "d", null, "second", null, "ding", 0);
		// A named sound becomes an android.resource URI of this package.
		assertTrue(shown().sound.toString().startsWith("android.resource://" + app.getPackageName() + "/"));
		// An empty message adds no line. With "first" and "second" kept, the title reads "T: 2
		// new", the count followed by the header set above, and the notification lists two lines.
		push.AndroidPushCreateNotification("n3", "d", "T", "", null, null, 0);
		n = shown();
		assertEquals("T: 2 new", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(2, n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
	}

	@Test
	public void scheduledNotificationShowsWhenAlarmFires()
	{
		// Set one minute ahead so an alarm is scheduled instead of a notification; in these tests,
		// time 0 shows the notification at once.
		long time = System.currentTimeMillis() + 60000;
		push.AndroidPushCreateNotification("later", "d", "Later", "soon", null, null, time);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(time, alarm.triggerAtTime);
		assertTrue(notifications().isEmpty());

		alarms().fireAlarm(alarm);
		// Idles the main looper so that what the fired alarm delivered runs before the
		// notification is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("soon", shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void clearAllCancelsAlarmsNotificationsAndMessages()
	{
		push.AndroidPushCreateNotification("now", "d", null, "one", null, null, 0);
		push.AndroidPushCreateNotification("later", "d", null, "two", null, null, System.currentTimeMillis() + 60000);
		// Clearing must reach three stores: the pending alarm, the shown notification and the
		// messages that NotificationCache keeps in preferences.
		push.AndroidPushClearAllNotifications();
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertTrue(notifications().isEmpty());
		assertTrue(NotificationCache.getNotificationMessages(app).isEmpty());
	}

	@Test
	public void launchFromNotificationIsReportedOnce()
	{
		// Two notifications under the same name; the launch reports the later data, "d".
		push.AndroidPushCreateNotification("n", "old", "t", "m", null, null, 0);
		push.AndroidPushCreateNotification("n", "d", "t", "m", null, null, 0);
		// The content intent is replayed through LaunchActivity, and the activity that
		// LaunchActivity starts is handed to the running Main as a new intent, as a tap would do.
		LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class, contentIntent()).create().get();
		main.newIntent(shadowOf(launcher).getNextStartedActivity());
		// A fresh instance reads the launch: the first query reports it and the second returns
		// false. Native gets a single onMessage with launchedFromPush true, and the notification
		// is removed.
		push = new AndroidPushGP();
		assertTrue(push.AndroidPushGetLaunchNotification());
		assertFalse(push.AndroidPushGetLaunchNotification());
		assertEquals(Arrays.asList("onMessage true true n d t m null null 0"), ShadowAndroidPush.calls);
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void registrationReachesNativeAndGivesTheId()
	{
		// The service start made during setUp, expected to be the registration request to
		// GCMIntentService.
		Intent registration = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());

		// A registration error leaves the id empty.
		deliver(true, "error", "ACCOUNT_MISSING");
		assertEquals("", push.AndroidPushRegisterId());

		// Cleared in case the error set it, so the replayed request can register.
		GCMIntentService.registrationError = false;
		service.onHandleIntent(registration);
		String id = push.AndroidPushRegisterId();
		assertTrue(id.startsWith("111111111111,222222222222"));
		assertEquals(Arrays.asList("onError ACCOUNT_MISSING", "onRegistered " + id), ShadowAndroidPush.calls);
		// Once an id exists, a new instance starts no further registration.
		new AndroidPushGP();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void pushIntentsReachTheirCallbacks()
	{
		// A push with no icon extra carries the default icon in its content intent; one with a
		// future time is scheduled for exactly that time.
		deliver(false, "name", "p", "message", "hi");
		assertEquals("notification", contentIntent().getStringExtra("icon"));
		deliver(false, "name", "q", "message", "later", "time", "4000000000000");
		assertEquals(4000000000000L, alarms().getNextScheduledAlarm().triggerAtTime);

		// Only the second unregistration, made while GCMRegistrar marks the app as registered on
		// the server, reaches native, and it carries the latest id, r2.
		deliver(true, "registration_id", "r1");
		deliver(true, "unregistered", app.getPackageName());
		deliver(true, "registration_id", "r2");
		GCMRegistrar.setRegisteredOnServer(app, true);
		deliver(true, "unregistered", app.getPackageName());
		deliver(false, "message_type", "deleted_messages", "total_deleted", "3");
		// OTHER and INVALID_SENDER both reach onError, but only INVALID_SENDER sets
		// registrationError; SERVICE_NOT_AVAILABLE goes to onRecoverableError.
		deliver(true, "error", "OTHER");
		assertFalse(GCMIntentService.registrationError);
		deliver(true, "error", "INVALID_SENDER");
		assertTrue(GCMIntentService.registrationError);
		deliver(true, "error", "SERVICE_NOT_AVAILABLE");
		assertEquals(Arrays.asList("onRegistered r1", "onRegistered r2", "onUnregistered r2", "onDeletedMessages 3",
				"onError OTHER", "onError INVALID_SENDER", "onRecoverableError SERVICE_NOT_AVAILABLE"), ShadowAndroidPush.calls);
	}

	@Test
	public void getStringResolvesTheResourceKey()
	{
		// A key of the form app.string.<name> is looked up as a string resource of the app.
		assertEquals("111111111111_222222222222", AndroidPush.getString("app.string.gcm_sender_id"));
	}
}
