import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ea.android.Start;

import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.ExceptionHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class s3eHockeyAppTest
{
	private Thread.UncaughtExceptionHandler handler;

	@Before
	public void setUp()
	{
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
		assertEquals(0, registrations());
		hockey.s3eHockeyAppSetUserId("42");
		hockey.s3eHockeyAppStart(true);
		hockey.s3eHockeyAppSetUserId("43");
		assertEquals(1, registrations());
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
		assertFalse(dump.exists());
		assertEquals(1, count("HockeyApp", "native crash crash1.dmp for app YOUR_HOCKEYAPP_ANDROID_APP_ID user 42 would be uploaded to HockeyApp"));
		Field listener = s3eHockeyApp.class.getDeclaredField("cmListener");
		listener.setAccessible(true);
		assertEquals("43", ((CrashManagerListener) listener.get(hockey)).getUserID());

		s3eHockeyApp other = new s3eHockeyApp();
		other.s3eHockeyAppSetUserId("44");
		assertEquals(1, registrations());
		other.s3eHockeyAppEnabled(true);
		assertEquals(2, registrations());
	}
}
