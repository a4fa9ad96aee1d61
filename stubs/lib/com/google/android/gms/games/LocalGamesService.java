// Stand-in for Google Play Games services (com.google.android.gms, the GoogleApiClient Games API),
// written from the calls in GooglePlayGamesService and AchievementsLoadCallback; not the real library.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The games service of this stand-in, for the one local player, in memory. It keeps the
 * progress of each achievement the game steps or unlocks and the best score submitted to each
 * leaderboard, and reports back only that.
 *
 * Which achievements a game has is set up on the service, not by the game (the game can only
 * step or unlock the ones a load lists), so the host (host.Device) declares them with
 * defineAchievement. A test makes sign-in fail with failConnections.
 */
public final class LocalGamesService implements Achievements, Leaderboards {

    /** Intent actions of the screens, and the extras carrying what the screen lists. */
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    public static final String EXTRA_ACHIEVEMENT_IDS = "achievement_ids";
    public static final String EXTRA_ACHIEVEMENT_STATES = "achievement_states";
    public static final String EXTRA_ACHIEVEMENT_STEPS = "achievement_steps";
    public static final String EXTRA_LEADERBOARD_IDS = "leaderboard_ids";
    public static final String EXTRA_BEST_SCORES = "best_scores";
    public static final String EXTRA_LEADERBOARD_ID = "leaderboard_id";
    public static final String EXTRA_BEST_SCORE = "best_score";

    private static final int TYPE_STANDARD = 0;
    private static final int STATE_LOCKED = 0;

    static final LocalGamesService INSTANCE = new LocalGamesService();

    private final Map<String, Entry> achievements = new LinkedHashMap<String, Entry>();
    private final Map<String, Long> bestScores = new LinkedHashMap<String, Long>();
    private int connectionError = ConnectionResult.SUCCESS;

    private LocalGamesService() {
    }

    /**
     * Declares an achievement of the game, locked and with no steps. totalSteps above 0 makes
     * it incremental with that many steps, 0 a standard one.
     */
    public static void defineAchievement(String id, int totalSteps) {
        synchronized (INSTANCE) {
            INSTANCE.achievements.put(id, new Entry(id, totalSteps > 0 ? Achievement.TYPE_INCREMENTAL : TYPE_STANDARD,
                    STATE_LOCKED, 0, totalSteps));
        }
    }

    /**
     * From now on every connection attempt fails with this error code; ConnectionResult.SUCCESS
     * lets them sign in again.
     */
    public static void failConnections(int errorCode) {
        synchronized (INSTANCE) {
            INSTANCE.connectionError = errorCode;
        }
    }

    /** Forgets the achievements, the scores and any failure set by a test. */
    public static void reset() {
        synchronized (INSTANCE) {
            INSTANCE.achievements.clear();
            INSTANCE.bestScores.clear();
            INSTANCE.connectionError = ConnectionResult.SUCCESS;
        }
    }

    /** The error the next connection attempt fails with, or ConnectionResult.SUCCESS. */
    public static int connectionError() {
        synchronized (INSTANCE) {
            return INSTANCE.connectionError;
        }
    }

    private static void checkConnected(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("the games client is not connected");
        }
    }

    @Override
    public synchronized PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        // forceReload is ignored: every load reflects the latest steps and unlocks.
        checkConnected(client);
        // Entries are immutable, so the buffer keeps the state of this moment.
        final AchievementBuffer buffer = new AchievementBuffer(new ArrayList<Achievement>(achievements.values()));
        final Status status = new Status(GamesStatusCodes.STATUS_OK);
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public AchievementBuffer getAchievements() {
                return buffer;
            }
        });
    }

    /**
     * Steps never go down. An unknown id, or a standard achievement, is left as it is, as the
     * service refuses it.
     */
    @Override
    public synchronized void setSteps(GoogleApiClient client, String id, int numSteps) {
        checkConnected(client);
        Entry entry = achievements.get(id);
        if (entry == null || entry.type != Achievement.TYPE_INCREMENTAL) {
            return;
        }
        int steps = Math.max(entry.currentSteps, Math.min(numSteps, entry.totalSteps));
        int state = steps >= entry.totalSteps ? Achievement.STATE_UNLOCKED : entry.state;
        achievements.put(id, new Entry(id, entry.type, state, steps, entry.totalSteps));
    }

    /**
     * An incremental achievement unlocks with all its steps. An unknown id is left out.
     */
    @Override
    public synchronized void unlock(GoogleApiClient client, String id) {
        checkConnected(client);
        Entry entry = achievements.get(id);
        if (entry == null) {
            return;
        }
        achievements.put(id, new Entry(id, entry.type, Achievement.STATE_UNLOCKED, entry.totalSteps, entry.totalSteps));
    }

    @Override
    public synchronized Intent getAchievementsIntent(GoogleApiClient client) {
        checkConnected(client);
        int n = achievements.size();
        String[] ids = new String[n];
        int[] states = new int[n];
        int[] steps = new int[n];
        int i = 0;
        for (Entry entry : achievements.values()) {
            ids[i] = entry.id;
            states[i] = entry.state;
            steps[i] = entry.currentSteps;
            i++;
        }
        // The real intent only opens the games app's screen, which reads the state itself; here
        // the state rides in the extras.
        Intent intent = new Intent(ACTION_SHOW_ACHIEVEMENTS);
        intent.putExtra(EXTRA_ACHIEVEMENT_IDS, ids);
        intent.putExtra(EXTRA_ACHIEVEMENT_STATES, states);
        intent.putExtra(EXTRA_ACHIEVEMENT_STEPS, steps);
        return intent;
    }

    /**
     * Any leaderboard id is accepted; a higher score is the better one.
     */
    @Override
    public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        checkConnected(client);
        // The real service can rank a leaderboard with lower scores first; here every leaderboard
        // keeps the highest.
        Long best = bestScores.get(leaderboardId);
        if (best == null || score > best.longValue()) {
            bestScores.put(leaderboardId, Long.valueOf(score));
        }
    }

    /** Lists the leaderboards a score was submitted to, each with the best one. */
    @Override
    public synchronized Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        checkConnected(client);
        // The real screen lists every configured leaderboard, even one with no score yet.
        int n = bestScores.size();
        String[] ids = new String[n];
        long[] scores = new long[n];
        int i = 0;
        for (Map.Entry<String, Long> e : bestScores.entrySet()) {
            ids[i] = e.getKey();
            scores[i] = e.getValue().longValue();
            i++;
        }
        Intent intent = new Intent(ACTION_SHOW_LEADERBOARDS);
        intent.putExtra(EXTRA_LEADERBOARD_IDS, ids);
        intent.putExtra(EXTRA_BEST_SCORES, scores);
        return intent;
    }

    /** The best score is left out while none was submitted to that leaderboard. */
    @Override
    public synchronized Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        checkConnected(client);
        Intent intent = new Intent(ACTION_SHOW_LEADERBOARD);
        intent.putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
        Long best = bestScores.get(leaderboardId);
        if (best != null) {
            intent.putExtra(EXTRA_BEST_SCORE, best.longValue());
        }
        return intent;
    }

    /** One achievement's state; replaced, never changed, when the game steps or unlocks it. */
    private static final class Entry implements Achievement {
        final String id;
        final int type;
        final int state;
        final int currentSteps;
        final int totalSteps;

        Entry(String id, int type, int state, int currentSteps, int totalSteps) {
            this.id = id;
            this.type = type;
            this.state = state;
            this.currentSteps = currentSteps;
            this.totalSteps = totalSteps;
        }

        @Override
        public String getAchievementId() {
            return id;
        }

        @Override
        public int getType() {
            return type;
        }

        @Override
        public int getState() {
            return state;
        }

        @Override
        public int getCurrentSteps() {
            return currentSteps;
        }

        @Override
        public int getTotalSteps() {
            return totalSteps;
        }
    }
}
