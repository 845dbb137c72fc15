// Stand-in for Google Play services' Achievements API (the service can't be had here): unlocks and
// sets steps of the achievements GamesService keeps for the signed-in account, answering with the
// service's status codes.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesService;
import com.google.android.gms.games.GamesStatusCodes;

public final class Achievements
{
    public interface UpdateAchievementResult extends Result
    {
        String getAchievementId();
    }

    public PendingResult unlockImmediate(GoogleApiClient client, String id)
    {
        return update(client, id, 0);
    }

    public PendingResult setStepsImmediate(GoogleApiClient client, String id, int numSteps)
    {
        if (numSteps <= 0)
        {
            throw new IllegalArgumentException("numSteps must be greater than 0");
        }
        return update(client, id, numSteps);
    }

    public Intent getAchievementsIntent(GoogleApiClient client)
    {
        client.requireAccount(Games.API);
        return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
    }

    /** steps 0 unlocks. Steps never go down, nor past the total. */
    private PendingResult update(GoogleApiClient client, final String id, int steps)
    {
        // Progress lives in GamesService's static maps, per account, and changes during this call,
        // before any callback runs; the real service records it in its own process instead.
        String key = client.requireAccount(Games.API) + "/" + id;
        Integer total = GamesService.achievements.get(id);
        int code = GamesStatusCodes.STATUS_OK;
        if (total == null)
        {
            code = GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN;
        }
        else if (steps == 0)
        {
            if (total > 0)
            {
                code = GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCK_FAILURE;
            }
            else
            {
                GamesService.progress.put(key, 1);
            }
        }
        else if (total == 0)
        {
            code = GamesStatusCodes.STATUS_ACHIEVEMENT_NOT_INCREMENTAL;
        }
        else
        {
            Integer reached = GamesService.progress.get(key);
            int now = Math.min(total, Math.max(steps, reached == null ? 0 : reached));
            GamesService.progress.put(key, now);
            if (now == total)
            {
                code = GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED;
            }
        }
        final Status status = new Status(code);
        return new PendingResult(new UpdateAchievementResult()
        {
            @Override
            public Status getStatus()
            {
                return status;
            }

            @Override
            public String getAchievementId()
            {
                return id;
            }
        });
    }
}
