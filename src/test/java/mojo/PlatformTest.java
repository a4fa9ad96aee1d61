/*
 * Exercises Platform and its helpers one service at a time under Robolectric. A save must hold
 * only the requested slice of a buffer, and a sprite must decode from an offset inside a larger
 * array. Strings and longs take exactly the range and digits given. HttpTask is run against a
 * local socket server, with a reply lacking Content-Type and a cut chunked reply.
 * LegacySoundEngine must move past a missing effect and replace a finished music player. Each test
 * sets the static fields of Platform, SDK or SoundEngine before the calls that use them.
 */
package mojo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.brinevio.radiant.lite.HttpRequest;
import net.brinevio.radiant.lite.HttpResponse;
import net.brinevio.radiant.lite.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The engine's platform services the game's jobs rest on: saves, strings, numbers, images, sound and transfers. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

    @Test
    public void savesAndDecodesTheGivenRangeOfABuffer() throws Exception {
        Platform.activity = Robolectric.buildActivity(MainActivity.class).get();
        byte[] data = { 9, 9, 1, 2, 3, 9 };
        // Offset 2, length 3: only 1, 2 and 3 may be stored, so any 9 in the result would mean the
        // bounds were ignored.
        Platform.saveBytes(7, data, 2, 3);
        assertArrayEquals(new byte[] { 1, 2, 3 }, Platform.readSavedBytes(7));

        System.loadLibrary("mojo");
        Platform.assets = RuntimeEnvironment.getApplication().getAssets();
        // The private imageLoader field is set by reflection so that decodeSprite has a loader
        // without the rest of startup.
        Field loader = Platform.class.getDeclaredField("imageLoader");
        loader.setAccessible(true);
        loader.set(null, new ImageLoader());
        byte[] png;
        try (InputStream in = Platform.assets.open("image0.png")) {
            png = in.readAllBytes();
        }
        // The PNG starts four bytes into a larger array, so the decode passes only if both offset
        // and length are honoured.
        byte[] buffer = new byte[png.length + 4];
        System.arraycopy(png, 0, buffer, 4, png.length);
        assertNotNull(Platform.decodeSprite(buffer, 4, png.length));
    }

    @Test
    public void stringsAndNumbersReadTheirWholeInput() {
        // The last two arguments are start and end: 2 to 5 gives "cde", whereas a count of 5 would
        // have given "cdefg".
        assertEquals("cde", Platform.newString("abcdefg".toCharArray(), 2, 5));
        assertEquals(Long.MAX_VALUE, NumberUtils.parseLong("9223372036854775807"));
        assertEquals(Long.MIN_VALUE, NumberUtils.parseLong("-9223372036854775808"));
        // Both strings carry more digits than a long can hold; the first is above Long.MAX_VALUE.
        // fail throws an AssertionError, which is not a NumberFormatException, so a value that
        // parses escapes the catch and fails the test.
        for (String tooBig : new String[] { "25000000000000000000", "#11111111111111111" })
            try {
                fail(tooBig + " read as " + NumberUtils.parseLongRadix(tooBig, 0));
            } catch (NumberFormatException expected) {
            }
    }

    @Test
    public void aReplyWithoutContentTypeKeepsItsBodyAndACutReplyFails() throws Exception {
        Platform.activity = Robolectric.buildActivity(MainActivity.class).get();
        // The first connection gets a complete reply with a length but no Content-Type. The second
        // gets a chunked body whose closing zero-size chunk never comes before the socket closes.
        String url = serve("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello",
                "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n");

        HttpResponse plain = new HttpResponse();
        new HttpTask(HttpRequest.createGetRequest(url + "/plain", null, 0), plain).run();
        assertEquals(200, plain.getStatusCode());
        assertEquals("hello", new String(plain.getBody(), StandardCharsets.UTF_8));

        HttpResponse cut = new HttpResponse();
        new HttpTask(HttpRequest.createGetRequest(url + "/cut", null, 0), cut).run();
        // A cut body is reported as status 400 with no body, not as a partial one.
        assertEquals(400, cut.getStatusCode());
        assertNull(cut.getBody());
    }

    @Test
    public void legacySoundEngineLoadsPastAMissingEffectAndReplaysEndedMusic() throws Exception {
        Platform.assets = RuntimeEnvironment.getApplication().getAssets();
        // The SDK and SoundEngine instances are set before initialize and before any effect or
        // track is made.
        SDK.instance = new SDK();
        LegacySoundEngine engine = new LegacySoundEngine();
        SoundEngine.instance = engine;
        engine.initialize();
        new SoundEffect("no-such.wav");
        new SoundEffect("click.wav");
        Field queue = LegacySoundEngine.class.getDeclaredField("pendingEffects");
        queue.setAccessible(true);
        // The queue is empty after both effects are made, so the missing file did not hold back
        // click.wav.
        assertTrue(((java.util.ArrayDeque) queue.get(engine)).isEmpty());   // click.wav's load started

        // Every source reports a 1000 ms duration and no preparation delay, so the shadow players
        // can prepare and then complete.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Field player = LegacySoundEngine.class.getDeclaredField("musicPlayer");
        player.setAccessible(true);
        MusicTrack music = new MusicTrack("music.wav");
        music.play();
        MediaPlayer first = (MediaPlayer) player.get(engine);
        // Firing the completion listener ends the track; the next play must build a new
        // MediaPlayer instead of reusing the ended one.
        shadowOf(first).invokeCompletionListener();
        music.play();
        assertNotSame(first, player.get(engine));
    }

    /** A server on this machine that answers each connection in turn with the next reply and closes it. */
    private static String serve(String... replies) throws Exception {
        // Port 0 takes any free port. The socket is bound to loopback with a backlog of 5, so
        // connections wait until they are accepted.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            try {
                for (String reply : replies)
                    try (Socket s = server.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                        // Reads the request headers up to the blank line before replying, so the
                        // reply never races the client's request.
                        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) { }
                        s.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
                    }
                // Closing after the last reply ends the thread. Errors are swallowed, so a server
                // fault shows up only as a failed request in the test.
                server.close();
            } catch (Exception ignored) {
            }
        });
        // As a daemon, the thread does not keep the JVM alive if a test stops before all replies
        // are taken.
        t.setDaemon(true);
        t.start();
        return "http://127.0.0.1:" + server.getLocalPort();
    }
}
