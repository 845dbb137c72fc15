/*
 * Robolectric tests for the s3eEASquare rewarded-video wrapper. ShadowSquare records each native
 * callback in order in calls. setUp clears that list and nulls the Supersonic logger and factory
 * singletons, so every test starts like a fresh process, then launches the main activity. init
 * also clears mMediationAgent before each initialization, so one test can simulate several process
 * starts in turn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.ea.android.Start;
import com.supersonic.mediationsdk.logger.SupersonicLoggerManager;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = s3eEASquareTest.ShadowSquare.class)
public class s3eEASquareTest
{
	/**
	 * Static because the shadow's instance methods append to it; order matters, since assertions
	 * compare whole sequences.
	 */
	static final List<String> calls = new ArrayList<String>();

	/** Stands in for the native game: records the native_* calls. */
	@Implements(s3eEASquare.class)
	public static class ShadowSquare
	{
		@Implementation protected void native_onRewardedVideoInitSuccess() { calls.add("initSuccess"); }
		@Implementation protected void native_onRewardedVideoInitFail(int code, String message) { calls.add("initFail " + code + " " + message); }
		@Implementation protected void native_onVideoAvailabilityChanged(boolean available) { calls.add("available " + available); }
		@Implementation protected void native_onVideoStart() { calls.add("start"); }
		@Implementation protected void native_onVideoEnd() { calls.add("end"); }
		@Implementation protected void native_onRewardedVideoAdRewarded(int amount, String name) { calls.add("rewarded " + amount + " " + name); }
		@Implementation protected void native_onRewardedVideoAdOpened() { calls.add("opened"); }
		@Implementation protected void native_onRewardedVideoAdClosed() { calls.add("closed"); }
	}

	private ActivityController<?> main;

	@Before
	public void setUp() throws Exception
	{
		calls.clear();
		clear(SupersonicLoggerManager.class, "sInstance");
		clear(SupersonicFactory.class, "sInstance");
		main = Start.launch();
	}

	private static void clear(Class<?> c, String field) throws Exception
	{
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		// Passing null as the target works for static fields, which resets the cached singleton.
		f.set(null, null);
	}

	/** A new process's first initialization (the agent is set up once per process). */
	private static s3eEASquare init(String appKey, String adColonyAppId) throws Exception
	{
		clear(s3eEASquare.class, "mMediationAgent");
		s3eEASquare square = new s3eEASquare();
		square.s3eEASquareInitialization("user1", appKey, adColonyAppId, "zone1");
		return square;
	}

	@Test
	public void initReachesNativeAndVideoPlaysOnlyWhenAvailable() throws Exception
	{
		// An empty appKey gives initFail code 1; an empty AdColony id initializes but reports no
		// video, so showing does nothing; with both set, the full playback sequence is recorded.
		init("", "app1").s3eEASquareShowVideo();
		init("key1", "").s3eEASquareShowVideo();
		init("key1", "app1").s3eEASquareShowVideo();
		assertEquals(Arrays.asList("initFail 1 Init Fail - appKey or userId is empty",
				"initSuccess", "available false",
				"initSuccess", "available true", "opened", "start", "end", "rewarded 1 Virtual Item", "closed"), calls);
		boolean google = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CALLBACK"))
		{
			// Any one CALLBACK log containing the store option text is enough.
			google |= item.msg.contains("clientOptions:version:1,store:google");
		}
		assertTrue(google);
	}

	@Test
	public void rewardIsReplayedAtInitUntilConsumed() throws Exception
	{
		// A reward earned in one run is replayed at the next init, before availability, until
		// s3eEaSquareConsumeReward is called; after that, the following init replays nothing.
		init("key1", "app1").s3eEASquareShowVideo();
		calls.clear();
		s3eEASquare square = init("key1", "app1");
		Method consume = s3eEASquare.class.getDeclaredMethod("s3eEaSquareConsumeReward");
		consume.setAccessible(true);
		consume.invoke(square);
		init("key1", "app1");
		assertEquals(Arrays.asList("initSuccess", "rewarded 1 Cash_Restoration", "available true",
				"initSuccess", "available true"), calls);
	}

	@Test
	public void pauseAndResumeReachTheAgentAndDebugLoggerWritesEachLevel() throws Exception
	{
		init("", "app1");
		init("key1", "");
		// Pausing and resuming the main activity are expected to appear as VERBOSE onPause and
		// onResume entries.
		main.pause().resume();
		Set<String> logged = new HashSet<String>();
		for (String tag : new String[] { "API", "CALLBACK" })
		{
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			{
				// Only VERBOSE entries keep their text; other levels are kept by level alone, so
				// the assertion checks that INFO, WARN and ERROR each appear at least once.
				logged.add(item.type + (item.type == Log.VERBOSE ? " " + item.msg : ""));
			}
		}
		assertEquals(new HashSet<String>(Arrays.asList(Log.VERBOSE + " onPause", Log.VERBOSE + " onResume",
				"" + Log.INFO, "" + Log.WARN, "" + Log.ERROR)), logged);
	}
}
