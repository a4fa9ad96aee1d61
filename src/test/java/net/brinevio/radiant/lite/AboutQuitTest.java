package net.brinevio.radiant.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import mojo.CacheUtils;
import mojo.GameView;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;

/** The About page, the carousel, their links, and quitting from the title menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AboutQuitTest extends LevelTest {

    /** The URL of the ACTION_VIEW intent the game started last (null if none). */
    private String opened() {
        Intent intent = shadowOf(device.activity).getNextStartedActivity();
        if (intent == null)
            return null;
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /**
     * ABOUT shows the version the data's manifest names and opens its link in the browser; the
     * carousel turns by key and by touch and opens the card shown; Back leaves each to the title
     * menu. In the trial, Back on the title menu offers the full game first and its NO quits.
     */
    @Test
    public void a_aboutCarouselLinksAndTrialQuit() throws Exception {
        start();
        assertTrue(show(MainMenuScreen2.class));
        tapButton(4);
        assertTrue(show(PageMenu.class));
        Widget title = ((ContainerNode) PageMenu.current.scene.getChild(0)).getChild(0);
        assertTrue(((String) ref(title, "text")).contains(GameView.getVersion()));
        tapButton(2);
        assertEquals("https://example.com/radiant", opened());
        device.key(KeyEvent.KEYCODE_BACK);
        assertTrue(show(MainMenuScreen2.class));

        tapButton(5);
        assertTrue(show(CarouselScreen.class));
        device.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        device.frames(10);
        device.key(KeyEvent.KEYCODE_ENTER);
        assertEquals("https://example.com/radiant/full", opened());
        tap(GameView.viewWidth / 4, 336);       // the strip left of the card shown turns back
        device.frames(10);
        assertNull(opened());
        tap(GameView.viewWidth / 2, 336);       // the card itself opens
        assertEquals("https://example.com/more", opened());
        device.key(KeyEvent.KEYCODE_BACK);
        assertTrue(show(MainMenuScreen2.class));

        device.key(KeyEvent.KEYCODE_BACK);
        assertTrue(show(TrialPurchaseScreen.class));
        assertFalse(device.activity.isFinishing());
        tapButton(2);
        assertTrue(until(device::isDestroyed));
        assertTrue(device.exitRefused);
        keepFiles();
    }

    /** The full game (the test clears the trial bit in the saved settings): Back on the title menu
     *  quits at once. */
    @Test
    public void b_fullGameBackQuits() throws Exception {
        restoreFiles();
        File record = new File(RuntimeEnvironment.getApplication().getFilesDir(), "0");
        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(record.toPath()));
        data.put(12, (byte) (data.get(12) & ~32));   // record 0: 8-byte header, format, 2 volumes, flags
        data.putInt(4, CacheUtils.crc32(data.array(), 8, data.getShort(2) - 8));
        Files.write(record.toPath(), data.array());
        start();
        assertTrue(show(MainMenuScreen2.class));
        assertFalse(GameView.ready);
        device.key(KeyEvent.KEYCODE_BACK);
        assertTrue(until(device::isDestroyed));
        assertTrue(device.exitRefused);
    }
}
