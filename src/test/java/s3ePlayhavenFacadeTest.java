/*
 * Robolectric tests for s3ePlayhavenFacade. setUp nulls PlayHaven's static sToken and sSecret so
 * each test configures from scratch, then launches the main activity. log collects one tag's
 * messages for exact comparison. The content tests step the main looper between requests: a first
 * request for a tag preloads, a later one shows a dialog, and closing that dialog starts another
 * preload.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Looper;

import com.ea.android.Start;
import com.playhaven.android.PlayHaven;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class s3ePlayhavenFacadeTest
{
	private Activity activity;

	@Before
	public void setUp() throws Exception
	{
		for (String name : new String[] { "sToken", "sSecret" })
		{
			Field f = PlayHaven.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		activity = Start.launch().get();
	}

	private static List<String> log(String tag)
	{
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
		{
			messages.add(item.msg);
		}
		return messages;
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** contentRequest shows a new MyWindowed for a preloaded tag. */
	private static Dialog show(s3ePlayhavenFacade facade, Dialog before)
	{
		// Asserts that a request after a finished preload shows a different dialog from before.
		facade.contentRequest("menu");
		Dialog shown = ShadowDialog.getLatestDialog();
		assertNotSame(before, shown);
		assertTrue(shown.isShowing());
		return shown;
	}

	@Test
	public void configuresAndSendsOpenAndPurchaseTracking()
	{
		s3ePlayhavenFacade facade = new s3ePlayhavenFacade(activity, "token1", "secret1");
		facade.openRequest();
		for (int resolution : new int[] { 0, 1, 3 })
		{
			facade.iapTrackingRequest("sku1", 2, resolution, "0.99");
		}
		String sent = " from com.ea.android signed with token token1 would go to the server";
		String purchase = "purchase tracking request sku=sku1 price=0.99 store=android payload=sku1 orderId=sku1 quantity=2 result=";
		assertEquals(Arrays.asList("configured com.ea.android with token token1", "open request" + sent,
				purchase + "Bought" + sent, purchase + "Cancelled" + sent, purchase + "Error" + sent), log("PlayHaven"));
	}

	@Test
	public void contentIsPreloadedShownAndPreloadedAgain()
	{
		s3ePlayhavenFacade facade = new s3ePlayhavenFacade(activity, "token1", "secret1");
		facade.contentRequest("menu");
		// A second request while the preload is pending shows nothing either.
		facade.contentRequest("menu");
		assertNull(ShadowDialog.getLatestDialog());
		// Running the main looper completes the preload.
		idle();
		Dialog shown = show(facade, null);
		// While a dialog is showing, another request does not replace it.
		facade.contentRequest("menu");
		assertSame(shown, ShadowDialog.getLatestDialog());
		idle();
		shown = show(facade, shown);
		shown.dismiss();
		idle();
		shown = show(facade, shown);
		// Losing window focus hides the dialog, and the next idle preloads again.
		shown.onWindowFocusChanged(false);
		assertFalse(shown.isShowing());
		idle();
		shown = show(facade, shown);
		shown.dismiss();
		idle();
		// below API 19 the view is shown without the immersive flags
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is forced to 18 and restored in finally so later tests see the real value.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
		try
		{
			show(facade, shown);
		}
		finally
		{
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void failedPreloadDropsTheTag()
	{
		// Empty credentials make the preload fail, and the tag is dropped, so the second request
		// preloads again instead of showing: two preload logs and no dialog.
		s3ePlayhavenFacade facade = new s3ePlayhavenFacade(activity, "", "");
		facade.contentRequest("menu");
		idle();
		facade.contentRequest("menu");
		idle();
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(2, Collections.frequency(log(s3ePlayhavenFacade.TAG), "preloadRequest 'menu'"));
	}
}
