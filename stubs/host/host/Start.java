package host;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: runs MainActivity in the Android host that runs here, Robolectric, as a landscape
 * phone with a touchscreen, and hands it the user's input, read from standard input one command a
 * line (nothing is drawn here, so it prints the class of the screen shown after each command and
 * whenever it changes). It is a Robolectric-run class started as a program (README), not a test.
 *
 *   tap X Y | down X Y | move X Y | up X Y   touch at X,Y in surface pixels (800x480)
 *   key back|up|down|left|right|enter|menu|start|a|b|x|y|l1|r1   press and release a key
 *   wait MS                                  let the game run
 *
 * It ends when input ends or when the activity is destroyed (quitting ends the process).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public final class Start {
    private static final String[] KEYS = { "back", "up", "down", "left", "right", "enter", "menu", "start", "a", "b", "x", "y", "l1", "r1" };
    private static final int[] CODES = { KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_MENU,
            KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X,
            KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1 };
    private static final String END = new String("end of input");

    private Object shown;

    @Test
    public void play() throws Exception {
        final LinkedBlockingQueue<String> input = new LinkedBlockingQueue<String>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; )
                    input.put(line);
            } catch (Exception ignored) {
            }
            input.add(END);
        });
        reader.setDaemon(true);
        reader.start();

        Device device = Device.start();
        while (!device.isDestroyed()) {
            device.run(20);
            show(device, false);
            String line = input.poll();
            if (line == END)
                break;
            if (line != null) {
                command(device, line.trim().split("\\s+"));
                show(device, true);
            }
        }
        System.out.println(device.isDestroyed() ? "activity destroyed" : "input ended");
    }

    private void show(Device device, boolean always) {
        Object screen = device.screen();
        if (always || screen != shown)
            System.out.println("screen: " + (screen == null ? "(none yet)" : screen.getClass().getSimpleName()));
        shown = screen;
    }

    private void command(Device device, String[] words) {
        try {
            switch (words[0]) {
                case "tap": device.tap(Integer.parseInt(words[1]), Integer.parseInt(words[2])); return;
                case "down": device.touch(MotionEvent.ACTION_DOWN, Integer.parseInt(words[1]), Integer.parseInt(words[2])); return;
                case "move": device.touch(MotionEvent.ACTION_MOVE, Integer.parseInt(words[1]), Integer.parseInt(words[2])); return;
                case "up": device.touch(MotionEvent.ACTION_UP, Integer.parseInt(words[1]), Integer.parseInt(words[2])); return;
                case "wait":
                    for (long end = System.nanoTime() + Long.parseLong(words[1]) * 1000000L; System.nanoTime() < end && !device.isDestroyed(); ) {
                        device.run(20);
                        show(device, false);
                    }
                    return;
                case "key":
                    for (int i = 0; i < KEYS.length; i++)
                        if (KEYS[i].equals(words[1])) {
                            device.key(CODES[i]);
                            return;
                        }
                    break;
                default:
                    break;
            }
        } catch (RuntimeException badArguments) {
        }
        System.out.println("? tap X Y | down X Y | move X Y | up X Y | key NAME | wait MS");
    }
}
