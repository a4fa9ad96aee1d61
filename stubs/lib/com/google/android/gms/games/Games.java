// Stand-in for Google Play Games services (com.google.android.gms, the GoogleApiClient Games API),
// written from the calls in GooglePlayGamesService and AchievementsLoadCallback; not the real library.
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Games {
    public static final Api<GamesOptions> API = new Api<GamesOptions>("games");

    public static final Scope SCOPE_GAMES = new Scope("games");

    public static final com.google.android.gms.games.achievement.Achievements Achievements = LocalGamesService.INSTANCE;

    public static final com.google.android.gms.games.leaderboard.Leaderboards Leaderboards = LocalGamesService.INSTANCE;

    private Games() {
    }

    /**
     * Options of the games API. This stand-in shows no popups, so the connecting popup setting
     * is accepted and has no effect.
     */
    public static final class GamesOptions {
        private GamesOptions() {
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private Builder() {
            }

            public Builder setShowConnectingPopup(boolean show, int gravity) {
                return this;
            }

            public GamesOptions build() {
                return new GamesOptions();
            }
        }
    }

    /**
     * This stand-in draws no popups, so the view is not used.
     */
    public static void setViewForPopups(GoogleApiClient client, View view) {
    }

    /**
     * This stand-in draws no popups, so the gravity is not used.
     */
    public static void setGravityForPopups(GoogleApiClient client, int gravity) {
    }
}
