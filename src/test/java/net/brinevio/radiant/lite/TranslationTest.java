package net.brinevio.radiant.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import mojo.GameView;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The title menu in the device's language: German is translated (nls, nls_de), another language stays English. */
public class TranslationTest extends GameTest {

    @Test
    @Config(qualifiers = "de-w800dp-h480dp-land-mdpi")
    public void onAGermanDeviceTheTitleMenuIsTranslated() throws Exception {
        assertEquals(List.of("STARTEN", "BESTENLISTE", "OPTIONEN", "VOLLVERSION", "INFO"), titleMenu());
        // The title picture, listed for German in the manifest, is read under its German name.
        assertEquals("title@de.png", GameView.getText(62));
        assertNotNull(RuntimeEnvironment.getApplication().getAssets().open(GameView.getText(62)));
    }

    @Test
    @Config(qualifiers = "fr-w800dp-h480dp-land-mdpi")
    public void onAFrenchDeviceTheTitleMenuStaysEnglish() throws Exception {
        assertEquals(List.of("START", "LEADERBOARD", "OPTIONS", "FULL GAME", "ABOUT"), titleMenu());
        assertEquals("title.png", GameView.getText(62));
    }

    private List<String> titleMenu() throws Exception {
        start();
        assertTrue(device.waitFor(MainMenuScreen2.class));
        List<Widget> all = new ArrayList<Widget>();
        OnlineTest.collect(OnlineTest.settled(device), all);
        List<String> entries = new ArrayList<String>();
        for (Widget w : all)
            if (w instanceof Label)
                entries.add((String) LevelTest.ref(w, "text"));
        return entries;
    }
}
