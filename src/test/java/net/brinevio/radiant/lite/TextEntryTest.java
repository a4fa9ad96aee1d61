/*
 * Drives a TextInputField built on the title menu and checks which name reaches its listener.
 * tapNameField posts the field's construction as a Task, then fires the field's callback with code
 * 0 to open entry. The listener copies the name into entered only on code 2, and the test reads it
 * after a few frames. In the dialog test the name is typed into the AlertDialog's EditText through
 * an InputConnection. With the +qwerty qualifier and Device.start(true, false), the name is typed
 * as key events on HttpRequestScreen. A third test reads ranges of a GapBuffer on both sides of an
 * insertion.
 */
package net.brinevio.radiant.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import host.Device;
import mojo.CacheUtils;
import mojo.Platform;
import mojo.StrBuilder;
import mojo.Task;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The profile name typed into its field: in the Android dialog on a touch phone, in the game's entry screen on a keyboard device. */
public class TextEntryTest extends GameTest {
    /**
     * The listener writes this inside the posted task and the test thread reads it in asserts;
     * volatile makes that write visible across threads.
     */
    private volatile String entered;

    /** Waits for the title menu, then taps a name field made as ProfileScreen makes its username field. */
    private void tapNameField() {
        assertTrue(device.waitFor(MainMenuScreen2.class));
        device.frames(25);
        Platform.post(new Task() {
            @Override
            public void run() {
                TextInputField field = new TextInputField();
                field.setId(1);
                field.setLoadOnShow(true);
                field.setText("Username");
                field.setMaxLength(20);
                field.addListener(new CacheUtils() {
                    @Override
                    public void onCallback(int code, Object source, Object name) {
                        if (code == 2)
                            entered = (String) name;
                    }
                });
                field.attach(MainMenuScreen2.instance, new ContainerNode());
                // Code 0 with the field's own node acts as the tap that opens entry; the three
                // frames after the post give the task time to run.
                field.onCallback(0, field.getNode(), null);
            }
        });
        device.frames(3);
    }

    @Test
    public void theDialogDropsCharactersOutsideTheAllowedSetAndReturnsTheName() {
        start();
        tapNameField();
        device.run(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Username", shadowOf(dialog).getTitle());
        EditText text = (EditText) shadowOf(dialog).getView();
        InputConnection keyboard = text.onCreateInputConnection(new EditorInfo());
        // Characters are committed one by one, so the field filters each one: '@' and '!' are
        // dropped and "Ann 7.x" is left.
        for (char c : "Ann@ 7.x!".toCharArray())
            keyboard.commitText(String.valueOf(c), 1);
        assertEquals("Ann 7.x", text.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.frames(3);
        assertEquals("Ann 7.x", entered);
    }

    @Test
    @Config(qualifiers = "+qwerty")
    public void aKeyboardDeviceTypesInTheGamesEntryScreen() {
        device = Device.start(true, false);
        tapNameField();
        assertTrue(device.waitFor(HttpRequestScreen.class));
        device.frames(25);
        // Traced: B and O type "bo", SEMICOLON adds nothing, SPACE and 9 add " 9", X adds "x" and
        // DEL removes it again, so ENTER returns "bo 9".
        for (int key : new int[] { KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_SEMICOLON, KeyEvent.KEYCODE_SPACE,
                KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_DEL })
            device.key(key);
        device.key(KeyEvent.KEYCODE_ENTER);
        assertTrue(device.waitFor(MainMenuScreen2.class));
        assertEquals("bo 9", entered);
    }

    /** The name field's text gives and appends the range asked for, before, across and after its gap. */
    @Test
    public void nameTextGivesTheRangeAskedFor() {
        GapBuffer text = new GapBuffer(50, 100);
        text.setText("abcdef");
        assertEquals("cde", text.substring(2, 5));
        // After the insert the text is "abcXdef", so the next three ranges end at, span and start
        // at index 4, just past the insertion.
        text.insertCharAt(3, 'X');
        assertEquals("bcX", text.substring(1, 4));
        assertEquals("cXd", text.substring(2, 5));
        assertEquals("de", text.substring(4, 6));
        StrBuilder appended = new StrBuilder();
        text.appendTo(appended, 2, 5);
        assertEquals("cXd", appended.toString());
    }
}
