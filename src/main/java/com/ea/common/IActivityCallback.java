package com.ea.common;

import android.content.Intent;

/**
 * Hears the results that AndroidActivity receives, for code registered with
 * registerActivityCallback.
 */
public interface IActivityCallback
{
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
