// Stand-in for Google Play services' GamesStatusCodes (the service can't be had here): the codes
// the stand-in answers with, at the service's values.
package com.google.android.gms.games;

public final class GamesStatusCodes
{
    public static final int STATUS_OK = 0;
    /** No data could be had, e.g. for an id the service does not know. */
    public static final int STATUS_NETWORK_ERROR_NO_DATA = 4;
    /** An incremental achievement cannot be unlocked directly. */
    public static final int STATUS_ACHIEVEMENT_UNLOCK_FAILURE = 3000;
    public static final int STATUS_ACHIEVEMENT_UNKNOWN = 3001;
    public static final int STATUS_ACHIEVEMENT_NOT_INCREMENTAL = 3002;
    /** Steps were set and the incremental achievement is unlocked. */
    public static final int STATUS_ACHIEVEMENT_UNLOCKED = 3003;
}
