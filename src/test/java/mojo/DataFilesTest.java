/*
 * Loads the manifest through LocaleStrings after pointing Platform at the test application's
 * assets, then checks it against the packaged files. The checks cover its title and version, its
 * entry list, and that every non-empty entry opens as an asset. Each of the four data files must
 * pass verifyEntry unchanged, and must be refused after a one-bit flip or a dropped last byte.
 */
package mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The packed manifest ("mf") and its checks of the data files, read by the engine's own readers. */
@RunWith(RobolectricTestRunner.class)
public class DataFilesTest {
    static final String[] DATA_FILES = { "atlases", "sprites", "fonts", "game" };

    @Before
    public void readManifest() {
        // Set first so that loadResources and the bytes helper below both read this application's
        // packaged assets.
        Platform.assets = RuntimeEnvironment.getApplication().getAssets();
        LocaleStrings.loadResources();
    }

    static byte[] bytes(String name) throws Exception {
        // try-with-resources closes the asset stream even when the read throws, and the whole file
        // comes back as one array.
        try (InputStream in = Platform.assets.open(name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void manifestNamesTheGameAndItsAssets() throws Exception {
        assertEquals("Radiant", LocaleStrings.title);
        assertNotNull(LocaleStrings.version);
        assertEquals("music.wav", LocaleStrings.entryNames[0]);
        // Every named image and sound is in the package (57..64 are the images the code names).
        for (String name : LocaleStrings.entryNames)
            if (name.length() > 0) {
                android.content.res.AssetFileDescriptor fd = Platform.openAssetDescriptor(name);
                assertNotNull(name, fd);
                fd.close();
            }
        for (int i = 57; i <= 64; i++)
            assertTrue(LocaleStrings.entryNames[i], LocaleStrings.entryNames[i].endsWith(".png"));
    }

    @Test
    public void dataFilesPassTheirChecksum() throws Exception {
        for (String name : DATA_FILES) {
            byte[] b = bytes(name);
            DataReader reader = new DataReader(b, 0, b.length);
            // When the bytes match, verifyEntry hands back the very reader it was given, hence
            // assertSame rather than assertEquals; readAsset must then also find the file under
            // the same name.
            assertSame(name, reader, LocaleStrings.verifyEntry(name, reader));
            assertNotNull(name, Platform.readAsset(name));
        }
    }

    @Test
    public void aDataFileThatDiffersFromTheManifestIsRefused() throws Exception {
        for (String name : DATA_FILES) {
            byte[] b = bytes(name);
            byte[] changed = b.clone();
            // Flipping the lowest bit of the middle byte keeps the length, while the copy below
            // keeps the content but drops the last byte; both must give null.
            changed[b.length / 2] ^= 1;
            assertNull(name, LocaleStrings.verifyEntry(name, new DataReader(changed, 0, changed.length)));
            byte[] shorter = java.util.Arrays.copyOf(b, b.length - 1);
            assertNull(name, LocaleStrings.verifyEntry(name, new DataReader(shorter, 0, shorter.length)));
        }
        // A name the manifest does not list passes unchecked.
        byte[] other = { 1, 2, 3 };
        DataReader reader = new DataReader(other, 0, other.length);
        assertSame(reader, LocaleStrings.verifyEntry("not-listed", reader));
    }
}
