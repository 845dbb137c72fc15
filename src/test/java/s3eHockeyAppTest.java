/*
 * Robolectric tests for s3eHockeyApp's crash-reporting setup, counted through its initialization
 * log line. ShadowEndingProcess makes killProcess throw while crashing is set, so HockeyApp's
 * handler hands control back to the test instead of returning. setUp saves the default uncaught
 * handler before launching, and tearDown puts it back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ea.android.Start;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.ExceptionHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = s3eHockeyAppTest.ShadowEndingProcess.class)
public class s3eHockeyAppTest
{
	/** As on a device, killing the process after a crash does not return: here it throws. */
	@Implements(android.os.Process.class)
	public static class ShadowEndingProcess extends ShadowProcess
	{
		/**
		 * Set only around the simulated crash; otherwise killProcess falls through to the normal
		 * shadow.
		 */
		static boolean crashing;

		@Implementation
		protected static void killProcess(int pid)
		{
			if (crashing)
			{
				throw new IllegalStateException("process " + pid + " killed");
			}
			ShadowProcess.killProcess(pid);
		}
	}

	private Thread.UncaughtExceptionHandler handler;

	@Before
	public void setUp()
	{
		// Saved before launch because registering replaces the default handler.
		handler = Thread.getDefaultUncaughtExceptionHandler();
		Start.launch();
	}

	@After
	public void tearDown()
	{
		// HockeyApp's handler would end the test JVM on any later uncaught exception.
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}

	private static int count(String tag, String message)
	{
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
		{
			// Counts exact matches only.
			n += item.msg.equals(message) ? 1 : 0;
		}
		return n;
	}

	private static int registrations()
	{
		return count("s3eHockeyApp", "s3eHockeyAppStart() initialization");
	}

	@Test
	public void registersOnceEnabledWithAUserIdAndHandlesNativeDumps() throws Exception
	{
		File dump = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash1.dmp");
		assertTrue(dump.createNewFile());
		s3eHockeyApp hockey = new s3eHockeyApp();
		hockey.s3eHockeyAppEnabled(true);
		hockey.s3eHockeyAppSetUserId("0");
		// A user id of "0" alone does not register.
		assertEquals(0, registrations());
		hockey.s3eHockeyAppSetUserId("42");
		hockey.s3eHockeyAppStart(true);
		hockey.s3eHockeyAppSetUserId("43");
		// Changing the id to "43" after start does not register a second time.
		assertEquals(1, registrations());
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
		// A .dmp file already in the files directory is consumed and logged against user 42, the
		// id at registration.
		assertFalse(dump.exists());
		assertEquals(1, count("HockeyApp", "native crash crash1.dmp for app YOUR_HOCKEYAPP_ANDROID_APP_ID user 42 would be uploaded to HockeyApp"));

		// A crash saved by HockeyApp's handler carries the latest user id.
		ShadowEndingProcess.crashing = true;
		try
		{
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("crash"));
			// Reached only if the handler returned without ending the process.
			fail();
		}
		catch (IllegalStateException e)
		{
			// the process ended after the crash was saved
		}
		ShadowEndingProcess.crashing = false;
		// Exactly one saved .user file is expected, holding the id set after registration.
		File[] users = new File(Constants.FILES_PATH).listFiles((dir, name) -> name.endsWith(".user"));
		assertEquals(1, users.length);
		assertEquals("43", new String(Files.readAllBytes(users[0].toPath())));
	}
}
