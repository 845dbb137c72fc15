/*
 * Bridges native game code to Google Play Games and Google+ through the current activity's API
 * client. The native-facing s3eGPG methods sign in, update achievements, submit scores, open the
 * Games screens and fetch player data, and results return through static native callbacks. A
 * connected-players lookup chains asynchronous calls: pages of visible people are collected, each
 * person id is loaded as a player, and each content-scheme avatar is saved as a temporary JPEG.
 * Once native code has mapped every Google player id to a game player id and each mapped avatar is
 * marked ready, the files are renamed per platform, icon URIs are set and the final list is sent.
 * The collected players, the id mapping and the ready-avatar set are instance state shared by
 * these steps.
 */
package com.ea.common;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.Players;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class GooglePlayGames {

	/**
	 * Only ordinals reach native code (INITIALIZING 0, SERVICE_CONNECTED 1 and so on), so
	 * reordering the constants changes the values native code receives.
	 */
	public enum InitializationStatus { INITIALIZING, SERVICE_CONNECTED, SERVICE_FAILED, SERVICE_YARRRR };
	
	private static final String TAG = "GooglePlayGames";
	
	/**
	 * Request codes passed with startActivityForResult to tell apart which Games screen returned.
	 */
	private static int REQUEST_ACHIEVEMENTS = 11111; 
	private static int REQUEST_LEADERBOARDS = 22222; 
	private static int REQUEST_ALL_LEADERBOARDS = 33333; 
	
	private ImageManager mImageManager = null;
	/**
	 * Google player ids whose avatar load has finished, added in onImageLoaded even when writing
	 * the file failed.
	 */
	private HashSet<String> mReadyAvatars = new HashSet<String>();
	/**
	 * Filled by native code through s3eGPGAddPlayerIdToGamePlayerIdMapping and emptied after the
	 * avatars are renamed.
	 */
	private HashMap<String, String> mGooglePlayerIdToGamePlayerId = new HashMap<String, String>();
	/**
	 * Players from the current lookup, emptied when a new lookup starts; their icon URIs are
	 * filled in once avatars are renamed.
	 */
	private ArrayList<GooglePlayGamesPlayer> mConnectedPlayers =  new ArrayList<GooglePlayGamesPlayer>();
	
	/**
	 * Used only as the file-name suffix of renamed avatars; s3eGPGInitialize replaces it.
	 */
	private int mPlatformId = 102;
	
	/**
	 * Runs the rename only when the mapping is non-empty and every mapped id has a ready avatar:
	 * mapping {a,b} with ready {a} waits, ready {a,b,c} proceeds. It is called after each image
	 * load and from s3eGPGRequestAvatars, so whichever comes last triggers it.
	 */
	private void updateReadyAvatars()
	{
		try
		{
			boolean allAvatarsReady = !mGooglePlayerIdToGamePlayerId.isEmpty() && mReadyAvatars.containsAll(mGooglePlayerIdToGamePlayerId.keySet());
			// TODO: don't wait until all the avatars are ready?
			if (allAvatarsReady)
			{
				updateReadyAvatarsHelper();
			}
			else
			{
				Log.i(TAG, "avatars are not ready (mGooglePlayerIdToGamePlayerId.size=" + mGooglePlayerIdToGamePlayerId.size());	
			}
		}
		catch (Throwable t)
		{
			Log.e(TAG, "updateReadyAvatars", t);	
		}
	}
	
	/**
	 * Moves each mapped avatar from its temporary name to one keyed by game player id and
	 * platform: Google id g1 mapped to 77 with platform 102 goes from g1_-1.jpg to 77_102.jpg.
	 * Afterwards all three shared collections are emptied, so a further call waits for fresh
	 * mappings.
	 */
	private void updateReadyAvatarsHelper()
	{
		final String functionStr = "updateReadyAvatars";
		Log.i(TAG, functionStr + " mGooglePlayerIdToGamePlayerId=" + mGooglePlayerIdToGamePlayerId + " mReadyAvatars=" + mReadyAvatars + " " + mPlatformId);
		if (mReadyAvatars.isEmpty())
		{
			Log.i(TAG, "avatars are already loaded in the native code?");	
		}
		else
		{

			HashMap<String, String> googlePlayerIdToAvatarUri = new HashMap<String, String>();
			for (String googlePlayerId : mReadyAvatars)
			{
				try
				{
					if (mGooglePlayerIdToGamePlayerId.containsKey(googlePlayerId))
					{
						String gamePlayerId = mGooglePlayerIdToGamePlayerId.get(googlePlayerId);

						String sourceImageFilePath = avatarOutFilePath(googlePlayerId, -1);
						String targetImageFilePath = avatarOutFilePath(gamePlayerId, mPlatformId);

						File sourceFile = new File(sourceImageFilePath);
						File targetFile = new File(targetImageFilePath);
						try {
							// Deleting first lets the rename replace an avatar saved by an earlier
							// lookup; a failed delete is only logged.
							if (targetFile.exists())
							{
								boolean removedOld = targetFile.delete();
								Log.i(TAG, functionStr + " removedOld=" + removedOld);
							}
						} catch (Throwable e) {
							Log.e(TAG, functionStr, e);
						}
						// Only a successful rename yields a URI; a missing temporary file, such as
						// after a failed write, leaves that player without one.
						boolean successfullyRenamed = sourceFile.renameTo(targetFile);
						Log.i(TAG, functionStr + " source=" + sourceImageFilePath + " dest=" + targetImageFilePath + " renamed=" + successfullyRenamed);
						if (successfullyRenamed)
						{
							googlePlayerIdToAvatarUri.put(googlePlayerId, targetImageFilePath);
						}
					}
					else
					{
						Log.e(TAG, functionStr + " googlePlayerId is not in mGooglePlayerIdToGamePlayerId");	
					}
				}
				catch (Throwable t)
				{
					Log.e(TAG, functionStr, t);	
				}
			}
			updateAvatarUris(googlePlayerIdToAvatarUri);
			
			googlePlayerIdToAvatarUri.clear();
			mGooglePlayerIdToGamePlayerId.clear();
			mReadyAvatars.clear();
			
			// The only call passing true; the end of a lookup passes false, so native code sees
			// the list first without avatars and then again with them.
			onConnectedPlayers(true);
		}
	}

	/**
	 * Looks up each collected player's Google id in the map; players with no entry get null,
	 * replacing any earlier URI.
	 */
	private void updateAvatarUris(HashMap<String, String> googlePlayerIdToAvatarUri)
	{
		for (int i = 0; i < mConnectedPlayers.size(); ++i)
		{
			String playerId = mConnectedPlayers.get(i).getPlayerId();
			String uri = googlePlayerIdToAvatarUri.get(playerId);
			mConnectedPlayers.get(i).setIconImageUri(uri);
		}
	}
	
    /**
     * Passes a snapshot array holding every player collected by the current lookup.
     */
    private void onConnectedPlayers(boolean isFinal)
    {
    	try
    	{
    		GooglePlayGamesPlayer[] players = mConnectedPlayers.toArray(new GooglePlayGamesPlayer[mConnectedPlayers.size()]);
    		Log.v(TAG, "processPlayers - Players found: " + players.length);
    		native_onConnectedPlayers(players, isFinal);
    	}
    	catch (Throwable e)
    	{
    		Log.e(TAG, "onConnectedPlayers", e);	
    	}
    }
    
	/**
	 * Builds "<data dir>/data/<package>/files/profilepics/" with a trailing slash, e.g.
	 * "/data/data/p/files/profilepics/" when the data directory is /data and the package is p.
	 */
	private final String avatarsOutDirPath()
	{
		return String.format("%s/files/profilepics/", String.format("%s/data/%s", Environment.getDataDirectory().getAbsolutePath(), AndroidActivity.current().getPackageName()));
	}
	
	/**
	 * For id g1 and platform -1 this gives ".../profilepics//g1_-1.jpg"; the directory's trailing
	 * slash and the format's slash make a double slash, which Linux paths accept.
	 */
	private final String avatarOutFilePath(String googlePlayerId, int platformId)
	{
		return String.format("%s/%s_%d.jpg", avatarsOutDirPath(), googlePlayerId, platformId);
	}
	 	
    /**
     * Reports an unlock or step update as successful for STATUS_OK or STATUS_ACHIEVEMENT_UNLOCKED
     * and as failed for any other status; results of other types are ignored.
     */
    class UpdateAchievementResultCallback implements ResultCallback {
		@Override
		public void onResult(Result result) {
			Log.v(TAG, "UpdateAchievementResultCallback called, status: " + result.getStatus().getStatusCode());
			if ( result instanceof Achievements.UpdateAchievementResult ) {
				Achievements.UpdateAchievementResult achResult = (Achievements.UpdateAchievementResult) result;
				if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK || result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED)
				{
					native_onAchievementUpdated(achResult.getAchievementId(), true);
				}
				else
				{
					native_onAchievementUpdated(achResult.getAchievementId(), false);
				}
			}
		}
    }

    /**
     * One instance serves every page request and every player load of a lookup, so its queue
     * persists across the chain: pages fill the queue, then ids are loaded one at a time until it
     * is empty.
     */
    class ConnectedPlayersResultCallback implements ResultCallback {
    	/**
    	 * Google+ person ids still to be loaded as players, taken from the front one per request.
    	 */
    	private ArrayList<String> players = new ArrayList<String>();
		
		@Override
		public void onResult(Result result) {
			try {
				int statusCode = result.getStatus().getStatusCode();
				Log.v(TAG, "ConnectedPlayersResultCallback called, status: " + statusCode);
				if ( statusCode == GamesStatusCodes.STATUS_OK ) {
					if (result instanceof People.LoadPeopleResult) {
						processPeopleResult(result);
    				} else if (result instanceof Players.LoadPlayersResult) {
    					processPlayersResult(result);
    				} else {
    					processError(result);
    				}
				} else if (statusCode == GamesStatusCodes.STATUS_NETWORK_ERROR_NO_DATA) {
					processPlayers();
				} else {
					processError(result);
				}
			} catch (Throwable e) {
				Log.e(TAG, "ConnectedPlayersResultCallback", e);
				processError(result);
			}
		}
		
		/**
		 * A null array tells native code the lookup failed; no further request is made, so the
		 * chain stops here.
		 */
		private void processError(Result result) {
			Log.e(TAG, "ConnectedPlayersResultCallback processError");
			try
			{
				native_onConnectedPlayers(null, false);
				Log.e(TAG, "ConnectedPlayersResultCallback processError result=" + result);
			} catch (Throwable e) {
				Log.e(TAG, "ConnectedPlayersResultCallback processError", e);
			}
		}
		
		private void processPlayersResult(Result result) {
			final String functionStr = "processPlayersResult";
			Log.i(TAG, functionStr);	
			Players.LoadPlayersResult loadResult = (Players.LoadPlayersResult) result;
			Player player;
			PlayerBuffer playerBuffer = loadResult.getPlayers();
			for (int i = 0; i < playerBuffer.getCount(); i++) {
				try {
					player = playerBuffer.get(i);
					// The icon URI stays null here and is set only after the avatar file is
					// renamed.
					String iconImageUri = null;
		    		if (player.hasIconImage())
		    		{
		    			// Only players with an icon start a download; the others never enter
		    			// mReadyAvatars.
		    			loadAvatarAsync(player.getIconImageUri(), player.getPlayerId());
		    		}
		    		Log.i(TAG, functionStr + " iconImageUri=" + iconImageUri);	
		    		GooglePlayGamesPlayer p = new GooglePlayGamesPlayer(player.getDisplayName(), null, iconImageUri, player.getPlayerId(), player.getLastPlayedWithTimestamp(), player.getRetrievedTimestamp());
					mConnectedPlayers.add(p);
				} catch (Throwable e) {
					Log.e(TAG, functionStr + ": failed to process a user" + i, e);
				}
			}
    		loadResult.release();
    		
    		// Continues the chain with the next queued id.
    		processPlayers();
		}
		
		private void processPeopleResult(Result result) {
			final String functionStr = "processPeopleResult";
			Log.i(TAG, functionStr);	
			People.LoadPeopleResult loadResult = (People.LoadPeopleResult) result;
			Person person;
			PersonBuffer personBuffer = loadResult.getPersonBuffer();
			Log.v(TAG, "People found: " + personBuffer.getCount());
			for (int i = 0; i < personBuffer.getCount(); i++) {
				try {
					person = personBuffer.get(i);
					players.add(person.getId());
				} catch (Throwable e) {
					Log.e(TAG, functionStr + ": failed to process a user " + i, e);
				}
			}

			loadResult.release();
			// A next-page token requests the following page with this same callback, so ids from
			// all pages accumulate before any player is loaded.
			if (loadResult.getNextPageToken() != null) {
				Log.i(TAG, "loadVisible");
				Plus.PeopleApi.loadVisible(AndroidActivity.current().getApiClient(), loadResult.getNextPageToken()).setResultCallback(this);
			} else {
				processPlayers();
			}
		}
		
		/**
		 * Loads one player per request; an empty queue, including a lookup that found no people,
		 * ends it with a non-final list.
		 */
		private void processPlayers() {
			final String functionStr = "processPlayers";
			Log.i(TAG, functionStr);
			if (!players.isEmpty()) {
				Log.i(TAG, functionStr + " - loadPlayer");
				Games.Players.loadPlayer(AndroidActivity.current().getApiClient(), players.remove(0)).setResultCallback(this);
			}
			else
			{
				onConnectedPlayers(false);
			}
		}

		private void loadAvatarAsync(final Uri uri, final String googlePlayerId) {
			try 
			{
				// Only content-scheme URIs are loaded; any other URI is skipped without marking
				// the avatar ready.
				boolean uriIsOk = (uri != null) && (uri.getScheme() != null) && (uri.getScheme().equals("content"));
				if (uriIsOk)
				{
					loadAvatarAsyncHelper(uri, googlePlayerId);
				}
	        } catch (Throwable t) {
	        	Log.e(TAG, "loadAvatarAsync", t);
	        }
		}
		// TODO: Do we need to handle the network failure?
		private void loadAvatarAsyncHelper(final Uri uri, final String googlePlayerId) {
			// Created on first use and reused for later downloads.
			if (mImageManager == null)	
			{
				mImageManager = ImageManager.create(AndroidActivity.current().getApplicationContext());
			}
			
			final String outFilePath = avatarOutFilePath(googlePlayerId, -1); // -1 marks the temporary file, renamed per platform later
			mImageManager.loadImage(new ImageManager.OnImageLoadedListener() {

		      @Override
		      public void onImageLoaded(Uri imageUri, Drawable drawable, boolean isRequestedDrawable) {
		    	  String functionStr = "onImageLoaded";
		    	  Log.i(TAG, functionStr);	
		    	  Bitmap bitmap = null;
		    	  FileOutputStream fos = null;
		    	  
		    	  try {
		    		  if (drawable instanceof BitmapDrawable) {
		    			  // A copy of its own, since the loader's bitmap may be handed out again and
		    			  // this one is recycled below.
		    			  bitmap = ((BitmapDrawable) drawable).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
		    		  }

		    		  // Saves as JPEG at quality 100; flushing and syncing follow only a
		    		  // successful compress, so the file is on disk before the id is marked ready.
		    		  if (bitmap != null) {
		    			  File fileToCreate = new File(outFilePath);
		    			  fos = new FileOutputStream(fileToCreate);
		    			  boolean compressedImage = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		    			  Log.i(TAG, "loadAvatarAsyncHelper compressedImage=" + compressedImage);
		    			  if (compressedImage)
		    			  {
		    				  fos.flush();
		    				  fos.getFD().sync();
		    			  }
		    		  } else {
		    			  Log.e(TAG, "loadAvatarAsyncHelper bitmap == null");	
		    		  }
		    	  } catch (Throwable t) {
		    		  Log.e(TAG, "loadAvatarAsyncHelper", t);	
		    	  } finally { 
		    		  // Recycles the copy and closes the stream whether or not the write
		    		  // succeeded.
		    		  try {
		    			  if (bitmap != null) {
			    			  bitmap.recycle();
			    		  }
		    			  if (fos != null) {
		    				  fos.close();
			    		  }
		    		  } catch (Throwable t) {
		    			  Log.e(TAG, "loadAvatarAsyncHelper", t);	
		    		  }
		    	  }
		    	  
		    	  // Marked ready even after a failed write, so one failed download does not hold
		    	  // back the rename of the others.
		    	  mReadyAvatars.add(googlePlayerId);
				  updateReadyAvatars();
		      }

		    }, uri);
		}
	}
	
	/**
	 * The native method may not be linked yet when this runs; UnsatisfiedLinkError is caught and
	 * logged, while other errors still propagate.
	 */
	public static void safe_native_onInitialization(int status, String errmsg)
	{
		try
		{
			native_onInitialization(status, errmsg);
		}
		catch (UnsatisfiedLinkError e)
		{
			Log.v(TAG, "No native handlers installed for native_onInitialization yet (this is expected as it is the main activity), Google Play reported: " + status + " " + errmsg);
		}
	}
	
    private static native void native_onInitialization(int status, String errmsg);

	/**
	 * Starts sign-in, ensures the avatar directory exists and reports status 1 if already signed
	 * in, else 0; the return value is always 0.
	 */
	public int s3eGPGInitialize(int platformId) {
		Log.v(TAG, "s3eGPGInitialize called");
		mPlatformId = platformId; // defaults to 102
		AndroidActivity.current().beginUserInitiatedSignIn();
		createAvatarsDirectoryIfNeeded();
		if (AndroidActivity.current().isSignedIn()) {
			safe_native_onInitialization(GooglePlayGames.InitializationStatus.SERVICE_CONNECTED.ordinal(), null);
		} else {
			safe_native_onInitialization(GooglePlayGames.InitializationStatus.INITIALIZING.ordinal(), null);
		}
		return 0;
	}

	private void createAvatarsDirectoryIfNeeded()
	{
		File avatarsDir = new File(avatarsOutDirPath());
		if (!avatarsDir.exists())
		{
			// mkdirs also creates missing parent directories; a failure is only logged.
			boolean createdDir = avatarsDir.mkdirs();
			Log.i(TAG, "createdDir=" + createdDir);
		}
	}

	public void s3eGPGDeInitialize(){
		Log.v(TAG, "s3eGPGDeInitialize called");
		AndroidActivity.current().signOut();
	}

	public void s3eGPGRegisterCallback(){
		Log.v(TAG, "ERROR: s3eGPGRegisterCallback Java side code called - not supposed to get here");
	}

	public void s3eGPGUnRegisterCallback(){
		Log.v(TAG, "ERROR: s3eGPGUnRegisterCallback Java side code called - not supposed to get here");
	}

	public void s3eSetRunOnBackground(boolean runOnBackground){
		Log.v(TAG, "s3eSetRunOnBackground called with " + runOnBackground);
		AndroidActivity.current().s3eSetRunOnBackground(runOnBackground);
	}

	// this call is asynchronous and will not necessarily 
	// report result if the app lifetime ends before it is complete:
	public void s3eGPGUnlockAchievement(String achievementId){
		Log.v(TAG, "s3eGPGUnlockAchievement called on " + achievementId);
		try 
		{

			// When not signed in, nothing is sent and native code gets no callback; any thrown
			// error triggers a reconnect of the API client, as in the other calls here.
			if( AndroidActivity.current().isSignedIn() ) {
				Games.Achievements.unlockImmediate(AndroidActivity.current().getApiClient(), achievementId)
				.setResultCallback(new UpdateAchievementResultCallback());
			}

        } catch (Throwable t) {
        	Log.e(TAG, "s3eGPGUnlockAchievement error", t);
        	AndroidActivity.current().getApiClient().reconnect();
        }
	}

	// this call is asynchronous and will not necessarily 
	// report result if the app lifetime ends before it is complete:
	public void s3eGPGSetAchievementSteps(String achievementId, int steps){
		Log.v(TAG, "s3eGPGSetAchievementSteps called on " + achievementId + " with " + steps);
		try 
		{

			if( AndroidActivity.current().isSignedIn() ) {
				Games.Achievements.setStepsImmediate(AndroidActivity.current().getApiClient(), achievementId, steps)
				.setResultCallback(new UpdateAchievementResultCallback());
			}

        } catch (Throwable t) {
        	Log.e(TAG, "s3eGPGSetAchievementSteps error", t);
        	AndroidActivity.current().getApiClient().reconnect();
        }
	}

	public void s3eGPGShowAchievementsUI(){
		Log.v(TAG, "s3eGPGShowAchievementsUI called");
		try 
		{

			if( AndroidActivity.current().isSignedIn() ) {
				AndroidActivity.current().startActivityForResult(Games.Achievements.getAchievementsIntent(AndroidActivity.current().getApiClient()), REQUEST_ACHIEVEMENTS);
				AndroidActivity.current().setAchievementShown(true);
			}

        } catch (Throwable t) {
        	Log.e(TAG, "s3eGPGShowAchievementsUI error", t);
        	AndroidActivity.current().getApiClient().reconnect();
        }
	}

	public void s3eGPGSubmitLeaderboardScore(String leaderboardId, int value){
		Log.v(TAG, "s3eGPGSubmitLeaderboardScore called");
		try 
		{

			// No sign-in check and no result callback, so native code learns nothing of the
			// outcome.
			Games.Leaderboards.submitScore(AndroidActivity.current().getApiClient(), leaderboardId, value);

        } catch (Throwable t) {
        	Log.e(TAG, "s3eGPGSubmitLeaderboardScore error", t);
        	AndroidActivity.current().getApiClient().reconnect();
        }
	}

	public void s3eGPGShowLeaderboardUI(String leaderboardId){
		Log.v(TAG, "s3eGPGShowLeaderboardUI called");
		try 
		{

			AndroidActivity.current().startActivityForResult(Games.Leaderboards.getLeaderboardIntent(AndroidActivity.current().getApiClient(), leaderboardId ), REQUEST_LEADERBOARDS);

        } catch (Throwable t) {
        	Log.e(TAG, "s3eGPGShowLeaderboardUI error", t);
        	AndroidActivity.current().getApiClient().reconnect();
        }
	}

	public boolean s3eGPGIsSignedIn(){
		Log.v(TAG, "IsConnected called");
		return AndroidActivity.current().isSignedIn();
	}

	public void s3eGPGShowAllLeaderBoardsUI(){
		Log.v(TAG, "s3eGPGShowAllLeaderBoardsUI called");
		try 
		{

			AndroidActivity.current().startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(AndroidActivity.current().getApiClient()), REQUEST_ALL_LEADERBOARDS);

        } catch (Throwable t) {
        	Log.e(TAG, "s3eGPGShowAllLeaderBoardsUI error", t);
        	AndroidActivity.current().getApiClient().reconnect();
        }
	}
 
	// requests the visible people and loads their player data, reported through native_onConnectedPlayers:
	public void s3eGPGGetConnectedPlayers(){
		Log.v(TAG, "s3eGPGGetConnectedPlayers called");
		try 
		{
			// A null token requests the first page. A new callback per call gives each lookup its
			// own queue. The players found by earlier lookups are dropped.
			mConnectedPlayers.clear();
			Plus.PeopleApi.loadVisible( AndroidActivity.current().getApiClient(), null ).setResultCallback(new ConnectedPlayersResultCallback());
        } catch (Throwable t) {
        	Log.e(TAG, "s3eGPGGetConnectedPlayers error", t);
        	AndroidActivity.current().getApiClient().reconnect();
        }
	}

	// retrieves current player information and returns it through the native_onPlayerInfo callback:
	public void s3eGPGGetPlayerInfo(){
		Log.v(TAG, "s3eGPGGetPlayerInfo called");
		try 
		{
			// Runs synchronously; an absent hi-res or icon image becomes a null URI.
			Player   player = Games.Players.getCurrentPlayer(AndroidActivity.current().getApiClient());
    		String hiResImageUri = player.hasHiResImage() ? player.getHiResImageUri().toString() : null;
    		String iconImageUri = player.hasIconImage() ? player.getIconImageUri().toString() : null;
			native_onPlayerInfo(new GooglePlayGamesPlayer(player.getDisplayName(), hiResImageUri, iconImageUri, player.getPlayerId(), player.getLastPlayedWithTimestamp(), player.getRetrievedTimestamp()));
        } catch (Throwable t) {
        	Log.e(TAG, "s3eGPGGetPlayerInfo error", t);
        	AndroidActivity.current().getApiClient().reconnect();
        }
	}
	
	public void s3eGPGAddPlayerIdToGamePlayerIdMapping(String googlePlayerId, String gamePlayerId)
	{
		Log.i(TAG, "s3eAddPlayerIdToGamePlayerIdMapping playerId=" + googlePlayerId + " gamePlayerId=" + gamePlayerId);	
		// A second mapping for the same Google id replaces the first.
		mGooglePlayerIdToGamePlayerId.put(googlePlayerId, gamePlayerId);
	}
	
	public void s3eGPGRequestAvatars()
	{
		// Lets native code trigger the rename after supplying mappings, in case every avatar
		// finished loading earlier.
		updateReadyAvatars();
	}

	// native callback for achievement update results: 
	private static native void native_onAchievementUpdated(String achievementId, boolean success);

	private static native void native_onConnectedPlayers(Object[] players, boolean isFinal);

	private static native void native_onPlayerInfo(Object player);
}
