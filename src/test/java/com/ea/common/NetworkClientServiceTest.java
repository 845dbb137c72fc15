/*
 * Robolectric tests that drive AndroidActivity's network-client calls against a local JDK
 * HttpServer, whose handle method serves a fixed 1 MiB random payload with scripted behaviour per
 * path prefix. Each test launches Main through Start.launch and starts requests on the activity.
 * It then steps the main looper and polls the native calls recorded by ShadowAndroidActivity until
 * the expected status line appears. The tests share two pieces of state: hits records every
 * request the server saw, and gate holds /slow responses at the halfway point until a test or
 * tearDown opens it.
 */
package com.ea.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.ea.android.Main;
import com.ea.android.Start;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidActivity.class)
public class NetworkClientServiceTest
{
	/**
	 * LEN is 1 << 20 = 1048576 bytes and HALF is 524288, the point where /slow pauses and the size
	 * of the partial files the tests write in advance.
	 */
	static final int LEN = 1 << 20, HALF = LEN / 2;
	static final byte[] DATA = new byte[LEN];
	static
	{
		// A fixed seed gives the same payload on every run, so files the service writes can be
		// compared byte for byte with DATA.
		new Random(1).nextBytes(DATA);
	}
	/**
	 * Synchronized because the server's cached thread pool adds to it from several threads; each
	 * entry is "METHOD path body", plus " range" when a Range header was honoured.
	 */
	final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * A CountDownLatch cannot be reset, so once it is opened, every later /slow response in the
	 * same test is sent without waiting.
	 */
	final CountDownLatch gate = new CountDownLatch(1);
	HttpServer server;
	String base;
	File dir;
	ActivityController<Main> controller;
	AndroidActivity activity;

	@Before
	public void setUp() throws IOException
	{
		// calls is a static list, so records from earlier tests must be dropped before this one
		// starts.
		ShadowAndroidActivity.calls.clear();
		NetworkClientService.setNotificationUpdatesEnabled(true);
		// Port 0 lets the system pick a free port, which is read back into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool keeps a /slow handler that is blocked on the gate from stalling other
		// requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		dir = RuntimeEnvironment.getApplication().getFilesDir();
		launch();
	}

	@After
	public void tearDown()
	{
		// The gate is opened first so a /slow handler still waiting frees its thread before the
		// service and server are stopped.
		gate.countDown();
		Start.service.onDestroy();
		server.stop(0);
	}

	/** /ok answers 200, /fail and /err 500, /drop closes the connection, others serve DATA (honouring Range but on /full); /slow waits at HALF for the gate. */
	void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().toString();
		// /full ignores Range, like a server without range support, so it always answers 200 with
		// the whole body.
		String range = path.startsWith("/full") ? null : ex.getRequestHeaders().getFirst("Range");
		hits.add(ex.getRequestMethod() + " " + path + " " + new String(ex.getRequestBody().readAllBytes()) + (range == null ? "" : " " + range));
		// Strips every non-digit from the header, so "bytes=524288-" gives 524288; this assumes
		// the open-ended "bytes=N-" form.
		int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
		ex.getResponseHeaders().add("ETag", "\"v1\"");
		if (path.startsWith("/drop"))
		{
			ex.close();
			return;
		}
		// A start at or past LEN means the client already holds the whole file, so the reply is
		// 416 with no body.
		if (path.startsWith("/ok") || path.startsWith("/fail") || path.startsWith("/err") || from >= LEN)
		{
			ex.sendResponseHeaders(path.startsWith("/ok") ? 200 : from >= LEN ? 416 : 500, -1);
		}
		else
		{
			// 206 when a Range was honoured; the length counts only the remaining bytes, e.g. a
			// start of 524288 sends 524288 bytes.
			ex.sendResponseHeaders(range == null ? 200 : 206, LEN - from);
			OutputStream out = ex.getResponseBody();
			// Only a fresh /slow request stalls; a resumed one that carries Range is served at
			// once.
			if (path.startsWith("/slow") && range == null)
			{
				out.write(DATA, 0, HALF);
				out.flush();
				try
				{
					gate.await(10, TimeUnit.SECONDS);
				}
				catch (InterruptedException e)
				{
				}
				// After the gate opens, the rest is written from HALF, so the total sent is still
				// LEN.
				from = HALF;
			}
			out.write(DATA, from, LEN - from);
		}
		ex.close();
	}

	void launch()
	{
		controller = Start.launch();
		activity = controller.get();
	}

	static void tick()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static void waitUntil(BooleanSupplier done) throws InterruptedException
	{
		// Up to 200 rounds, each advancing the main looper one second of virtual time and sleeping
		// 50 ms of real time: about 10 s before the test fails.
		for (int i = 0; !done.getAsBoolean(); i++)
		{
			assertTrue("timed out", i < 200);
			tick();
			Thread.sleep(50);
		}
	}

	static String find(String prefix)
	{
		// Returns the first match; callers compare by prefix because the trailing fields vary.
		for (String call : ShadowAndroidActivity.calls)
		{
			if (call.startsWith(prefix))
			{
				return call;
			}
		}
		return null;
	}

	static String waitFor(String prefix) throws InterruptedException
	{
		waitUntil(() -> find(prefix) != null);
		return find(prefix);
	}

	/** prefix of a status report: url, state, expected, received, offset, etag */
	static String status(String url, int state, long... values)
	{
		// e.g. status(u, 3, LEN, LEN, 0) + "\"v1\"" is a full finished report; giving fewer values
		// leaves a prefix that matches any remaining fields.
		StringBuilder s = new StringBuilder("onFileRequestStatusUpdate " + url + " " + state + " ");
		for (long v : values)
		{
			s.append(v).append(' ');
		}
		return s.toString();
	}

	static Notification shown()
	{
		return shadowOf((NotificationManager) Start.service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NetworkClientService.NOTIFICATION_ID);
	}

	static String text(Notification n, String key)
	{
		// String.valueOf turns a missing extra into the text "null" instead of throwing.
		return String.valueOf(n.extras.getCharSequence(key));
	}

	@Test
	public void postAndGetFallBackToNextUrlAndPostSuccessFlagsReachActivity() throws Exception
	{
		activity.s3eNetworkClientServiceSendMessage(1, new String[] { base + "/fail", base + "/ok", base + "/never" }, "hi".getBytes());
		activity.s3eNetworkClientServiceSendMessage(2, new String[] { base + "/fail?g", base + "/ok?g", base + "/never" }, null);
		Method set = AndroidActivity.class.getDeclaredMethod("s3eNetworkClientServiceSetPostSuccess", int.class, boolean.class);
		set.setAccessible(true);
		set.invoke(activity, 3, true);
		assertTrue(activity.s3eNetworkClientServiceCheckPostSuccess(3));
		// queued messages reach the service when the activity pauses
		controller.pause();
		shadowOf(Looper.getMainLooper()).idle();
		// a new process: the service ends (finishing its requests), a new activity binds and asks for the flags
		launch();
		// Sorted because the server handles requests concurrently, so their arrival order is not
		// fixed.
		List<String> sorted = new ArrayList<String>(hits);
		Collections.sort(sorted);
		assertEquals(Arrays.asList("GET /fail?g ", "GET /ok?g ", "POST /fail hi", "POST /ok hi"), sorted);
		assertTrue(activity.s3eNetworkClientServiceCheckPostSuccess(0));
		assertTrue(activity.s3eNetworkClientServiceCheckPostSuccess(3));
		assertFalse(activity.s3eNetworkClientServiceCheckPostSuccess(1));
	}

	@Test
	public void fileRequestsDownloadResumeFinishOn416AndFail() throws Exception
	{
		// whole sits in a subdirectory "new" that does not exist yet; part and full hold the first
		// half, and done holds all of DATA.
		File whole = new File(dir, "new/whole"), part = new File(dir, "part"), done = new File(dir, "done"), full = new File(dir, "full");
		Files.write(part.toPath(), Arrays.copyOf(DATA, HALF));
		Files.write(full.toPath(), Arrays.copyOf(DATA, HALF));
		Files.write(done.toPath(), DATA);
		String[] urls = { base + "/file?1", base + "/file?2", base + "/file?3", base + "/err", base + "/drop", base + "/full" };
		File[] files = { whole, part, done, new File(dir, "err"), new File(dir, "drop"), full };
		for (int i = 0; i < urls.length; i++)
		{
			activity.s3eNetworkClientServiceStartFileRequest(urls[i], files[i].getPath(), LEN);
		}
		assertEquals(status(urls[0], 3, LEN, LEN, 0) + "\"v1\"", waitFor(status(urls[0], 3)));
		// The part file resumes at HALF: expected and received are both HALF and the offset is
		// HALF.
		assertEquals(status(urls[1], 3, HALF, HALF, HALF) + "\"v1\"", waitFor(status(urls[1], 3)));
		assertTrue(hits.contains("GET /file?2  bytes=" + HALF + "-"));
		// the file is already whole: 416 counts as finished
		assertEquals(status(urls[2], 3, LEN, 0, 0), waitFor(status(urls[2], 3)));
		// The tests treat state 2 as running, 3 as finished and 4 as failed.
		waitFor(status(urls[3], 4));
		waitFor(status(urls[4], 4));
		// a server that ignores the range sends the whole file, which replaces the part
		assertEquals(status(urls[5], 3, LEN, LEN, 0) + "\"v1\"", waitFor(status(urls[5], 3)));
		assertArrayEquals(DATA, Files.readAllBytes(full.toPath()));
		assertArrayEquals(DATA, Files.readAllBytes(whole.toPath()));
		assertArrayEquals(DATA, Files.readAllBytes(part.toPath()));
		// three tries, each of which the JDK's HTTP client repeats once itself on a dropped connection
		assertEquals(6, Collections.frequency(hits, "GET /drop "));
		// No strings were set in this test, so the title is the default failure text.
		assertEquals("Download failed", text(shown(), Notification.EXTRA_TITLE));
	}

	@Test
	public void stopCancelsRunningDownloadAndRemovesRequest() throws Exception
	{
		String url = base + "/slow?s";
		File file = new File(dir, "s");
		activity.s3eNetworkClientServiceStartFileRequest(url, file.getPath(), LEN);
		// Running with HALF received, which means the download is stalled at the gate.
		waitFor(status(url, 2, LEN, HALF));
		activity.s3eNetworkClientServiceStopFileRequest(url);
		// Drains the main looper so the stop is handled before the gate releases the server.
		shadowOf(Looper.getMainLooper()).idle();
		gate.countDown();
		// once the worker has let go of it, the request is removed and no longer reported
		String any = "onFileRequestStatusUpdate " + url + " ";
		// Each round clears the records, so the wait ends only when a whole poll passes with no
		// report for this URL.
		waitUntil(() ->
		{
			boolean gone = find(any) == null;
			ShadowAndroidActivity.calls.clear();
			return gone;
		});
		tick();
		assertNull(find(any));
		// Shorter than LEN, so the rest of the body was never written.
		assertTrue(file.length() < LEN);
	}

	@Test
	public void progressNotificationShowsStringsHidesAndComesBackWhenAllEnd() throws Exception
	{
		activity.s3eNetworkClientServiceSetStringsFileRequest("%VALUE1% of %VALUE2% MB, %VALUE3%%", "Loading", "Done", "Broken");
		String url = base + "/slow?n";
		activity.s3eNetworkClientServiceStartFileRequest(url, new File(dir, "n").getPath(), LEN);
		waitFor(status(url, 2, LEN, HALF));
		assertEquals("Loading", text(shown(), Notification.EXTRA_TITLE));
		// Formatted with the default locale so the decimal separator matches the notification
		// text.
		assertEquals(String.format("%.1f of %.1f MB, 50%%", 0.5f, 1f), text(shown(), Notification.EXTRA_TEXT));
		// Turning updates off removes the notification, and turning them back on restores it.
		activity.networkClientServiceEnableNotificationUpdates(false);
		tick();
		assertNull(shown());
		activity.networkClientServiceEnableNotificationUpdates(true);
		tick();
		// the user dismisses it
		shown().deleteIntent.send();
		tick();
		assertNull(shown());
		gate.countDown();
		waitUntil(() -> shown() != null);
		assertEquals("Done", text(shown(), Notification.EXTRA_TITLE));
	}

	@Test
	public void unfinishedRequestResumesAfterServiceRestart() throws Exception
	{
		String url = base + "/slow?r";
		File file = new File(dir, "r");
		activity.s3eNetworkClientServiceStartFileRequest(url, file.getPath(), LEN);
		waitFor(status(url, 2, LEN, HALF));
		// the ending service saves its requests, then waits for the running one to stop: let the server go on then
		SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("networkClientFileRequest", 0);
		new Thread(() ->
		{
			for (int i = 0; i < 100 && !saved.contains("networkClientFileRequestURLS"); i++)
			{
				sleep(100);
			}
			sleep(100);
			gate.countDown();
		}).start();
		launch();
		waitFor(status(url, 3));
		assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
		// The new service sent a Range header, so it resumed the file instead of starting over.
		assertTrue(hits.toString().contains("GET /slow?r  bytes="));
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}
}
