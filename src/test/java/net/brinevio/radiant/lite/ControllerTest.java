/*
 * Registers a gamepad with id 5 through the InputManager shadow. It then walks the menus to a
 * SURVIVAL level with D-pad and button keys, steers the ship with stick events and a trackball
 * event, and pauses with Back. The stick events carry that device id and the joystick source,
 * tying them to the registered pad. Each input is followed by frames so the game loop handles it
 * before the asserts run.
 */
package net.brinevio.radiant.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import mojo.ObjectTable;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A phone with a gamepad connected: the menus by D-pad and buttons, the ship by stick and trackball. */
public class ControllerTest extends LevelTest {
    /** The left stick of the gamepad at x (-1 left .. 1 right). */
    private void stick(float x) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        long now = SystemClock.uptimeMillis();
        // After the coordinates come no meta or button state, precision 1 on both axes, device id
        // 5 to match the registered gamepad, no edge flags, the joystick source and no flags.
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] { properties },
                new MotionEvent.PointerCoords[] { coords }, 0, 0, 1, 1, 5, 0, InputDevice.SOURCE_JOYSTICK, 0);
        device.activity.dispatchGenericMotionEvent(event);
        // The event goes back to the pool after dispatch, and the frames that follow let the game
        // act on the stick.
        event.recycle();
        device.frames(10);
    }

    @Test
    public void dpadAndButtonsReachTheGameTheStickSteersAndBackPauses() {
        InputManager input = (InputManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_SERVICE);
        // The pad lists gamepad, joystick and D-pad sources under id 5, the same id the stick
        // events carry.
        shadowOf(input).addInputDevice(new InputDevice.Builder().setId(5).setName("Gamepad")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_DPAD).build());
        start();
        assertTrue(show(MainMenuScreen2.class));
        device.key(KeyEvent.KEYCODE_DPAD_DOWN);     // LEADERBOARD
        device.key(KeyEvent.KEYCODE_DPAD_UP);       // START
        device.key(KeyEvent.KEYCODE_ENTER);
        assertTrue(show(DifficultyMenu.class));
        device.key(KeyEvent.KEYCODE_DPAD_DOWN);     // SURVIVAL
        device.key(KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(show(LevelSelectScreen.class));
        device.key(KeyEvent.KEYCODE_DPAD_CENTER);   // level 1
        assertTrue(show(FadeSequence.class));
        assertSame(ObjectTable.get(205), device.screen());   // the controller intro
        // Two A presses with frames between them step past the intro and into the game.
        device.key(KeyEvent.KEYCODE_BUTTON_A);
        device.frames(15);
        device.key(KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(show(GameScene.class));
        assertEquals(0, GameScene.instance.difficulty);     // SURVIVAL
        device.frames(30);                          // the first wave starts

        Board ship = GameScene.instance.hero;
        int x = ship.posX;
        stick(1);
        // A full right tilt must move the ship right within the ten frames that stick runs.
        assertTrue(ship.posX > x);
        stick(0);
        x = ship.posX;
        device.frames(5);
        assertEquals(x, ship.posX);                 // the centred stick stops it
        long now = SystemClock.uptimeMillis();
        // A trackball move of -1 on x and 0 on y.
        device.activity.dispatchTrackballEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, -1, 0, 0));
        device.frames(5);
        assertTrue(ship.posX < x);                  // the trackball nudges it

        device.key(KeyEvent.KEYCODE_BACK);
        assertTrue(show(MainMenuScreen.class));
        assertSame(MainMenuScreen.instance, device.screen());   // the pause menu
    }
}
