package net.brinevio.radiant.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import host.PlayStore;
import mojo.GameView;
import mojo.Platform;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The trial, buying the full game and restoring purchases, against the Play Store
 * stand-in, which answers unpaid.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest extends LevelTest {
    /** The title menu's OPTIONS and FULL GAME, the options' RESTORE PURCHASES, the offer's NO and YEP!. */
    static final int OPTIONS = 3, FULL_GAME = 9, RESTORE = 12, NO = 2, YEP = 1;

    /** The trial as the game keeps it: GameView.ready, and the saved flag bit 32 it comes from. */
    static boolean inTrial() {
        return GameView.ready && MainGame.instance2.handleKey(32);
    }

    /** The message the purchase screen shows over its offer. */
    static String message() {
        TrialPurchaseScreen offer = TrialPurchaseScreen.instance;
        return offer.scene == offer.transition ? (String) ref(offer.transition, "text") : null;
    }

    /** OPTIONS, RESTORE PURCHASES: the options close when the restore has ended. */
    void restorePurchases() {
        tapButton(OPTIONS);
        assertTrue(show(SettingsScreen.class));
        tapButton(RESTORE);
        assertTrue(show(MainMenuScreen2.class));
    }

    /**
     * A new install is in the trial: FULL GAME on the title menu, RESTORE PURCHASES finds nothing,
     * leaving the shop and level 2 offer the purchase, whose YEP! fails against the store; a buy
     * result signed with another key than the game's (the stand-in's own), and the same purchase
     * restored, are refused.
     */
    @Test
    public void a_newInstallStaysInTheTrial() throws Exception {
        start();
        assertTrue(show(MainMenuScreen2.class));
        assertTrue(inTrial());
        assertNotNull(widget(FULL_GAME));
        assertTrue(until(Platform.store()::getReady));
        restorePurchases();
        assertTrue(inTrial());

        enterLevelOne(SURVIVAL);
        assertTrue(show(UpgradeMenu.class));
        leaveShop();
        assertTrue(show(LevelSelectScreen.class));
        assertEquals(1, get(LevelSelectScreen.instance, "currentLevel"));
        tapZone((RectRegistry) ref(LevelSelectScreen.instance, "buttons"), 2);
        assertTrue(show(TrialPurchaseScreen.class));
        tapButton(YEP);
        assertTrue(until(() -> "Purchase Failed".equals(message())));
        assertTrue(inTrial());

        PlayStore.service.own("trial");
        Bundle owned = PlayStore.service.getPurchases(3, device.activity.getPackageName(), "inapp", null);
        device.activity.onActivityResult(29697, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
            .putExtra("INAPP_PURCHASE_DATA", owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0))
            .putExtra("INAPP_DATA_SIGNATURE", owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").get(0)));
        device.frames(10);
        assertTrue(inTrial());

        tap(GameView.viewWidth / 2, GameView.viewHeight / 2);   // the message closes the offer
        assertTrue(show(LevelSelectScreen.class));
        tapButton(1);   // BACK
        assertTrue(show(MainMenuScreen2.class));
        restorePurchases();
        assertTrue(inTrial());
    }

    /**
     * A verified purchase (the test's own call: the store's report of it, behind the signature
     * check) unlocks the full game: FULL GAME goes, and Back on the title menu quits.
     */
    @Test
    public void b_aVerifiedPurchaseUnlocksTheFullGame() throws Exception {
        start();
        assertTrue(show(MainMenuScreen2.class));
        assertTrue(until(Platform.store()::getReady));
        tapButton(FULL_GAME);
        assertTrue(show(TrialPurchaseScreen.class));
        Store.notifyFailed("trial");   // Store's notifier of a successful purchase
        assertTrue(until(() -> !inTrial()));
        tapButton(NO);
        assertTrue(show(MainMenuScreen2.class));
        assertNull(widget(FULL_GAME));
        device.key(KeyEvent.KEYCODE_BACK);
        assertTrue(until(device::isDestroyed));
        keepFiles();
    }

    /** Started again, the game is the full game: no trial, no FULL GAME. */
    @Test
    public void c_theFullGameStaysUnlockedAfterARestart() throws Exception {
        restoreFiles();
        start();
        assertTrue(show(MainMenuScreen2.class));
        assertFalse(GameView.ready);
        assertNull(widget(FULL_GAME));
    }
}
