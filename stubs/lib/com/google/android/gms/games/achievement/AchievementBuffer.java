// Stand-in for Google Play Games services (com.google.android.gms, the GoogleApiClient Games API),
// written from the calls in GooglePlayGamesService and AchievementsLoadCallback; not the real library.
package com.google.android.gms.games.achievement;

import java.util.List;

/**
 * The achievements a load answered with, as they stood when it ran.
 */
public final class AchievementBuffer {
    /**
     * No release() here, unlike Play Games' DataBuffer.
     */
    private final Achievement[] achievements;

    public AchievementBuffer(List<Achievement> achievements) {
        this.achievements = achievements.toArray(new Achievement[achievements.size()]);
    }

    public int getCount() {
        return achievements.length;
    }

    public Achievement get(int position) {
        return achievements[position];
    }
}
