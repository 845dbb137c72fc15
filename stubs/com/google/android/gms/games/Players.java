// Stand-in for Google Play services' Players API (the service can't be had here): answers from the
// players GamesService keeps; an unknown player id answers STATUS_NETWORK_ERROR_NO_DATA.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Collections;

public final class Players
{
    public interface LoadPlayersResult extends Result
    {
        PlayerBuffer getPlayers();

        void release();
    }

    /** The signed-in account's player, null when it has none. */
    public Player getCurrentPlayer(GoogleApiClient client)
    {
        return GamesService.players.get(GamesService.accounts.get(client.requireAccount(Games.API)));
    }

    public PendingResult loadPlayer(GoogleApiClient client, String playerId)
    {
        client.requireAccount(Games.API);
        Player player = GamesService.players.get(playerId);
        final Status status = new Status(player == null ? GamesStatusCodes.STATUS_NETWORK_ERROR_NO_DATA : GamesStatusCodes.STATUS_OK);
        final PlayerBuffer buffer = new PlayerBuffer(player == null ? Collections.<Player>emptyList() : Collections.singletonList(player));
        return new PendingResult(new LoadPlayersResult()
        {
            @Override
            public Status getStatus()
            {
                return status;
            }

            @Override
            public PlayerBuffer getPlayers()
            {
                return buffer;
            }

            @Override
            public void release()
            {
                buffer.release();
            }
        });
    }
}
