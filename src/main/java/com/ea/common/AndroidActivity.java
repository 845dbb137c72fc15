/*
 * Hosts the game inside the loader activity and bridges Android to the native side: lifecycle,
 * focus and key events, an on-screen edit text, a splash view and system sound muting are handled
 * in Java, and results go back through the static native_ methods, each call guarded by
 * isPlatformInitialized. It also starts and binds NetworkClientService; the s3e network methods
 * build Bundles keyed "_messageType", "_textData", "_data" and "_longData" and send them through a
 * Messenger, some queued until the next pause, while file request status comes back as broadcasts
 * to a registered receiver. Sign-in goes through a GameHelper created in onCreate, with this
 * activity as its listener. Most bridge methods catch and log every Throwable, so failures reach
 * native code only as default return values.
 */
package com.ea.common;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.StatFs;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.SingleLineTransformationMethod;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.ideaworks3d.marmalade.LoaderActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Base activity. This implements java interface with s3e activity
 */
public class AndroidActivity extends LoaderActivity implements GameHelper.GameHelperListener
{

	private static final String TAG = "AndroidActivity";

	/**
	 *  Current instance.
	 *  @return Static instance of the current class.
	 */
	protected static AndroidActivity current()
	{
		// Holds the instance from the latest onCreate; null until then, and not cleared on destroy
		// in this class.
		return current;
	}
	
	/**
	 * Splash container, copied from the loader's m_FrameLayout after super.onCreate; showSplash
	 * and hideSplash add and remove the splash here.
	 */
	private FrameLayout mFrameLayout = null;
	
	private static AndroidActivity current = null;
	
	/**
	 * Receivers of onActivityResult; a HashSet, so a callback added twice is called once and the
	 * call order is unspecified.
	 */
	private Set<IActivityCallback> activityCallbacks = new HashSet<IActivityCallback>();
	
	/**
	 * Static and never reset in this class, so after the first onCreate it stays true for the
	 * process; every native_ call from Java checks it first.
	 */
	static private boolean isPlatformInitialized = false;
	
	/**
	 * Set from native code by s3eSetRunOnBackground; when true, onResume and onPause also call
	 * into the loader thread.
	 */
	protected boolean mRunOnBackground = false;
	
	/**
	 * Set by finish(); after that, onPause and focus changes no longer touch the splash, the
	 * service queue, full-screen flags or the native focus callback.
	 */
	private boolean isFinished = false;
	
	/**
	 * Ringer mode and the system and ring volumes captured by saveSoundSettings and put back by
	 * loadSoundSettings; the silent default only lasts until onCreate reads the real mode.
	 */
	private int mRingerMode = AudioManager.RINGER_MODE_SILENT;
	private int mSystemVolume = 0;
	private int mRingVolume = 0;
	/**
	 * mSystemAudioMuted records whether this class muted the system stream, so a restore only
	 * undoes its own change; mSoundSettingsSaved makes save and restore strictly alternate.
	 */
	private boolean mSystemAudioMuted = false;
	private boolean mSoundSettingsSaved = false;
	/**
	 * Start intent of the service, kept only from a start made here until onDestroy.
	 */
	private static Intent sIntent = null;
	private AudioManager mAudioManager;
	
	/**
	 * Messages from s3eNetworkClientServiceSendMessage wait here and are sent only when onPause
	 * flushes the queue; a concurrent queue, so adding and flushing need no extra lock.
	 */
	private ConcurrentLinkedQueue<Bundle> mNetworkClientServiceMessagesQueue = new ConcurrentLinkedQueue<Bundle>();
	/**
	 * Post-success flags keyed "postSuccess_<index>", filled from the service's reply after
	 * binding and by s3eNetworkClientServiceSetPostSuccess.
	 */
	private HashMap<String, Boolean> mNetworkClientServicePostSuccess = new HashMap<String, Boolean>();
	/**
	 * Messenger to the bound service; null before onServiceConnected and after a disconnect.
	 */
	private Messenger mClientMessenger;
	/**
	 * Non-null while a bind is in place or pending; maybeConnectToNetworkClientService binds only
	 * when it is null.
	 */
	private ServiceConnection mConnection;
	/**
	 * Created on the first enable and kept afterwards, including across a disable.
	 */
	private FileRequestStatusReceiver mFileRequestStatusReceiver = null;
	
	/**
	 * Forwards file request status broadcasts from the service to native code; any extra missing
	 * from the intent reads as 0 or null.
	 */
	private class FileRequestStatusReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every exception is caught, so a malformed broadcast is only logged and cannot escape
			// onReceive.
			try
			{
				// Only this action is handled; any other intent reaching the receiver is ignored.
				if (intent.getAction().equals(NetworkClientService.ACTION_UPDATE_FILE_REQUEST_STATUS))
				{
					String url = intent.getStringExtra(NetworkClientService.FILE_REQUEST_STATUS_URL);
					int state = intent.getIntExtra(NetworkClientService.FILE_REQUEST_STATUS_STATE, 0);
					long expected = intent.getLongExtra(NetworkClientService.FILE_REQUEST_STATUS_EXPECTED, 0);
					long received = intent.getLongExtra(NetworkClientService.FILE_REQUEST_STATUS_RECEIVED, 0);
					long offset = intent.getLongExtra(NetworkClientService.FILE_REQUEST_STATUS_OFFSET, 0);
					String etag = intent.getStringExtra(NetworkClientService.FILE_REQUEST_STATUS_ETAG);
					
					Log.i(TAG, String.format("ACTION_UPDATE_FILE_REQUEST_STATUS externalState=%d received=%d expected=%d offset=%d etag=%s url=%s", 
							state, received, expected, offset, etag, url));
					
					// The native argument order is expected before received, while the log line
					// above prints received first.
					native_onFileRequestStatusUpdate(url, state, expected, received, offset, etag);
				}
			}
			catch (Throwable e)
			{
				Log.e(TAG, "FileRequestStatusReceiver.onReceive", e);
			}
			
		}
		
	}
	
	
	/**
	 * Read by the OBB file filter in cleanApplicationDataIfNeeded; stays "1" when the package
	 * version code cannot be read.
	 */
	private static String versionCode = "1";
	
    /**
     * Created in onCreate; onStart, onStop, onActivityResult and the delegate methods below all
     * rely on onCreate having run.
     */
    protected GameHelper mHelper;
	
	protected AndroidActivity()
	{
		Log.v(TAG, "AndroidActivity constructor - Loading bass library");
		// Loaded in the constructor, so the library is in place before onCreate and before any
		// native call; a missing library throws UnsatisfiedLinkError here.
		System.loadLibrary("bass");
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see the newest intent instead of the
		// launch intent.
		setIntent(intent);
	}
	
	@Override 
	public boolean onKeyDown(final int keyCode, KeyEvent event) 
	{
		// On the one device model named here the menu key opens the options menu and is consumed;
		// on all other models it goes to the loader.
		if (keyCode == KeyEvent.KEYCODE_MENU && Build.MODEL.equals("LG-E980")) 
		{
			openOptionsMenu();
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_SEARCH)
		{
			// The search key is reported unhandled without reaching the loader, here and in the
			// three key handlers below.
			return false;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_SEARCH)
		{
			return false;
		}
		
		return super.onKeyMultiple(keyCode, repeatCount, event);
	}
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_SEARCH)
		{
			return false;
		}
		
		return super.onKeyLongPress(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_SEARCH)
		{
			return false;
		}
		
		return super.onKeyUp(keyCode, event);
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	Log.v(TAG, "AndroidActivity.onCreate");
    	// Runs before super.onCreate, and so before the loader starts.
    	cleanApplicationDataIfNeeded();
    	
    	mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    	// Initial snapshot of ringer mode and volumes; saveSoundSettings takes a fresh one on each
    	// save.
    	mRingerMode = mAudioManager.getRingerMode();
    	
    	mSystemVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
    	mRingVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
    	
        // Log the hash of each signing key
        try 
        {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) 
			{
				// SHA digest of each signature, logged Base64-encoded; both lookup failures are
				// swallowed because the hash only feeds the log.
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("ANDROID KEYHASH:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {
		} catch (NoSuchAlgorithmException e) {
		}
    	super.onCreate(savedInstanceState);
    	// Requests both the games and plus clients and passes this activity to setup as the
    	// sign-in listener.
    	mHelper = new GameHelper(this, GameHelper.CLIENT_GAMES | GameHelper.CLIENT_PLUS);
    	mHelper.setup(this);
    	mHelper.enableDebugLog(true);
		mHelper.setMaxAutoSignInAttempts(0);
    	// m_FrameLayout is read only after super.onCreate; the splash and the edit text overlay
    	// are added to it.
    	mFrameLayout = m_FrameLayout;
    	current = this;
    	// The loader has started the platform, so the native callbacks below may now be made.
    	isPlatformInitialized = true;
    	// Builds the splash view only; it appears when showSplash adds it, as onPause does.
    	createSplash();
    	
    	// Starts the service if it is not running and then binds, so the service is started rather
    	// than only bound; then status broadcasts are routed to native code.
    	maybeRunService();
    	maybeConnectToNetworkClientService();
    	fileRequest_enableNativeStatusUpdates(true);
    }
    
    private void maybeRunService() 
    {
    	Log.i(TAG, "maybeRunService");
    	try {
			// Matched by class name among running services, so an instance still running from an
			// earlier launch is reused.
			if (!isServiceRunning(this))
			{
				Log.i(TAG, "starting service...");
				Intent intent = new Intent(this, NetworkClientService.class);
				startService(intent);
				sIntent = intent;
			}
		} catch (Throwable e) 
		{
			Log.e(TAG, "maybeRunService " + e.getMessage(), e);
		}
	}

	public static boolean isServiceRunning(Context context) 
	{
    	try 
    	{
	        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	        // Integer.MAX_VALUE asks for every running service; any failure is logged and treated
	        // as not running.
	        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
	        {
	            if (NetworkClientService.class.getName().equals(service.service.getClassName()))
	            {
	                return true;
	            }
	        }
    	}
    	catch (Throwable e)
    	{
    		Log.e(TAG, "isServiceRunning " + e.getMessage(), e);
    	}
	        
	    return false;
	} 
    
	private void maybeConnectToNetworkClientService() 
	{
		Log.i(TAG, "maybeConnectToNetworkClientService");
		// A null connection means no bind is in place, so repeated onResume calls do not bind
		// twice.
		if (mConnection == null)
		{
			try 
			{
				mConnection = new ServiceConnection() 
				{
					@Override
					public void onServiceConnected(ComponentName className, IBinder service) 
					{
						Log.i(TAG, "onServiceConnected");
						try
						{
							mClientMessenger = new Messenger(service);
						}
						catch (Throwable e)
						{
							Log.e(TAG, "serviceClientConnect onServiceConnected " + e.getMessage(), e);
						}
						
						// As soon as the messenger exists, asks the service for its post-success
						// flags; the reply handler, built on the thread running
						// onServiceConnected, copies every Boolean in the reply's data into
						// mNetworkClientServicePostSuccess.
						networkClientServiceSendMessageWithReply(NetworkClientService.MSG_GET_POST_SUCCESS, new Messenger(new Handler(new Handler.Callback()
						{
							@Override
							public boolean handleMessage(Message msg) {
								Log.i("", "networkClientServiceSendMessageWithReply handleMessage");
								Bundle data = msg.getData();
								for (String key : data.keySet()) 
								{
									Log.i("", "networkClientServiceSendMessageWithReply handleMessage " + key + " " + ((Boolean) data.get(key)).booleanValue());
									mNetworkClientServicePostSuccess.put(key, (Boolean) data.get(key));
								}
								return true;
							}
						})));
					}

					@Override
					public void onServiceDisconnected(ComponentName className) 
					{
						try
						{
							Log.i(TAG, "onServiceDisconnected");
							// Unbinds, which also nulls both fields, so the next onResume binds
							// again; the two assignments after it repeat that.
							AndroidActivity.this.disconnectFromNetworkClientService();
							mConnection = null;
							mClientMessenger = null;
						}
						catch (Throwable e)
						{
							Log.e(TAG, "onServiceConnected " + e.getMessage(), e);
						}
						
						// This is called when the connection with the service has been
						// unexpectedly disconnected -- that is, its process crashed.
					}
					
					@Override
					protected void finalize()
					{
						Log.i(TAG, "ServiceConnection finalize");
					}
				};
		
				// BIND_AUTO_CREATE creates the service if the bind arrives when it is not running.
				bindService(new Intent(this, NetworkClientService.class), mConnection, Context.BIND_AUTO_CREATE);
			} catch (Throwable e) 
			{
				Log.e(TAG, "maybeConnectToNetworkClientService " + e.getMessage(), e);
			}
		}
	}
	
	private void disconnectFromNetworkClientService() 
	{
		Log.i(TAG, "disconnectFromNetworkClientService");
		try
		{
			if (mConnection != null)
			{
				// The fields are cleared only if unbindService returns; if it throws they keep
				// their old values.
				unbindService(mConnection);
				mConnection = null;
				mClientMessenger = null;
			}
		}
		catch (Throwable e)
		{
			Log.e(TAG, "disconnectFromNetworkClientService " + e.getMessage(), e);
		}
	}
	
    private void processNetworkClientServiceQueue() 
    {
    	Log.i(TAG, "processNetworkClientServiceQueue");
		try 
		{
			// Without a connection the messages stay queued for a later pause.
			while(mClientMessenger != null && !mNetworkClientServiceMessagesQueue.isEmpty())
			{
				// poll can still return null if the queue empties between the check and the poll,
				// hence the null test.
				Bundle bundle = mNetworkClientServiceMessagesQueue.poll();
				if (bundle != null)
				{
					// No reply messenger: queued messages expect no answer.
					sendMessageToNetworkClientService(bundle, null);
				}
			}
		} catch (Throwable e) 
		{
			Log.e(TAG, "processNetworkClientServiceQueue", e);
		}
	}
    
    private void sendMessageToNetworkClientService(Bundle bundle, Messenger replyMessenger)
    {
    	Log.i(TAG, "sendMessageToNetworkClientService");
    	try
    	{
			// The message what comes from "_messageType"; a bundle without it gives 0, and the
			// whole bundle travels as the message data.
			Message msg = Message.obtain(null, bundle.getInt("_messageType"), 0, 0);
		    msg.setData(bundle);
		    // replyTo is null for one-way sends; only the post-success query passes a Messenger.
		    msg.replyTo = replyMessenger;
			// Before onServiceConnected, or after a disconnect, mClientMessenger is null; the
			// exception is logged and this message is dropped.
			mClientMessenger.send(msg);
    	}
    	catch (Throwable e)
    	{
    		Log.e(TAG, "sendMessageToNetworkClientService " + e.getMessage(), e);
    	}
	}
    
    private void fileRequest_enableNativeStatusUpdates(boolean enable)
    {
    	Log.i(TAG, "fileRequest_enableNativeStatusUpdates " + enable);
    	try
    	{
    		// Enabling reuses the receiver object; disabling unregisters it but keeps it for a
    		// later enable.
    		if (enable)
	    	{
    			if (mFileRequestStatusReceiver == null)
    			{
    				mFileRequestStatusReceiver = new FileRequestStatusReceiver();
    			}
	    		IntentFilter filter = new IntentFilter(NetworkClientService.ACTION_UPDATE_FILE_REQUEST_STATUS);
	    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
	    		{
	    			// From API 33 the receiver is registered as not exported, so only broadcasts
	    			// from within the app arrive.
	    			registerReceiver(mFileRequestStatusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
	    		}
	    		else
	    		{
	    			// Before it, only senders holding this app's signature permission are heard.
	    			registerReceiver(mFileRequestStatusReceiver, filter, getPackageName() + ".permission.FILE_REQUEST_STATUS", null);
	    		}
	    	}
	    	else if (mFileRequestStatusReceiver != null)
	    	{
	    		// Called from onDestroy; an unregister without a prior register throws and is only
	    		// logged.
	    		unregisterReceiver(mFileRequestStatusReceiver);
	    	}
    	}
    	catch (Throwable e)
    	{
    		Log.e(TAG, "fileRequest_onPause", e);
    	}
    }
	
    private void setFullScreenMode()
    {
    	// The immersive sticky flag needs KitKat (API 19); older versions keep their default
    	// system bars.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
    	{
    		return;
    	}

        try 
    	{
        	final View decorView = getWindow().getDecorView();
        	// The listener is attached once; visibilityListenerSet stays true for the activity's
        	// life.
        	if (!visibilityListenerSet)
    		{
        		visibilityListenerSet = true;
        		decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
    			{
    				@Override
    				public void onSystemUiVisibilityChange(int visibility)
    				{
    					if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0 
    							|| (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0
    							|| (visibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) == 0
    							|| (visibility & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == 0
    							|| (visibility & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) == 0)
    					{
    						// Re-apply the flags whenever any of them gets cleared
        	    			AndroidActivity.this.setFullScreenMode();
    					}
    				}
    			});
    		}
		
        	// ORs the full-screen flags into the current ones, so any other flags already set are
        	// kept.
        	decorView.setSystemUiVisibility(
    		          decorView.getSystemUiVisibility()
    		          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    		          | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
    		          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    		          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    		          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    	} 
        catch (Exception x){}
    }
    
    @Override
    protected void onStart()
    {
    	Log.v(TAG, "AndroidActivity.onStart");
    	super.onStart(); 
    	// The loader starts first, then the sign-in helper.
    	mHelper.onStart(this);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	// super is not called, so no saved view hierarchy state is restored here.
    	Log.v(TAG, "AndroidActivity.onRestoreInstanceState");
    }
    
    @Override
    protected void onResume() 
    {
    	Log.v(TAG, "AndroidActivity.onResume");
    	// Saves and mutes before the loader resumes; if onWindowFocusChanged has already saved,
    	// the saved flag makes this a no-op.
    	saveSoundSettings();

    	maybeRunService();
    	maybeConnectToNetworkClientService();
    	
    	// With background running on, each lifecycle method calls the loader thread's opposite
    	// method: onPause here, onResume in onPause.
    	if (mRunOnBackground)
    	{
    		super.LoaderThread().onPause();
    	}
    	
    	try 
    	{
    		// activityPaused in the activityInfo preferences tracks the lifecycle, false here and
    		// true in onPause; commit writes synchronously.
    		SharedPreferences activity_status = getSharedPreferences("activityInfo", MODE_PRIVATE);
    		SharedPreferences.Editor ed = activity_status.edit();
    		ed.putBoolean("activityPaused", false);
    		ed.commit();
		} catch (Exception e) 
		{
			Log.e(TAG, "Failed to save SharedPreferences", e);
		}
    	
    	// Read and cleared here, so the API client is reconnected once per
    	// setAchievementShown(true).
    	if(wasAchievementShown() == true){
    		setAchievementShown(false);
    		mHelper.reconnectClient();
    	}

    	super.onResume();
    	// After super.onResume, the optional module is resumed by reflection.
    	resumeEASquareIfNeed();
    }
    

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    	Log.v(TAG, "AndroidActivity.onWindowFocusChanged hasFocus=" + hasFocus);
    	super.onWindowFocusChanged(hasFocus);
    	
		// Gaining focus saves and mutes, losing it restores; the saved flag keeps each pair to a
		// single action even though onResume, onPause and onStop also call them.
		if (hasFocus)
		{
			saveSoundSettings();
		}
		else
		{
			loadSoundSettings();
		}
    	
    	// Once finishing, focus changes only touch sound settings; otherwise full-screen flags are
    	// reapplied on each focus gain and native code hears of every change.
    	if (!isFinished)
    	{
	    	if (hasFocus)
	    	{
	    		setFullScreenMode();
	    	}
	    	
	    	if (isPlatformInitialized)
	    	{
	    		native_onWindowFocusChanged(hasFocus);
	    	}
    	}
    }

	private LinearLayout mSplashScreen;
	
	public void showSplash()
	{
		// Adds the splash only if it is not a child yet, so repeated pauses add it once; being a
		// view change, it must run on the UI thread, as it does from onPause.
		if(mFrameLayout.indexOfChild(mSplashScreen) == -1)
		{
			mFrameLayout.addView(mSplashScreen);
			mSplashScreen.requestLayout();
		}
	
	}
	
	public void hideSplash()
	{
		// Posted to the UI thread, so callers on any thread can use it; the null check covers a
		// splash that createSplash never built.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if ( null != mSplashScreen )
				{
					try
					{
						if(mFrameLayout.indexOfChild(mSplashScreen) != -1)
						{
							mFrameLayout.removeView(mSplashScreen);
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	//--------------------------------------------------------------
	
	private Bitmap getBitmap( String assetPath )
	{
		// Returns null when the asset cannot be opened, or when decodeStream cannot decode it.
		Bitmap bmp = null;
		try 
		{
			InputStream is = getAssets().open( assetPath );
			bmp = BitmapFactory.decodeStream(is);
			is.close();
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
		return bmp;
	}
	
	public void createSplash()
	{
		try
		{
			// Built once per activity; later calls do nothing.
			if(mSplashScreen == null)
			{
				mSplashScreen = new LinearLayout(this);
				mSplashScreen.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
				mSplashScreen.setGravity(Gravity.CENTER);
				mSplashScreen.setOrientation(LinearLayout.VERTICAL);
				
				Bitmap background = getBitmap("blue_bg.png");
				BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), background);
				bitmapDrawable.setGravity(Gravity.FILL);
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) 
				{
					mSplashScreen.setBackground(bitmapDrawable);
				} 
				else
				{
					mSplashScreen.setBackgroundDrawable(bitmapDrawable);
				}
				
				Bitmap txtBitmap = getBitmap("game_logo.png");
				ImageView screen = new ImageView(this);
				screen.setScaleType(ImageView.ScaleType.FIT_XY);
				LinearLayout.LayoutParams pr = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				pr.gravity = Gravity.CENTER;
				screen.setLayoutParams(pr);
				screen.setImageBitmap(txtBitmap);
				DisplayMetrics metrics = new DisplayMetrics();
			    getWindowManager().getDefaultDisplay().getMetrics(metrics);
			    float windowWidth = metrics.widthPixels;
			    float windowHeight = metrics.heightPixels;
			    float fBitmapWidth = txtBitmap.getWidth();
			    float fBitmapHeight = txtBitmap.getHeight();
			    // The logo fills at most 75% of each screen side and keeps its aspect ratio: on a
			    // 1080x1920 screen an 800x400 logo gives scX=810/800=1.0125 and scY=1440/400=3.6,
			    // so s=1.0125 and the view is 810x405.
			    float scX = windowWidth * 0.75f / fBitmapWidth, scY = windowHeight * 0.75f / fBitmapHeight;
				float s = Math.min(scX, scY);
				screen.getLayoutParams().width = (int) (fBitmapWidth * s);
				screen.getLayoutParams().height = (int) (fBitmapHeight * s);
				screen.requestLayout();
				// Before API 14 the splash gets explicit pixel sizes in place of FILL_PARENT.
				if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					mSplashScreen.getLayoutParams().width = (int) (windowWidth);
					mSplashScreen.getLayoutParams().height = (int) (windowHeight);
				}
				
				// If the logo asset is missing, txtBitmap is null and getWidth throws, so the logo
				// is never added and the exception is only printed.
				mSplashScreen.addView(screen);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public void minimizeApp() 
	{
	    try
	    {
	        // true lets the task move back even when this activity is not its root.
	        moveTaskToBack(true);
	    }
	    catch (Exception e) 
	    {
	        e.printStackTrace();
	    }
	}
	
	public void openUriView(String url)
	{
		try
		{
		  Intent i = new Intent(Intent.ACTION_VIEW);
		  // Any URI the system can view; with no activity to handle it, startActivity throws and
		  // the error is only printed.
		  i.setData(Uri.parse(url));
		  startActivity(i);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
    
    @Override
    protected void onPause() 
    {
    	Log.v(TAG, "AndroidActivity.onPause");
    	
    	// The keyboard and edit text focus are dropped first, while the views are still active,
    	// and native code is told the edit was canceled.
    	hideKeyboard();
    	try
    	{
    		if (mEditTextVisible && mEditText != null)
    		{
    			Log.v(TAG, "AndroidActivity.onPause mEditText clearFocus");
    			mEditText.clearFocus();
    			
    			if (isPlatformInitialized)
    		   	{
    				native_onEditTextBecameInactive(true);
    		   	}
    		}
    	}
    	catch (Throwable e)
    	{
    		Log.e(TAG, "AndroidActivity.onPause mEditText clearFocus", e);
    	}

    	super.onPause();
    	
    	// Puts the user's system volume and ringer back as soon as the game leaves the foreground.
    	loadSoundSettings();
    	
    	try 
    	{
    		// current() returns the latest instance, which is this one after its own onCreate.
    		SharedPreferences activity_status = current().getSharedPreferences("activityInfo", MODE_PRIVATE);
    		SharedPreferences.Editor ed = activity_status.edit();
    		ed.putBoolean("activityPaused", true);
    		ed.commit();
		} catch (Exception e) 
		{
			Log.e(TAG, "Failed to save SharedPreferences", e);
		}
    	
    	if (!isFinished)
    	{
	    	if (mRunOnBackground)
	    	{
	    		super.LoaderThread().onResume();
	    	}
	    	
	    	// Pause is the only point where queued s3e network messages are flushed to the
	    	// service.
	    	processNetworkClientServiceQueue();
	    	
	    	// The splash covers the game view until hideSplash removes it.
	    	showSplash();
    	}
    	
    	// Runs even when finishing.
    	pauseEASquareIfNeed();
    }

	@Override
	protected void onStop()
	{
		Log.v(TAG, "AndroidActivity.onStop");
		super.onStop();
		// A no-op if onPause has already restored.
		loadSoundSettings();
		mHelper.onStop();
	}
	

	@Override
    protected void onDestroy() 
    {
		Log.v(TAG, "AndroidActivity.onDestroy");
		fileRequest_enableNativeStatusUpdates(false);
		sIntent = null;
        super.onDestroy();
        System.gc();
        // Ends the whole process after destroy, so static state such as current and
        // isPlatformInitialized starts fresh on the next launch.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    @Override
    public void finish()
    {
    	Log.v(TAG, "AndroidActivity.finish");
    	// Set before super.finish so lifecycle callbacks during finishing see it.
    	isFinished = true;
    	super.finish();
    }
    
    private void saveSoundSettings()
    {
    	Log.i(TAG, "saveSoundSettings mSoundSettingsSaved=" + mSoundSettingsSaved + " mSystemAudioMuted=" + mSystemAudioMuted + " mRingerMode=" + mRingerMode + " mRingVolume=" + mRingVolume); 
    	try
    	{
	    	// Only the first call after a restore does anything; repeats return without re-reading
	    	// the volumes.
	    	if (!mSoundSettingsSaved)
	    	{
	    		mSoundSettingsSaved = true;
	    		mRingerMode = mAudioManager.getRingerMode();
	    		
	    		mSystemVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
	        	mRingVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
	    		// Only in normal ringer mode is the system stream muted; in silent or vibrate mode
	    		// nothing is muted and mSystemAudioMuted stays false.
	    		if (mRingerMode != AudioManager.RINGER_MODE_SILENT && mRingerMode != AudioManager.RINGER_MODE_VIBRATE)
	    		{
	    			mSystemAudioMuted = true;
	    			
	    			mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
	    		}
	    		Log.i(TAG, "saveSoundSettings done mSystemAudioMuted=" + mSystemAudioMuted + " mRingerMode=" + mRingerMode + " mRingVolume=" + mRingVolume);
	    	}
    	}
    	catch (Throwable e)
		{
			Log.e(TAG, "saveSoundSettings", e);
		}
    }
    
    private void loadSoundSettings()
    {
    	Log.i(TAG, "loadSoundSettings mSoundSettingsSaved=" + mSoundSettingsSaved  + "mSystemAudioMuted=" + mSystemAudioMuted + " mRingerMode=" + mRingerMode + " mRingVolume=" + mRingVolume); 
    	
    	try
    	{
	    	// Restores only after a save, and resets volume and ringer only when this class muted:
	    	// a save in normal mode with system volume 5 mutes, then this unmutes, sets volume 5
	    	// and normal mode again.
	    	if (mSoundSettingsSaved)
	    	{
	    		mSoundSettingsSaved = false;
	    		if (mSystemAudioMuted)
	    		{
	        		mSystemAudioMuted = false;
	        		mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
	        		mAudioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, mSystemVolume, 0);
	        		mAudioManager.setRingerMode(mRingerMode);	
	    		}
	    	}
    	}
    	catch (Throwable e)
		{
			Log.e(TAG, "loadSoundSettings", e);
		}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// Registered callbacks see the result first, then the loader, then the sign-in helper.
    	for (IActivityCallback callback : activityCallbacks) 
    	{
    	  callback.onActivityResult(requestCode, resultCode, data);
    	}
    	
    	super.onActivityResult(requestCode, resultCode, data);
    	mHelper.onActivityResult(requestCode, resultCode, data);
    }
    
    public void registerActivityCallback(IActivityCallback callback)
    {
    	// Set semantics: adding the same callback twice has no extra effect, and removing an
    	// unknown one does nothing.
    	activityCallbacks.add(callback);
    } 
   
    public void unregisterActivityCallback(IActivityCallback callback)
    {
    	activityCallbacks.remove(callback);
    }
    
 
    //Callback from GameHelper after success login
    @Override
	public void onSignInSucceeded() {
    	// Native code receives the enum ordinal, so the order of InitializationStatus constants is
    	// part of the contract.
    	GooglePlayGames.safe_native_onInitialization(GooglePlayGames.InitializationStatus.SERVICE_CONNECTED.ordinal(), null);
	}

	@Override
	public void onSignInFailed() {
		Log.v(TAG, "onSignInFailed called");
		// Only report the failure when there is an API client
		if(mHelper != null && mHelper.getApiClient() != null)
		{
			// A fixed message is sent; the helper's failure reason is not passed on.
			GooglePlayGames.safe_native_onInitialization(GooglePlayGames.InitializationStatus.SERVICE_FAILED.ordinal(), "Unknown error");
		}
	}
	

	//Delegates methods to GameHelper
    
    protected GoogleApiClient getApiClient() {
        return mHelper.getApiClient();
    }
    
    protected boolean isSignedIn() {
        return mHelper.isSignedIn();
    }

    protected void beginUserInitiatedSignIn() {
        mHelper.beginUserInitiatedSignIn();
    }
    
    protected void signOut() {
        mHelper.signOut();
    }
    
    //Shows an alert with the specified message.
    protected void showAlert(String message) {
        // Shows a dialog, so it must be called on the UI thread.
        mHelper.makeSimpleDialog(message).show();
    }
    
    //Shows an alert with a specified title and message.
    protected void showAlert(String title, String message) {
        mHelper.makeSimpleDialog(title, message).show();
    }
 
    //Returns the invitation ID received through an invitation notification.
    protected String getInvitationId() {
        return mHelper.getInvitationId();
    }

	protected void reconnectClient() {
		mHelper.reconnectClient();
	}
	
	//Returns whether or not there was a (non-recoverable) error during the sign-in process.
	protected boolean hasSignInError() {
        return mHelper.hasSignInError();
    }

	//Returns the error that happened during the sign-in process, null if no error occurred.
    protected GameHelper.SignInFailureReason getSignInError() {
       return mHelper.getSignInError();
    }
	

    /**
     * Native call to set whether the app runs when it is not the "current"
     * activity.
     * 
     * @param runOnBackground
     *            Flag to indicate whether the app will run in the background
     */
    protected void s3eSetRunOnBackground(final boolean runOnBackground) 
    {
    	Log.v(TAG, "s3eSetRunOnBackground called with " + runOnBackground);
	    // Takes effect at the next onResume or onPause; nothing else changes now.
	    this.mRunOnBackground = runOnBackground;
	}
    
    /**
     * Native call to get the current lock rotation setting.
     * 
     * @return Is the device's rotation control lock turned on.
     */
    protected boolean s3eGetLockRotation() 
    {
    	// ACCELEROMETER_ROTATION is 1 when auto-rotate is on and 0 when off, so lock is true only
    	// for 0; a failed read keeps result 1 and reports unlocked.
    	boolean lock = true;
    	int result = 1;
    	try
    	{
    		result = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
    	}
    	catch (Exception e)
		{
    		
		}
    	if (result != 0)
    	{
    		lock = false;
    	}
        
    	return lock;
    }
    /*
     * Native call to get the install referrer
     */
	protected String s3eGetReferrer()
	{
		// An empty string is returned when the lookup throws.
		String referrer = "";
		try
		{
			referrer = ReferrerReceiver.getReferrer(AndroidActivity.current());
		}
		catch (Exception e)
		{
			Log.e(TAG,"s3eGetReferrer failed");
		}
		return referrer;
	}

    public long s3eGetFreeDiskSpace()
    {
    	try
    	{
            String dataDirPath = Environment.getDataDirectory().getPath();
            StatFs statFs = new StatFs(dataDirPath);
            // Before API 18 only the int-returning StatFs getters exist; their results are widened
            // to long before multiplying.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
	            @SuppressWarnings("deprecation")
				long blockSize = statFs.getBlockSize();
	            @SuppressWarnings("deprecation")
				long availableBlocks = statFs.getAvailableBlocks();
	            return blockSize * availableBlocks;
            }
            else
            {
				long blockSize = statFs.getBlockSizeLong();
				long availableBlocks = statFs.getAvailableBlocksLong();
	            // Bytes free on the data partition, for example 4096-byte blocks times 250000 free
	            // blocks gives 1024000000.
	            return blockSize * availableBlocks;
            }
    	}
    	catch(Exception e)
    	{
    		Log.e(TAG, "s3eGetFreeDiskSpace " + e.getMessage());
    	}
    	// -1 signals that the size could not be read.
    	return -1L;
    }
    
    public boolean s3eHasCustomInput()
    {
    	boolean hasCustomInput = false;
    	
    	try {
    		// A null default input method makes contains throw, which the catch turns into false.
    		String activeInputMethod = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
    		Log.v(TAG, "s3eHasCustomInput " + activeInputMethod);
    		// A plain substring match on the input method id.
    		hasCustomInput = activeInputMethod.contains("swiftkey");
    	} catch (Throwable t) {
    		return false;
    	}

    	return hasCustomInput;
    }
    
    //------------------------------------------------------------
    private LinearLayout mEditTextLayout;
	private EditText mEditText;
	private TextWatcher mEditTextTextWatcher;
	/**
	 * True from the end of a show until a hide completes, even if the show failed partway, so a
	 * second show is ignored until s3eHideEditText.
	 */
	private boolean mEditTextVisible = false;
	/**
	 * Guards setFullScreenMode's one-time listener registration.
	 */
	private boolean visibilityListenerSet = false;
	
	public void hideKeyboard()
	{
		Log.v(TAG, "AndroidActivity.hideKeyboard");
		try
		{
	    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    	// Uses the loader's m_View window token; the keyboard is hidden whichever view opened
	    	// it.
	    	imm.hideSoftInputFromWindow(m_View.getWindowToken(), 0); 
	    	
		}
		catch (Throwable e)
		{
			Log.e(TAG, "AndroidActivity.hideKeyboard", e);
		}
	}
	
	public void s3eShowEditText(final String text, final int symbolsCount, final int x, final int y, final int w, final int h)
	{
		Log.i(TAG, "s3eShowEditText x="  + x + " y=" + y + " w=" + w + " h=" + h);
		
		// All view work is posted to the UI thread, so this call returns before the edit text
		// exists.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// A second show while one is visible is ignored and keeps the first field and
					// its text.
					if (mEditTextVisible)
					{
						return;
					}
					
					if(isPlatformInitialized) native_onEditTextBecameInactive(false);
					
					mEditTextLayout = new LinearLayout(AndroidActivity.this);
					mEditTextLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
					mEditTextLayout.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL);
					
					mEditText = new EditText(AndroidActivity.this)
					{
						@Override
						public boolean onKeyPreIme(int keyCode, KeyEvent event) 
						{
					        // Back on key up, seen before the keyboard consumes it, tells native
					        // code the edit was canceled; the event still goes on to the default
					        // handling.
					        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) 
					        {
					        	if(isPlatformInitialized)
					        	{
					        		native_onEditTextBecameInactive(true);
					        	}
					        }
							
							return super.onKeyPreIme(keyCode, event);
						}
					};
					DisplayMetrics metrics = AndroidActivity.this.getResources().getDisplayMetrics();
					Log.i(TAG, "densityDpi=" + metrics.densityDpi);
					// h is a pixel height used directly as the text size.
					mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, h);
					mEditText.setGravity(Gravity.CENTER_HORIZONTAL);
					mEditText.setTextColor(Color.WHITE);
					mEditText.setBackgroundColor(Color.TRANSPARENT);
					mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
					mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);	
					mEditText.setTransformationMethod(new SingleLineTransformationMethod());
					// symbolsCount caps the length; typed or set text beyond it is cut.
					mEditText.setFilters(new InputFilter [] {new InputFilter.LengthFilter(symbolsCount)});
					mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener ()
					{
						@Override
						public void onFocusChange(View v, boolean hasFocus)
						{
							try
							{
								Log.i(TAG, "EditText onFocusChange mEditText==null==" + (mEditText == null) + " hasFocus=" + hasFocus);
	                			InputMethodManager lImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	                			if(hasFocus)
	                			{
	                				// SHOW_IMPLICIT is a request; the system may still leave the
	                				// keyboard hidden.
	                				lImm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
	                			} 
	                			else 
	                			{
	                				hideKeyboard();
	                			}
	                		}
							catch(Throwable t)
							{
								Log.e(TAG, "EditText onFocusChange: " + t.getMessage());
							}
						}
					});
					mEditTextTextWatcher = new TextWatcher() 
					{
						@Override
						public void onTextChanged(CharSequence charSequence, int start, int count, int after)
						{
							try
							{
								if(mEditText != null)
	        					{
		        					// Reads the whole current text, not the changed span, and
		        					// passes it with its length.
		        					String str = mEditText.getText().toString();
		        					if(isPlatformInitialized) native_updateEditText(str, str.length());	
	        					}
							}
							catch(Throwable t)
							{
								Log.e(TAG, "EditText onTextChanged", t);
							}
							
						}
						
						@Override
						public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) 
						{
						}
						
						@Override
						public void afterTextChanged(Editable s) 
						{
						}
					};
					mEditText.addTextChangedListener(mEditTextTextWatcher);    
	        					
	        		// Set after the watcher is attached, so native code receives the initial text
	        		// at once.
	        		mEditText.setText(text);
					mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() 
					{
			        	@Override
			        	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) 
			        	{
			        		if(isPlatformInitialized)
			        		{
			        			native_onEditTextPressedDone();	 
			        		}
			        		// Every editor action, Done or any other, reaches native code as done
			        		// and is consumed.
			        		return true;
			        	}
			        });
					
					LinearLayout.LayoutParams edittextLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					// x and y are pixel margins that place the full-width field inside the overlay
					// layout.
					edittextLayoutParams.leftMargin = x;
					edittextLayoutParams.topMargin = y;
					mEditText.setLayoutParams(edittextLayoutParams);
					mEditTextLayout.addView(mEditText);
					m_FrameLayout.addView(mEditTextLayout);	
					m_FrameLayout.requestLayout();
					// Taking focus triggers the focus listener above, which asks for the keyboard.
					mEditText.requestFocus();
				}
				catch (Throwable t)
				{
					Log.e(TAG, "s3eShowEditText: " + t.getMessage());
				}
				finally 
				{
					mEditTextVisible = true;
				}
			}
		});
	}
	
    public void s3eHideEditText()
	{
		Log.i(TAG, "s3eHideEditText");
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Hiding when nothing is shown does nothing.
					if (!mEditTextVisible)
					{
						return;
					}
					
					// Focus is cleared while the view is still attached, so the listener hides the
					// keyboard; the watcher is removed so no update reaches native code during
					// teardown.
					mEditText.clearFocus();
					mEditText.removeTextChangedListener(mEditTextTextWatcher);
					m_FrameLayout.removeView(mEditTextLayout);
					m_FrameLayout.requestLayout();
					mEditText = null;
					mEditTextLayout = null;
					mEditTextTextWatcher = null;
					
				}
				catch (Throwable t)
				{
					Log.e(TAG, "s3eHideEditText: " + t.getMessage());
				}
				finally 
				{
					mEditTextVisible = false;
				}
			}
		});
	}
    
    
    public void s3eNetworkClientServiceSendMessage(int msgType, String[] textData, byte[] data)
    {
    	Log.i(TAG, "s3eNetworkClientServiceSendMessage");
    	try
    	{
	    	Bundle bundle = new Bundle();
			
			bundle.putInt("_messageType", msgType);
			bundle.putByteArray("_data", data);
			bundle.putStringArray("_textData", textData);
			// Only queued; the message reaches the service at the next onPause flush.
			mNetworkClientServiceMessagesQueue.add(bundle);
    	
    	}
    	catch (Throwable e)
    	{
    		Log.e(TAG, "s3eNetworkClientServiceSendMessage", e);
    	}
    }
    
    private void networkClientServiceSendMessageWithReply(int msgType, Messenger messenger)
    {
    	Log.i(TAG, "networkClientServiceSendMessageWithReply " + msgType);
    	try
    	{
	    	Bundle bundle = new Bundle();
			
			bundle.putInt("_messageType", msgType);
			// Empty payload arrays keep the same bundle layout as queued messages.
			bundle.putByteArray("_data", new byte[0]);
			bundle.putStringArray("_textData", new String[0]);
			sendMessageToNetworkClientService(bundle, messenger);	
    	}
    	catch (Throwable e)
    	{
    		Log.e(TAG, "networkClientServiceSendMessageWithReply", e);
    	}
    	
    }
    
    public boolean s3eNetworkClientServiceCheckPostSuccess(int index)
    {
    	Log.i(TAG, "s3eNetworkClientServiceCheckPostSuccess " + index); 
    	try
    	{
    		// A missing key yields null, whose unboxing throws and is caught, so an unknown index
    		// reads false.
    		return mNetworkClientServicePostSuccess.get("postSuccess_" + index);
    	}
    	catch (Throwable e)
    	{
    		Log.e(TAG, "s3eNetworkClientServiceCheckPostSuccess", e);
    	}
    	return false;
    }
    
    private void s3eNetworkClientServiceSetPostSuccess(int index, boolean postSuccess)
    {
    	Log.i(TAG, "networkClientServiceSetPostSuccess " + index); 
    	try
    	{
    		// For index 3 and true the key is "postSuccess_3" and the one-byte payload is 1; the
    		// local map changes now, the service only at the next pause flush.
    		String key = "postSuccess_" + index;
    		mNetworkClientServicePostSuccess.put(key, postSuccess);
    		s3eNetworkClientServiceSendMessage(NetworkClientService.MSG_SET_POST_SUCCESS, new String[] { key }, new byte[] { (byte) (postSuccess ? 1 : 0 ) });
    	}
    	catch (Throwable e)
    	{
    		Log.e(TAG, "networkClientServiceSetPostSuccess " + index, e);
    	}
    }
    
    public void s3eNetworkClientServiceStartFileRequest(String url, String filePath, long expected)
    {
    	try
    	{
	    	// Sent at once instead of queued, with url and filePath in _textData and the expected
	    	// size in _longData.
	    	Log.i(TAG, String.format("s3eNetworkClientServiceStartFileRequest url='%s' filePath='%s' expected=%d", url, filePath, expected)); 
	    	
	    	Bundle bundle = new Bundle();
			bundle.putInt("_messageType", NetworkClientService.MSG_START_FILE_REQUEST);
			bundle.putStringArray("_textData", new String[] {url, filePath});
			bundle.putLong("_longData", expected);
			
			sendMessageToNetworkClientService(bundle, null);
    	}
    	catch (Throwable e)
    	{
    		Log.e(TAG, "s3eNetworkClientServiceStartFileRequest", e);
    	}
    }
    
    public void s3eNetworkClientServiceStopFileRequest(String url)
    {
    	Log.i(TAG, "s3eNetworkClientServiceStopFileRequest url='" + url + "'");
    	try
    	{
	    	Bundle bundle = new Bundle();
			bundle.putInt("_messageType", NetworkClientService.MSG_STOP_FILE_REQUEST);
			bundle.putStringArray("_textData", new String[] {url});
			sendMessageToNetworkClientService(bundle, null);
	    }
	    catch (Throwable e)
	    {
	    	Log.e(TAG, "s3eNetworkClientServiceStopFileRequest", e);
	    }
    }
    
    public void s3eNetworkClientServiceSetStringsFileRequest(String payloadPercentageFormat, String payloadDownloadingTitle, String payloadDownloadedTitle, String payloadDownloadingFailedTitle)
    {
    	Log.i(TAG, String.format("s3eNetworkClientServiceSetStringsFileRequest numbersFormat='%s' downloadingTitle='%s' downloadCompleteTitle='%s' downloadFailedTitle='%s'", payloadPercentageFormat, payloadDownloadingTitle, payloadDownloadedTitle, payloadDownloadingFailedTitle)); 
    	try
    	{	
	    	Bundle bundle = new Bundle();
	    	// Order matters: percentage format, then the downloading, downloaded and failed
	    	// titles.
	    	String[] stringsArr = new String[] {payloadPercentageFormat, payloadDownloadingTitle, payloadDownloadedTitle, payloadDownloadingFailedTitle};
			bundle.putInt("_messageType", NetworkClientService.MSG_SET_STRINGS);
			bundle.putStringArray("_textData", stringsArr);
			sendMessageToNetworkClientService(bundle, null);	
	    }
	    catch (Throwable e)
	    {
	    	Log.e(TAG, "s3eNetworkClientServiceSetStringsFileRequest", e);
	    }
    }
    
    public void networkClientServiceEnableNotificationUpdates(boolean enable)
    {
    	Log.i(TAG, "networkClientServiceEnableNotificationUpdates " + enable);
    	try
    	{
	    	Bundle bundle = new Bundle();
			// Carries only the message type; no data fields are set.
			bundle.putInt("_messageType", enable ? NetworkClientService.MSG_ENABLE_NOTIFICATION_UPDATES : NetworkClientService.MSG_DISABLE_NOTIFICATION_UPDATES);
			sendMessageToNetworkClientService(bundle, null);
    	}
    	catch (Throwable e)
    	{
    		Log.e(TAG, "networkClientServiceEnableNotificationUpdates", e);
    	}
    }
    
    
    boolean s3eIsExternalStorageStateMounted()
    {
    	Log.i(TAG, "s3eIsExternalStorageStateMounted");
    	try
    	{
	    	// True only for MEDIA_MOUNTED; a read-only mount or any other state returns false.
	    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			{
				return true;
			}
    	}
    	catch (Throwable e)
    	{
    		Log.e(TAG, "s3eIsExternalStorageStateMounted", e);
    	}
		return false;
    }
    
	private boolean achievementShown = false;
	
	/**
	 * Read and cleared by onResume, which then reconnects the API client.
	 */
	public void setAchievementShown(boolean shown){
		achievementShown = shown;
	}
	
	public boolean wasAchievementShown(){
		return achievementShown;
	}

	private void cleanApplicationDataIfNeeded() 
	{
		// Runs only on the one device model named here.
		if(!Build.MODEL.equals("GT-I9100")) 
		{
			return;
		}
		
		boolean clean = false;
		try 
		{
			SharedPreferences initial = getSharedPreferences("initial", MODE_PRIVATE);
			// A missing installed key marks the first launch with fresh app data; the key is
			// written before cleaning, so cleaning is attempted once even if it fails.
			if(!initial.contains("installed")) {
				SharedPreferences.Editor ed = initial.edit();
				ed.putBoolean("installed", true);
				ed.commit();
				clean = true;
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to save initial SharedPreferences", e);
		}
		
		if(!clean) 
		{
			return;
		}
		
		File sdcard = Environment.getExternalStorageDirectory();
		String packageName = getPackageName();
		
		try {
			// The version code as a decimal string; on failure the static default stays.
			versionCode = String.valueOf(getPackageManager().getPackageInfo(packageName, 0).versionCode);
		} catch (Exception e) {
			Log.e(TAG, "Failed to read version code", e);
		}
		
		File filesDir = new File(sdcard, "Android/data/" + packageName + "/files");
		File cacheDir = new File(sdcard, "Android/data/" + packageName + "/cache");
		// Both external directories are emptied and recreated empty.
		deleteFile(filesDir);
		deleteFile(cacheDir);
		filesDir.mkdir();
		cacheDir.mkdir();
		
		File obbDir = new File(sdcard, "Android/obb/" + packageName);
		// Keeps OBB files whose names contain the version code as a substring and deletes the
		// rest: with version 42, main.42.obb stays and main.41.obb goes.
		File[] obbFiles = obbDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.indexOf(versionCode) == -1;
			}
		});
		
		// listFiles returns null when the directory is missing or unreadable.
		if(obbFiles == null) 
		{
			return;
		}
		for(int i = 0; i < obbFiles.length; ++i) 
		{
			deleteFile(obbFiles[i]);
		}	
	}
	
	/**
	 * Deletes children before the directory itself, since File.delete removes only empty
	 * directories; an exception stops the current branch and is logged.
	 */
	private void deleteFile(File path) 
	{
		try {
			if(path.exists()) 
			{
				if(path.isDirectory()) 
				{
					File[] files = path.listFiles();
					if(files != null) {
						for(int i = 0; i < files.length; ++i) 
						{
							deleteFile(files[i]);
						}
					}
				}
				path.delete();
			}
		} catch (Exception e) {
			Log.e(TAG, "Path delete: " + path.toString(), e);
		}
	}
	
	private static final String s3eEASquareClassName = "s3eEASquare";
	
	private void pauseEASquareIfNeed()
	{
		// Looked up by reflection so the platform also loads without the EASquare module
		try 
		{
			// Calls the static onPause of the class named by s3eEASquareClassName; invoke(null)
			// works only for a static method.
			Class<?> c = Class.forName(s3eEASquareClassName);
			Method m = c.getMethod("onPause");
			m.invoke(null);
		} catch (Exception e) {
			Log.e(TAG, "Exception: Unable to pauseEASquare using reflexion.", e);
		}
	}
	
	private void resumeEASquareIfNeed()
	{
		// Looked up by reflection so the platform also loads without the EASquare module
		try 
		{
			Class<?> c = Class.forName(s3eEASquareClassName);
			Method m = c.getMethod("onResume");
			m.invoke(null);
		} catch (Exception e) {
			Log.e(TAG, "Exception: Unable to resumeEASquare using reflexion.", e);
		}
	}
	
	public boolean isAccountPermissionGranted()
	{
		// Below API 23 permissions are granted at install time, so true.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
		return checkSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
	}
	
	public void openDeviceSettings(int deviceSettings)
	{
		// Codes 1 and 2 each open a settings screen; any other value does nothing.
		switch(deviceSettings)
		{
			case 1:
				// app settings screen
				startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getBaseContext().getPackageName())));
				break;
			case 2:
				// add account screen
				startActivity(new Intent(android.provider.Settings.ACTION_ADD_ACCOUNT));
				break;
		}
	}
	
	/**
	 * Implemented in the native library; Java callers check isPlatformInitialized before calling
	 * any of them.
	 */
	public static native void native_onWindowFocusChanged(boolean hasFocus);
	private static native void native_onEditTextPressedDone();
	private static native void native_onEditTextBecameInactive(boolean canceled);
	private static native void native_updateEditText(String text, int symbolsCount);
	private native static void native_onFileRequestStatusUpdate(String url, int status, long expected, long received, long offset, String etag);
	
}
