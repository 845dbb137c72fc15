// Stand-in for the Google Play games and people service behind Google Play services (the service
// can't be had here): what it keeps for this game, filled by a test as the service would be.
package com.google.android.gms.games;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GamesService
{
    /** Players by player id; a visible person's id is their player id. */
    public static final Map<String, Player> players = new HashMap<String, Player>();
    /** Google account name -> player id of that account. */
    public static final Map<String, String> accounts = new HashMap<String, String>();
    /** Google account name -> ids of the people that account sees. */
    public static final Map<String, List<String>> people = new HashMap<String, List<String>>();
    /** Achievement id -> its total steps (0 for one that is only unlocked). */
    public static final Map<String, Integer> achievements = new HashMap<String, Integer>();
    /** "account name/achievement id" -> steps reached (1 once an achievement of no steps is unlocked). */
    public static final Map<String, Integer> progress = new HashMap<String, Integer>();
    /** Leaderboard id -> best score by account name. */
    public static final Map<String, Map<String, Long>> leaderboards = new HashMap<String, Map<String, Long>>();
    /** Invitation the player accepted from a notification, handed to the next games connection. */
    public static String invitationId;

    public static void reset()
    {
        players.clear();
        accounts.clear();
        people.clear();
        achievements.clear();
        progress.clear();
        leaderboards.clear();
        invitationId = null;
    }
}
