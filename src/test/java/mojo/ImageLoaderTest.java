/*
 * Runs the native mojo library under Robolectric. ImageLoader decodes a packed PNG and must agree
 * with ImageIO on its size, and it refuses both a non-image asset and a missing one. GeometryData
 * fills a native index buffer for quads.
 */
package mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * libmojo decodes the packed PNG assets in place, as ImageLoader.loadAsset hands them over, and fills
 * GeometryData's quad indices from the quad it is given.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    @Test
    public void decodesPackedImagesAndRefusesOthers() throws Exception {
        System.loadLibrary("mojo");
        android.app.Application app = RuntimeEnvironment.getApplication();
        Platform.assets = app.getAssets();
        Platform.apkPath = app.getApplicationInfo().sourceDir;

        BufferedImage expected = ImageIO.read(Platform.assets.open("image0.png"));
        ImageLoader loader = new ImageLoader();
        assertTrue(loader.loadAsset("image0.png"));
        assertEquals(expected.getWidth(), loader.width);
        assertEquals(expected.getHeight(), loader.height);
        assertEquals(4, loader.format);
        // The pixel buffer holds exactly width times height times 4 bytes.
        assertEquals(expected.getWidth() * expected.getHeight() * 4, loader.data.capacity());

        assertFalse(new ImageLoader().loadAsset("game"));
        assertFalse(new ImageLoader().loadAsset("no-such.png"));
    }

    @Test
    public void quadIndicesStartAtTheGivenIndex() {
        System.loadLibrary("mojo");
        GeometryData geo = new GeometryData();
        geo.allocate(12, 0);
        geo.drawQuads(6, 6);
        // Read in the platform's byte order; the buffer's default big-endian view would misread
        // the shorts on a little-endian machine.
        ByteBuffer indices = geo.getBuffer().order(ByteOrder.nativeOrder());
        assertEquals(0, indices.getShort(0));
        // Each quad takes six shorts over four vertices. Byte 12 is the seventh short, the first
        // index of the second quad, vertex 4; byte 22 is the twelfth short, that quad's last,
        // vertex 7.
        assertEquals(4, indices.getShort(12));
        assertEquals(7, indices.getShort(22));
        geo.release();
    }
}
