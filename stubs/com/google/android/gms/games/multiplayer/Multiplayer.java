// Stand-in for Google Play services' Multiplayer (the service can't be had here): the connection
// hint's key of an invitation (the stand-in hands its id).
package com.google.android.gms.games.multiplayer;

public final class Multiplayer
{
    public static final String EXTRA_INVITATION = "invitation";
}
