// Stand-in for Google Play services' Leaderboards API (the service can't be had here): keeps the
// signed-in account's best score on each leaderboard GamesService knows.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesService;

import java.util.Map;

public final class Leaderboards
{
    private static final String TAG = "Leaderboards";

    /** Sent without an answer; the service drops a score for a leaderboard it does not know. */
    public void submitScore(GoogleApiClient client, String leaderboardId, long score)
    {
        String account = client.requireAccount(Games.API);
        Map<String, Long> scores = GamesService.leaderboards.get(leaderboardId);
        if (scores == null)
        {
            Log.e(TAG, "unknown leaderboard " + leaderboardId);
            return;
        }
        Long best = scores.get(account);
        if (best == null || score > best)
        {
            scores.put(account, score);
        }
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId)
    {
        client.requireAccount(Games.API);
        return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboardId", leaderboardId);
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client)
    {
        client.requireAccount(Games.API);
        return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
    }
}
