/*
 * Robolectric shadow that replaces AndroidActivity's static native_* methods so the tests run
 * without the native library. Each call appends one space-separated line, the method name without
 * its prefix followed by the arguments, to the static calls list, which tests read by prefix and
 * clear in setUp.
 */
package com.ea.common;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the native game: records the native_* calls that AndroidActivity makes.
 */
@Implements(AndroidActivity.class)
public class ShadowAndroidActivity extends ShadowActivity
{
	public static final List<String> calls = new ArrayList<String>();

	@Implementation
	protected static void native_onWindowFocusChanged(boolean hasFocus)
	{
		calls.add("onWindowFocusChanged " + hasFocus);
	}

	@Implementation
	protected static void native_onEditTextPressedDone()
	{
		calls.add("onEditTextPressedDone");
	}

	@Implementation
	protected static void native_onEditTextBecameInactive(boolean canceled)
	{
		calls.add("onEditTextBecameInactive " + canceled);
	}

	@Implementation
	protected static void native_updateEditText(String text, int symbolsCount)
	{
		calls.add("updateEditText " + text + " " + symbolsCount);
	}

	@Implementation
	protected static void native_onFileRequestStatusUpdate(String url, int status, long expected, long received, long offset, String etag)
	{
		// e.g. a finished full download gives "onFileRequestStatusUpdate <url> 3 1048576 1048576 0
		// \"v1\"".
		calls.add("onFileRequestStatusUpdate " + url + " " + status + " " + expected + " " + received + " " + offset + " " + etag);
	}
}
