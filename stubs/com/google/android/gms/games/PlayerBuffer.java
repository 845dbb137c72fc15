// Stand-in for Google Play services' PlayerBuffer (the service can't be had here).
package com.google.android.gms.games;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public final class PlayerBuffer extends DataBuffer<Player>
{
    public PlayerBuffer(List<Player> players)
    {
        super(players);
    }
}
