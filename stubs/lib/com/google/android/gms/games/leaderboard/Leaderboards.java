// Stand-in for Google Play Games services (com.google.android.gms, the GoogleApiClient Games API),
// written from the calls in GooglePlayGamesService and AchievementsLoadCallback; not the real library.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The leaderboards of the game, holding the signed-in player's best score on each. Every call
 * needs a connected client.
 */
public interface Leaderboards {

    /** Keeps the score if it beats the player's best on that leaderboard. */
    void submitScore(GoogleApiClient client, String leaderboardId, long score);

    /** The screen listing every leaderboard. */
    Intent getAllLeaderboardsIntent(GoogleApiClient client);

    /** The screen of one leaderboard. */
    Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId);
}
