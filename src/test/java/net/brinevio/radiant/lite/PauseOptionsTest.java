package net.brinevio.radiant.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;

import mojo.GameView;
import mojo.SoundEngine;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.shadows.ShadowVibrator;

/** The pause menu and the options screen, with the settings kept. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseOptionsTest extends LevelTest {
    /**
     * The value GameScene's "state" field holds while the pause menu is up, as pause() asserts.
     */
    static final int PAUSED = 7;

    /**
     * Milliseconds of vibration Robolectric recorded; it reads 0 after ShadowVibrator.reset()
     * until the game vibrates again.
     */
    private long vibrated() {
        return shadowOf((Vibrator) device.activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    /** Pauses with the given key and waits for the pause menu, the game stopped. */
    private void pause(GameScene game, int key) {
        device.key(key);
        assertTrue(show(MainMenuScreen.class));
        assertEquals(PAUSED, get(game, "state"));
    }

    /** Starts the game and enters level 1 in casual mode, until its wave plays. */
    private GameScene play() {
        start();
        enterLevelOne(CASUAL);
        GameScene game = GameScene.instance;
        assertTrue(until(() -> get(game, "state") == PLAYING));
        return game;
    }

    /**
     * In play, Back, Menu, the app going to the background and the weapon arc's pause icon open
     * the pause menu and stop the game; CONTINUE goes on from the same moment; NEW GAME asks, NO
     * keeps the game and YES starts the level again; a hit vibrates until OPTIONS turns VIBRATIONS
     * off; QUIT goes to the title menu.
     */
    @Test
    public void a_pauseMenuInPlay() {
        GameScene game = play();
        touch(MotionEvent.ACTION_DOWN, 100, 300);       // steer left, out of the formation's reach
        device.frames(70);
        touch(MotionEvent.ACTION_UP, 100, 300);
        device.frames(10);
        int x = game.hero.posX;
        // posX is fixed point with 16 fraction bits (posX >> 16 gives pixels below), so this means
        // left of pixel 150.
        assertTrue(x < 150 << 16);

        pause(game, KeyEvent.KEYCODE_BACK);
        // While paused the tick counter must not move for 20 frames; after CONTINUE it must.
        int ticks = GameScene.tickCount;
        device.frames(20);
        assertEquals(ticks, GameScene.tickCount);
        tapButton(1);
        assertTrue(show(GameScene.class));
        assertSame(game, GameScene.instance);
        assertEquals(PLAYING, get(game, "state"));
        // The same position proves play went on from the moment it stopped, not from a restart.
        assertEquals(x, game.hero.posX);
        assertTrue(GameScene.tickCount > ticks);

        device.controller.pause();      // the app goes to the background and comes back
        device.controller.resume();
        assertTrue(show(MainMenuScreen.class));
        assertEquals(PAUSED, get(game, "state"));
        // NEW GAME opens the dialog, where button 2 answers NO and returns to the pause menu.
        tapButton(2);
        assertTrue(show(ChoiceDialog.class));
        tapButton(2);
        assertTrue(show(MainMenuScreen.class));
        tapButton(1);
        assertTrue(show(GameScene.class));
        assertEquals(x, game.hero.posX);

        shoot(40);
        assertTrue(until(() -> vibrated() > 0));
        // Cleared so a later vibrated() of 0 can only mean nothing vibrated after VIBRATIONS went
        // off.
        ShadowVibrator.reset();
        pause(game, KeyEvent.KEYCODE_MENU);
        tapButton(3);
        assertTrue(show(SettingsScreen.class));
        // Button 3 on the options screen toggles VIBRATIONS.
        tapButton(3);
        assertFalse(GameView.instance.handleKey(1));
        device.key(KeyEvent.KEYCODE_BACK);
        assertTrue(show(MainMenuScreen.class));
        tapButton(1);
        assertTrue(show(GameScene.class));
        int health = get(game.hero, "health");
        shoot(40);
        // The health drop proves the shots hit, so the 0 below comes from the setting and not from
        // a miss.
        assertTrue(until(() -> get(game.hero, "health") < health));
        assertEquals(0, vibrated());

        int ship = game.hero.posX >> 16;
        // A touch just above the bottom edge at the ship's own x opens the weapon arc.
        touch(MotionEvent.ACTION_DOWN, ship, GameScene.screenHeight - 40);   // the ship opens the weapon arc
        touch(MotionEvent.ACTION_UP, ship, GameScene.screenHeight - 40);
        tap(100, GameScene.screenHeight - 100);                              // and its pause icon
        assertTrue(show(MainMenuScreen.class));
        tapButton(2);
        assertTrue(show(ChoiceDialog.class));
        // YES this time, so the level starts again from wave 0 with the ship reset.
        tapButton(1);
        passIntro();
        assertEquals(0, get(game, "waveIndex"));
        assertTrue(until(() -> get(game, "state") == PLAYING));
        // Half the view width in the same fixed point (width << 16 >> 1): the ship starts centred.
        assertEquals(GameView.viewWidth << 15, game.hero.posX);
        assertEquals(100, get(game.hero, "health"));

        pause(game, KeyEvent.KEYCODE_BACK);
        tapButton(4);
        assertTrue(show(MainMenuScreen2.class));
    }

    /**
     * The app going to the background while CONTINUE's fade back into play runs opens the pause
     * menu over the game itself: Back from it returns to the game.
     */
    @Test
    public void a_pauseDuringTheFadeBackIntoPlay() {
        GameScene game = play();
        pause(game, KeyEvent.KEYCODE_BACK);
        tapButton(1);
        // 12 frames leaves the fade back into play still running when the app goes to the
        // background.
        device.frames(12);
        device.controller.pause();
        device.controller.resume();
        assertTrue(show(MainMenuScreen.class));
        // The pause menu's parent is the game itself, which is why Back leads straight back into
        // play.
        assertSame(game, MainMenuScreen.instance.parent);
        device.key(KeyEvent.KEYCODE_BACK);
        assertTrue(show(GameScene.class));
    }

    /**
     * OPTIONS from the title menu: the music minimum and the sound slider, pressed and dragged, set
     * the sound engine's volumes; a tap where no control is changes nothing; VIBRATIONS turns off.
     * The activity's end saves them.
     */
    @Test
    public void b_optionsSetTheSoundEngine() throws Exception {
        start();
        assertTrue(show(MainMenuScreen2.class));
        assertEquals(100, SoundEngine.musicVolume);
        tapButton(3);
        assertTrue(show(SettingsScreen.class));
        // Button 10 is the music minimum, taking the volume to 0.
        tapButton(10);
        assertEquals(0, SoundEngine.musicVolume);
        mojo.Rect r = widget(5).getBounds();
        int y = r.top + r.bottom / 2, track = r.left + 16;   // the track starts after a 16-pixel inset
        touch(MotionEvent.ACTION_DOWN, track + 9, y);         // 9 of its 32 pixels: 3 of 10
        // The slider's value of 3 reads back as volume 30, ten per step; c_optionsAreKept finds
        // value 3 on this slider.
        assertEquals(30, SoundEngine.effectVolume);
        touch(MotionEvent.ACTION_MOVE, track - 4, y);         // dragged to its start
        // A point before the track clamps to 0 instead of going negative.
        assertEquals(0, SoundEngine.effectVolume);
        touch(MotionEvent.ACTION_MOVE, track + 9, y);
        touch(MotionEvent.ACTION_UP, track + 9, y);
        assertEquals(30, SoundEngine.effectVolume);
        tapButton(3);
        assertFalse(GameView.instance.handleKey(1));
        // A tap near the bottom edge, where no control is, must leave the screen and both volumes
        // unchanged.
        tap(GameView.viewWidth / 2, GameView.viewHeight - 8);
        assertTrue(device.screen() instanceof SettingsScreen);
        assertEquals(0, SoundEngine.musicVolume);
        assertEquals(30, SoundEngine.effectVolume);
        assertFalse(GameView.instance.handleKey(1));
        device.key(KeyEvent.KEYCODE_BACK);
        assertTrue(show(MainMenuScreen2.class));
        // Destroying the activity saves the settings; the kept files feed c_optionsAreKept, which
        // runs after this test because of the name order.
        device.destroy();
        keepFiles();
    }

    /** Started again, the engine has the saved volumes and OPTIONS shows them, VIBRATIONS still off. */
    @Test
    public void c_optionsAreKept() throws Exception {
        // Needs the files b_optionsSetTheSoundEngine kept, so the name order of the tests matters.
        restoreFiles();
        start();
        assertTrue(show(MainMenuScreen2.class));
        assertEquals(0, SoundEngine.musicVolume);
        assertEquals(30, SoundEngine.effectVolume);
        tapButton(3);
        assertTrue(show(SettingsScreen.class));
        GameScreen options = (GameScreen) device.screen();
        // Widget 6 is the music slider, widget 5 the sound slider and widget 3 the VIBRATIONS
        // check box.
        assertEquals(0, get(widget(options.scene, 6), "value"));
        assertEquals(3, get(widget(options.scene, 5), "value"));
        assertFalse((Boolean) ref(widget(options.scene, 3), "checked"));
    }
}
