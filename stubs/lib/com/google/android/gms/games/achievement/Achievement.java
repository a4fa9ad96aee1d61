// Stand-in for Google Play Games services (com.google.android.gms, the GoogleApiClient Games API),
// written from the calls in GooglePlayGamesService and AchievementsLoadCallback; not the real library.
package com.google.android.gms.games.achievement;

/**
 * One achievement of the signed-in player as the service knows it. A standard achievement is
 * locked or unlocked; an incremental one counts steps up to its total and unlocks there.
 */
public interface Achievement {
    /**
     * This stub: 1; Play Games: 0.
     */
    int TYPE_INCREMENTAL = 1;

    int STATE_UNLOCKED = 1;

    String getAchievementId();

    int getType();

    int getState();

    int getCurrentSteps();

    int getTotalSteps();
}
