/*
 * Checks two launches. A plain start must reach the title menu with an active MainGame, a title
 * set and SoundEngineSL as the sound engine. A device started as Device.start(false, true) must,
 * within 5000 of run time, finish and destroy its activity and record a refused exit.
 */
package net.brinevio.radiant.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import host.Device;
import mojo.GameView;
import mojo.SoundEngine;
import mojo.SoundEngineSL;
import org.junit.Test;

public class StartTest extends GameTest {
    @Test
    public void startReachesTitleMenu() {
        start();
        assertTrue(device.waitFor(MainMenuScreen2.class));
        assertTrue(((MainGame) GameView.instance).isActive());
        assertNotNull(GameView.getTitle());
        assertTrue(SoundEngine.instance instanceof SoundEngineSL);
    }

    @Test
    public void withoutPlayStoreTheActivityFinishes() {
        device = Device.start(false, true);
        device.run(5000);
        assertTrue(device.activity.isFinishing());
        assertTrue(device.isDestroyed());
        assertTrue(device.exitRefused);
    }
}
