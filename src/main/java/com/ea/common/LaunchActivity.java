/*
 * Forwards the launch to the activity class named "<package>.Main", copying any intent extras,
 * then finishes itself and registers with ActivityTracker. A missing class or failed start is only
 * logged.
 */
package com.ea.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tracking.ActivityTracker;

public class LaunchActivity extends Activity{
	private static final String TAG = "LaunchActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try
		{
	    	Class<?> mainActivity = Class.forName(getPackageName()+".Main");
	    	
	    	Bundle extras = null;
	    	if (getIntent() != null) {
	    		extras = getIntent().getExtras();
	    	}
	    	
	    	Intent starterIntent = new Intent(this,mainActivity);
	    	
	    	if (extras != null)
	    		starterIntent.putExtras(extras);
	    	
			startActivity(starterIntent);
		} 
		catch (Throwable t)
		{
			Log.e(TAG,"",t);
		}
		// Runs even if the start failed, so this activity never stays open.
		finish();
		ActivityTracker.register(this); 
	}
}
