// Stand-in for Google Play Games services (com.google.android.gms, the GoogleApiClient Games API),
// written from the calls in GooglePlayGamesService and AchievementsLoadCallback; not the real library.
package com.google.android.gms.games;

import android.app.Activity;

/**
 * Result codes the games screens (sign-in, achievements, leaderboards) return to the activity
 * that started them, besides RESULT_OK and RESULT_CANCELED.
 */
public final class GamesActivityResultCodes {
    /** The player signed out on the screen; the client has to connect again. */
    public static final int RESULT_RECONNECT_REQUIRED = Activity.RESULT_FIRST_USER;

    private GamesActivityResultCodes() {
    }
}
