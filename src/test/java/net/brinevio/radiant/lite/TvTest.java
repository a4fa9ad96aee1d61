package net.brinevio.radiant.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.view.KeyEvent;
import android.view.ViewGroup;
import host.Device;
import mojo.GameActivity;
import mojo.ObjectTable;
import mojo.Platform;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.annotation.Config;

/** A TV: no touchscreen, television UI mode, driven by the remote's D-pad. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(qualifiers = "+television")
public class TvTest extends LevelTest {
    /** Asserts the surface's margins: 5% of the display on each side with overscan, else none. */
    private void assertOverscan(boolean on) {
        Point display = new Point();
        device.activity.getWindowManager().getDefaultDisplay().getSize(display);
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) Platform.surfaceView.getLayoutParams();
        assertEquals(on ? display.x * 5 / 100 : 0, margins.leftMargin);
        assertEquals(on ? display.x * 5 / 100 : 0, margins.rightMargin);
        assertEquals(on ? display.y * 5 / 100 : 0, margins.topMargin);
        assertEquals(on ? display.y * 5 / 100 : 0, margins.bottomMargin);
    }

    @Test
    public void a_tvGetsItsFixedSurfaceAndOverscanSetsTheMargins() throws Exception {
        device = Device.start(true, false);
        assertTrue(show(MainMenuScreen2.class));
        assertTrue(GameActivity.isTv);
        assertEquals(1280, Platform.getViewWidth());
        assertEquals(720, Platform.getViewHeight());
        assertOverscan(false);
        device.key(KeyEvent.KEYCODE_DPAD_DOWN);
        device.key(KeyEvent.KEYCODE_DPAD_DOWN);     // OPTIONS
        device.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(show(SettingsScreen.class));
        FocusContainer scene = SettingsScreen.instance.scene;
        for (int i = 0; i < 6 && !(scene.getFocused() instanceof ToggleButton && scene.getFocused().getTag() == 13); i++)
            device.key(KeyEvent.KEYCODE_DPAD_DOWN);
        device.key(KeyEvent.KEYCODE_DPAD_CENTER);   // OVERSCAN on
        device.run(100);
        assertOverscan(true);
        device.destroy();
        keepFiles();
    }

    @Test
    public void b_overscanIsKeptAfterARestartAndTheGameOpensWithTheControllerIntro() throws Exception {
        restoreFiles();
        device = Device.start(true, false);
        assertTrue(show(MainMenuScreen2.class));
        assertOverscan(true);
        device.key(KeyEvent.KEYCODE_DPAD_CENTER);   // START
        assertTrue(show(DifficultyMenu.class));
        device.key(KeyEvent.KEYCODE_DPAD_CENTER);   // CASUAL
        assertTrue(show(LevelSelectScreen.class));
        device.key(KeyEvent.KEYCODE_DPAD_CENTER);   // level 1
        assertTrue(device.waitFor(FadeSequence.class));
        assertSame(ObjectTable.get(205), device.screen());
    }
}
