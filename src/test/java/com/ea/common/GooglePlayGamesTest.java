/*
 * Tests GooglePlayGames against a fake GamesService whose static maps the tests fill and read,
 * while a shadow of GooglePlayGames turns each native_* report into a string in calls. setUp
 * resets the fake, launches the app, takes the current AndroidActivity and removes any profile
 * picture folder. tearDown deletes the outermost folder the test created. Sign-in runs through the
 * GameHelper flow: with no Google account, initialising opens the add-account screen, and that
 * screen's result decides the reported status.
 */
package com.ea.common;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.ea.android.Main;
import com.ea.android.Start;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.GamesService;
import com.google.android.gms.games.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GooglePlayGamesTest.ShadowGooglePlayGames.class)
public class GooglePlayGamesTest
{
	static final String ME = "me@gmail.com";
	/**
	 * Static so the shadow's static methods reach it; setUp and signIn clear it.
	 */
	static final List<String> calls = new ArrayList<String>();

	/** Stands in for the native game: records what GooglePlayGames reports. */
	@Implements(GooglePlayGames.class)
	public static class ShadowGooglePlayGames
	{
		@Implementation
		protected static void native_onInitialization(int status, String errmsg)
		{
			calls.add("init " + status + " " + errmsg);
		}

		@Implementation
		protected static void native_onAchievementUpdated(String id, boolean success)
		{
			calls.add(id + " " + success);
		}

		@Implementation
		protected static void native_onConnectedPlayers(Object[] players, boolean isFinal)
		{
			String s = "players";
			// A null array is reported as one " null". Each player is written as id:icon, where
			// icon is null, the file's name if the file exists, or "missing".
			for (Object o : players == null ? new Object[] { null } : players)
			{
				String icon = o == null ? null : ((GooglePlayGamesPlayer) o).iconImageUri;
				s += o == null ? " null" : " " + ((GooglePlayGamesPlayer) o).playerId + ":" + (icon == null ? null : new File(icon).isFile() ? new File(icon).getName() : "missing");
			}
			calls.add(s + " " + isFinal);
		}

		@Implementation
		protected static void native_onPlayerInfo(Object player)
		{
			GooglePlayGamesPlayer p = (GooglePlayGamesPlayer) player;
			calls.add(p.playerId + " " + p.displayName + " " + p.hiResImageUri + " " + p.iconImageUri + " " + p.lastPlayedWithTimestamp);
		}
	}

	ActivityController<Main> main;
	AndroidActivity activity;
	ShadowActivity shadow;
	GooglePlayGames gpg = new GooglePlayGames();
	File avatars;
	/** The outermost folder of the avatars path that the test creates. */
	File created;

	@Before
	public void setUp()
	{
		GamesService.reset();
		main = Start.launch();
		activity = AndroidActivity.current();
		shadow = shadowOf(activity);
		calls.clear();
		// The folder where avatars are expected to be written.
		avatars = new File(Environment.getDataDirectory(), "data/" + activity.getPackageName() + "/files/profilepics");
		delete(avatars);
		created = avatars;
		// Walks up to the highest folder that is missing. For example, if the package folder
		// exists but files does not, created is files, and tearDown removes only that.
		while (!created.getParentFile().exists())
		{
			created = created.getParentFile();
		}
	}

	@After
	public void tearDown()
	{
		delete(created);
	}

	static void delete(File file)
	{
		// listFiles gives null for a plain file or a missing path, which ends the recursion.
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
		{
			delete(children[i]);
		}
		file.delete();
	}

	void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	void addAccount()
	{
		shadowOf(AccountManager.get(activity)).addAccount(new Account(ME, "com.google"));
	}

	void signIn()
	{
		addAccount();
		// The 7 passed here reappears in avatar file names such as 77_7.jpg.
		gpg.s3eGPGInitialize(7);
		idle();
		calls.clear();
	}

	@Test
	public void signInReportsStatusAndSignsOut()
	{
		// No Google account: the screen to add one opens; the user adds one.
		assertEquals(0, gpg.s3eGPGInitialize(7));
		idle();
		Intent addAccount = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_ADD_ACCOUNT, addAccount.getAction());
		addAccount();
		// RESULT_OK makes GameHelper connect again, this time with the account present.
		shadow.receiveResult(addAccount, Activity.RESULT_OK, null);
		idle();
		assertTrue(gpg.s3eGPGIsSignedIn());
		gpg.s3eGPGInitialize(7);
		assertEquals(asList("init 0 null", "init 1 null", "init 1 null"), calls);
		assertTrue(avatars.isDirectory());
		gpg.s3eGPGDeInitialize();
		assertFalse(gpg.s3eGPGIsSignedIn());

		// Without an account again, the user backs out of the screen.
		shadowOf(AccountManager.get(activity)).removeAllAccounts();
		calls.clear();
		gpg.s3eGPGInitialize(7);
		idle();
		// Cancelling ends the sign-in with "init 2", and the failure keeps SIGN_IN_REQUIRED and
		// RESULT_CANCELED, as set by GameHelper.onActivityResult.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(asList("init 0 null", "init 2 Unknown error"), calls);
		assertFalse(gpg.s3eGPGIsSignedIn());
		assertTrue(activity.hasSignInError());
		assertEquals(ConnectionResult.SIGN_IN_REQUIRED, activity.getSignInError().getServiceErrorCode());
		assertEquals(Activity.RESULT_CANCELED, activity.getSignInError().getActivityResultCode());
	}

	@Test
	public void achievementsReportUpdatesAndReconnectAfterTheirScreen()
	{
		GamesService.achievements.put("win", 0);
		GamesService.achievements.put("steps", 5);
		// Before sign-in, updates are lost and nothing is reported.
		gpg.s3eGPGUnlockAchievement("win");
		gpg.s3eGPGSetAchievementSteps("steps", 1);
		idle();
		assertEquals(Collections.emptyMap(), GamesService.progress);
		assertEquals(asList(), calls);

		signIn();
		// Unlocking "win" and setting steps 3 and 5 on "steps" succeed. Steps on "win", registered
		// with 0, fail, and the unknown "nope" fails too; the stored progress is 5.
		gpg.s3eGPGUnlockAchievement("win");
		gpg.s3eGPGSetAchievementSteps("steps", 3);
		gpg.s3eGPGSetAchievementSteps("steps", 5);
		gpg.s3eGPGSetAchievementSteps("win", 2);
		gpg.s3eGPGUnlockAchievement("nope");
		idle();
		assertEquals(asList("win true", "steps true", "steps true", "win false", "nope false"), calls);
		assertEquals(5, (int) GamesService.progress.get(ME + "/steps"));

		gpg.s3eGPGShowAchievementsUI();
		assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shadow.getNextStartedActivityForResult().intent.getAction());
		calls.clear();
		// Two pause and resume cycles after the screen give exactly one reconnection report.
		main.pause().resume();
		idle();
		main.pause().resume();
		idle();
		assertEquals(asList("init 1 null"), calls);
	}

	@Test
	public void leaderboardsRecordScoresAndShowTheirScreens()
	{
		GamesService.leaderboards.put("lb", new HashMap<String, Long>());
		addAccount();
		// Not signed in: the score is lost and the client reconnects.
		gpg.s3eGPGSubmitLeaderboardScore("lb", 50);
		idle();
		assertEquals(asList("init 1 null"), calls);
		gpg.s3eGPGSubmitLeaderboardScore("lb", 120);
		assertEquals(Collections.singletonMap(ME, 120L), GamesService.leaderboards.get("lb"));

		gpg.s3eGPGShowLeaderboardUI("lb");
		assertEquals("lb", shadow.getNextStartedActivityForResult().intent.getStringExtra("leaderboardId"));
		gpg.s3eGPGShowAllLeaderBoardsUI();
		assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", shadow.getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void playerInfoReportsTheSignedInPlayer()
	{
		// The Player arguments are id, name, icon, hi-res image and timestamp; the report prints
		// the hi-res image before the icon.
		GamesService.players.put("g0", new Player("g0", "Me", Uri.parse("content://img/icon"), Uri.parse("content://img/hi"), 5));
		GamesService.players.put("g9", new Player("g9", "Plain", null, null, -1));
		GamesService.accounts.put(ME, "g0");
		signIn();
		gpg.s3eGPGGetPlayerInfo();
		// The account's player is looked up on each call, so changing the mapping changes the next
		// report.
		GamesService.accounts.put(ME, "g9");
		gpg.s3eGPGGetPlayerInfo();
		assertEquals(asList("g0 Me content://img/hi content://img/icon 5", "g9 Plain null null -1"), calls);
	}

	@Test
	public void connectedPlayersAreReportedThenWithTheirAvatars()
	{
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4x4 PNG is served for each player's avatar URI.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		for (String id : asList("g1", "g2"))
		{
			Uri icon = Uri.parse("content://avatars/" + id);
			shadowOf(activity.getContentResolver()).registerInputStreamSupplier(icon, () -> new ByteArrayInputStream(png.toByteArray()));
			GamesService.players.put(id, new Player(id, id, icon, null, 1));
		}
		GamesService.players.put("g3", new Player("g3", "g3", null, null, -1));
		// "gone" has no player: its lookup finds no data and is skipped.
		GamesService.people.put(ME, asList("g1", "g2", "gone", "g3"));
		signIn();
		gpg.s3eGPGGetConnectedPlayers();
		idle();
		gpg.s3eGPGAddPlayerIdToGamePlayerIdMapping("g1", "77");
		gpg.s3eGPGAddPlayerIdToGamePlayerIdMapping("g2", "78");
		gpg.s3eGPGRequestAvatars();
		// The first report has no avatars and is not final. After game ids are mapped, the second
		// names files <gameId>_7.jpg and is final; g3, which has no icon, stays null.
		assertEquals(asList("players g1:null g2:null g3:null false", "players g1:77_7.jpg g2:78_7.jpg g3:null true"), calls);

		// A later lookup reports only the people visible now.
		calls.clear();
		// The report follows the order of the current people list.
		GamesService.people.put(ME, asList("g3", "g1"));
		gpg.s3eGPGGetConnectedPlayers();
		idle();
		assertEquals(asList("players g3:null g1:null false"), calls);

		// Signing out while the people are paged fails the lookup.
		calls.clear();
		gpg.s3eGPGGetConnectedPlayers();
		// Signing out before the looper runs makes the paging fail, which is reported as a null
		// array that is not final.
		gpg.s3eGPGDeInitialize();
		idle();
		assertEquals(asList("players null false"), calls);
	}

	@Test
	public void activityDelegatesToTheHelper()
	{
		activity.showAlert("Hello");
		assertEquals("Hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		activity.showAlert("Title", "Body");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Title Body", dialog.getTitle() + " " + dialog.getMessage());

		GamesService.invitationId = "inv1";
		signIn();
		// The invitation comes from the connection hint that GameHelper.onConnected reads.
		assertEquals("inv1", activity.getInvitationId());
		// Reconnecting reports "init 1" again and stays signed in.
		activity.reconnectClient();
		idle();
		assertEquals(asList("init 1 null"), calls);
		assertTrue(activity.isSignedIn());

		gpg.s3eSetRunOnBackground(true);
		assertTrue(activity.mRunOnBackground);
	}
}
