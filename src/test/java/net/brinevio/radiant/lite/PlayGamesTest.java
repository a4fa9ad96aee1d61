package net.brinevio.radiant.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.LocalGamesService;
import java.util.Arrays;
import mojo.Platform;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Google Play Games sign-in, achievements and leaderboards, against its stand-in. */
public class PlayGamesTest extends LevelTest {
    /** The title menu's Google Play button, the prompt's sign-in button, the hub's entries. */
    static final int PLAY_GAMES = 8, SIGN_IN = 1, LEADERBOARDS = 4, ACHIEVEMENTS = 5;
    /**
     * The same codes as ConnectionResult's NETWORK_ERROR and CANCELED, given to failConnections as
     * the next connection result.
     */
    static final int NETWORK_ERROR = 7, CANCELED = 13;

    static boolean signedIn() {
        return Platform.gameService().isConnected();
    }

    /** The games screen the game started last (request code 29443), after a tap on a hub entry. */
    Intent open(int entry) {
        tapButton(entry);
        ShadowActivity.IntentForResult started = shadowOf(device.activity).getNextStartedActivityForResult();
        // The games screens the game starts all use this request code; onActivityResult below
        // answers with it.
        assertEquals(29443, started.requestCode);
        return started.intent;
    }

    /**
     * The saved flag signs in by itself, here failing (network error): the player is signed out
     * and Google Play opens the prompt; a cancelled sign-in there keeps the prompt and clears the
     * flag; signing in opens the hub, which starts the achievements and leaderboards screens; the
     * player signing out there closes the hub.
     */
    @Test
    public void signingInFromThePromptOpensTheHub() {
        LocalGamesService.failConnections(NETWORK_ERROR);
        start();
        assertTrue(show(MainMenuScreen2.class));
        // Wait for the automatic attempt to settle before checking that it left the player signed
        // out.
        assertTrue(until(() -> Platform.gameService().getStatus() == 2));
        assertFalse(signedIn());
        // handleKey(256) follows the saved sign-in flag, not the connection: it is true here
        // although signed out, and false once a cancel clears the flag.
        assertTrue(MainGame.instance2.handleKey(256));
        tapButton(PLAY_GAMES);
        assertTrue(show(MenuScreen.class));

        LocalGamesService.failConnections(CANCELED);
        tapButton(SIGN_IN);
        assertTrue(until(() -> Platform.gameService().getStatus() == 3));
        // Give the prompt a few frames to react to the cancel before checking it stayed.
        device.frames(5);
        assertFalse(signedIn());
        assertFalse(MainGame.instance2.handleKey(256));
        assertTrue(device.screen() instanceof MenuScreen);

        // From here on, connections succeed.
        LocalGamesService.failConnections(ConnectionResult.SUCCESS);
        tapButton(SIGN_IN);
        assertTrue(show(GameCenterMenu.class));
        assertTrue(signedIn());
        assertTrue(MainGame.instance2.handleKey(256));
        Intent achievements = open(ACHIEVEMENTS);
        assertEquals(LocalGamesService.ACTION_SHOW_ACHIEVEMENTS, achievements.getAction());
        // Compared as lists, so the order of the achievement ids matters too.
        assertEquals(Arrays.asList("ach_waves", "ach_flawless", "ach_levels", "ach_hardcore"),
            Arrays.asList(achievements.getStringArrayExtra(LocalGamesService.EXTRA_ACHIEVEMENT_IDS)));
        Intent leaderboards = open(LEADERBOARDS);
        assertEquals(LocalGamesService.ACTION_SHOW_LEADERBOARDS, leaderboards.getAction());
        assertEquals(3, leaderboards.getStringArrayExtra(LocalGamesService.EXTRA_LEADERBOARD_IDS).length);

        // RESULT_RECONNECT_REQUIRED is how a games screen reports that the player signed out
        // there.
        device.activity.onActivityResult(29443, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        assertTrue(show(MainMenuScreen2.class));
        assertFalse(signedIn());
        assertFalse(MainGame.instance2.handleKey(256));
    }

    /**
     * Signed in by the saved flag, survival level 1 played to its end: the waves cleared step the
     * waves achievement, and the level's score is the best on the survival leaderboard.
     */
    @Test
    public void playReportsAnAchievementAndTheLevelScore() {
        start();
        assertTrue(show(MainMenuScreen2.class));
        assertTrue(until(PlayGamesTest::signedIn));
        enterLevelOne(SURVIVAL);
        assertTrue(show(UpgradeMenu.class));
        leaveShop();
        assertTrue(show(LevelSelectScreen.class));
        // Index 0 is level 1's best score, which the leaderboard must carry as its best.
        int score = ((int[]) ref(LevelSelectScreen.instance, "bestScores"))[0];
        assertTrue(score > 0);
        tapButton(1);   // BACK
        assertTrue(show(MainMenuScreen2.class));
        tapButton(PLAY_GAMES);
        assertTrue(show(GameCenterMenu.class));

        Intent achievements = open(ACHIEVEMENTS);
        int waves = Arrays.asList(achievements.getStringArrayExtra(LocalGamesService.EXTRA_ACHIEVEMENT_IDS)).indexOf("ach_waves");
        assertTrue(achievements.getIntArrayExtra(LocalGamesService.EXTRA_ACHIEVEMENT_STEPS)[waves] > 0);
        Intent leaderboards = open(LEADERBOARDS);
        int survival = Arrays.asList(leaderboards.getStringArrayExtra(LocalGamesService.EXTRA_LEADERBOARD_IDS)).indexOf("lb_survival");
        assertEquals(score, leaderboards.getLongArrayExtra(LocalGamesService.EXTRA_BEST_SCORES)[survival]);
    }
}
