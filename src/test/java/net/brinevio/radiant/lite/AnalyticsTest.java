/*
 * Drives the game to a casual level and to the menu, collects the analytics hits GameServer
 * records, and reads the visitor id and visit count saved in record 3. The tests run in name
 * order. The first keeps its files and the second restores them, so the second can check that the
 * same visitor id is kept, the count has grown to 2, and the cookie carries both.
 */
package net.brinevio.radiant.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.GameServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;

/** Analytics hits (to the stand-in host.GameServer) and the visitor cookies kept in the save (record 3). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AnalyticsTest extends LevelTest {

    @Test
    public void a_aCasualGameSendsOneHitWithTheVisitorId() throws Exception {
        GameServer server = GameServer.start();
        start();
        enterLevelOne(CASUAL);
        device.frames(30);
        List<Map<String, String>> hits = hits(server, "/game/casual");
        assertEquals(1, hits.size());
        device.destroy();   // the game saves as it pauses
        int[] saved = savedVisits();
        assertEquals(1, saved[1]);
        // The utmcc cookie must begin with "__utma=1." followed by the saved visitor id.
        assertTrue(hits.get(0).get("utmcc"), hits.get(0).get("utmcc").startsWith("__utma=1." + saved[0] + "."));
        keepFiles();
    }

    @Test
    public void b_theVisitCountKeptInTheSaveGrowsAfterARestart() throws Exception {
        restoreFiles();
        int visitor = savedVisits()[0];
        GameServer server = GameServer.start();
        start();
        assertTrue(device.waitFor(MainMenuScreen2.class));
        device.frames(30);
        device.destroy();
        assertEquals(visitor, savedVisits()[0]);
        // After a restart the id stays the same but the count goes from 1 to 2, which the menu
        // hit's cookie shows as ".2;".
        assertEquals(2, savedVisits()[1]);
        String cookie = hits(server, "/menu").get(0).get("utmcc");
        assertTrue(cookie, cookie.startsWith("__utma=1." + visitor + ".") && cookie.contains(".2;"));
    }

    private static List<Map<String, String>> hits(GameServer server, String page) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        // Holds the server's list locked while copying, since the server may still be adding hits
        // as the test reads.
        synchronized (server.hits) {
            // Keeps only the hits whose utmp page matches, in the order they arrived.
            for (Map<String, String> hit : server.hits)
                if (page.equals(hit.get("utmp")))
                    found.add(hit);
        }
        return found;
    }

    /** The visitor id and visit count of the saved tracker state (record 3, after SaveFile's header and format byte). */
    private static int[] savedVisits() throws Exception {
        try (DataInputStream in = new DataInputStream(new FileInputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "3")))) {
            // Skips the first ten bytes, then reads two big-endian ints: the visitor id, then the
            // visit count.
            in.skipBytes(10);
            return new int[] { in.readInt(), in.readInt() };
        }
    }
}
