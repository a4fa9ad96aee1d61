// Stand-in for Google Play Games services (com.google.android.gms, the GoogleApiClient Games API),
// written from the calls in GooglePlayGamesService and AchievementsLoadCallback; not the real library.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/**
 * The achievements of the signed-in player. Every call needs a connected client.
 */
public interface Achievements {

    interface LoadAchievementsResult extends Result {
        AchievementBuffer getAchievements();
    }

    PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload);

    /** Raises an incremental achievement to at least numSteps; it unlocks at its total. */
    void setSteps(GoogleApiClient client, String id, int numSteps);

    void unlock(GoogleApiClient client, String id);

    /** The screen listing the player's achievements. */
    Intent getAchievementsIntent(GoogleApiClient client);
}
