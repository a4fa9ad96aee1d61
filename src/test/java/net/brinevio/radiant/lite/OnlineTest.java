/*
 * Drives the game against a local GameServer that each test seeds with players, scores, news or
 * promo codes, then checks what the game sends and shows. Most tests first write a saved session
 * with saveSession, so the game starts as that player. They then start the app and walk the
 * screens by tapping labels found by their text. Two tests check the request builder and the
 * digests directly, without starting the app.
 */
package net.brinevio.radiant.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import host.Device;
import host.GameServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import mojo.CacheUtils;
import mojo.GameView;
import mojo.Platform;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The game's own server (the stand-in host.GameServer): leaderboard, profile name, news, promo code, login. */
public class OnlineTest extends LevelTest {

    @Test
    public void leaderboardShowsTheServersRowsPerModeAndTheBestScoreFromPlay() throws Exception {
        // Nova scores only in slot 1 and Vega only in slot 0, so each tab's rows show which slot
        // it reads: casual lists Nova, survival lists Vega.
        GameServer server = GameServer.start();
        server.join("Nova").best[1] = 90000;
        server.join("Vega").best[0] = 700;
        GameServer.Player me = server.join("Pilot");
        me.best[0] = 300;
        // Written before start, so the game loads this session and can highlight the player's own
        // row.
        saveSession(me);
        start();
        // Level 1: wave 1, the shop (left by ESC), the full-game offer (NO), wave 2, the level's end.
        enterLevelOne(CASUAL);
        assertTrue(show(UpgradeMenu.class));
        leaveShop();
        assertTrue(show(LevelSelectScreen.class));
        tapButton(1);   // BACK
        assertTrue(show(MainMenuScreen2.class));
        tap("LEADERBOARD");
        // Sixty frames let the leaderboard request reach the server and its reply fill the list.
        device.frames(60);

        // The casual tab: the score from play was sent, and the rows come back with the player's row highlighted.
        assertTrue(me.best[1] > 0);
        assertRow(device, "1", "Nova", "90000", false);
        assertRow(device, "2", "Pilot", String.valueOf(me.best[1]), true);
        tap("SURVIVAL");
        device.frames(60);
        assertRow(device, "1", "Vega", "700", false);
        assertRow(device, "2", "Pilot", "300", true);
        // Nova has no survival score, so no label with that name may be on the survival tab.
        assertEquals(null, label(scene(device), "Nova"));
    }

    /** The leaderboard's list: a fling (as a scroll on it gives) moves it by the flung distance at once. */
    @Test
    public void aFlingScrollsTheListAtOnce() {
        ScrollView list = new ScrollView();
        for (int i = 0; i < 5; i++)
            list.addChild(new Widget() {
                @Override
                public void measure(mojo.Rect out, int w, int h) {
                    out.left = 10;
                    out.top = 100;
                }
            });
        list.measure(new mojo.Rect(), 100, 100);
        list.setBounds(0, 0, 100, 100);
        // scrollY is read after a single onUpdate, so the whole flung distance must be applied in
        // that one update.
        list.fling(-100);
        list.onUpdate();
        assertEquals(50, get(list, "scrollY"));
    }

    @Test
    public void profileChangesTheUserName() throws Exception {
        GameServer.Player me = GameServer.start().join("Pilot");
        saveSession(me);
        openProfile();
        tap("Pilot");
        enterText(device, "Ace");
        // The rename must reach the server's player, the profile screen's label and CloudService's
        // cached name alike.
        assertEquals("Ace", me.name);
        assertNotNull(label(scene(device), "Ace"));
        assertEquals("Ace", CloudService.instance.getUserName());
    }

    @Test
    public void newsListsTheItemsWithPicturesAndLinksAndMarksThemSeen() throws Exception {
        GameServer server = GameServer.start();
        saveSession(server.join("Pilot"));
        byte[] picture;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("promo.png")) {
            picture = in.readAllBytes();
        }
        // The pipe in the body is expected on screen as a line break, giving the label text
        // "First\nnews".
        server.post("Welcome", "First|news", "https://example.com/one", picture);
        server.post("Update", "Second news", "https://example.com/two", picture);
        start();
        assertTrue(device.waitFor(MainMenuScreen2.class));
        device.frames(60);
        // Unseen items: the title menu shows its news button.
        tapButton(6);
        assertTrue(device.waitFor(ScoreSyncScreen.class));
        device.frames(90);

        // Rows are the widgets whose tag has 2 in its low byte; the other bytes of the tag are
        // ignored.
        List<Widget> rows = new ArrayList<Widget>();
        collect(scene(device), rows);
        rows.removeIf(w -> (w.getTag() & 0xff) != 2);
        assertEquals(2, rows.size());
        for (Widget row : rows)
            assertTrue(((ContainerNode) row).getChild(0) instanceof SpriteNode);   // the picture
        for (String s : new String[] { "Welcome", "First\nnews", "Update", "Second news" })
            assertNotNull(s, label(scene(device), s));
        assertTrue(CloudService.instance.getLastSync() > 0);   // seen
        tap(label(scene(device), "Update"));
        // Robolectric records the started activity instead of opening it, so the link's action and
        // URI can be read back.
        Intent link = shadowOf(device.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/two", link.getDataString());

        // A day later a third item: the new list shows every item with its picture again.
        server.post("Third", "Third news", "https://example.com/three", picture);
        // Moves lastSync back one day (86,400,000 ms) on both the screen and the service in one
        // posted task, so both change between the same two frames.
        inGame(() -> {
            for (Object owner : new Object[] { ScoreSyncScreen.INSTANCE, CloudService.instance })
                setLong(owner, "lastSync", (Long) ref(owner, "lastSync") - 86400000L);
            return true;
        });
        // Going back to the title menu and reopening the news makes the screen load the list again
        // with the older sync time.
        device.key(android.view.KeyEvent.KEYCODE_BACK);
        assertTrue(device.waitFor(MainMenuScreen2.class));
        device.frames(60);
        tapButton(6);
        assertTrue(device.waitFor(ScoreSyncScreen.class));
        device.frames(90);
        rows.clear();
        collect(scene(device), rows);
        rows.removeIf(w -> (w.getTag() & 0xff) != 2);
        assertEquals(3, rows.size());
        for (Widget row : rows)
            assertTrue(((ContainerNode) row).getChild(0) instanceof SpriteNode);
    }

    /**
     * Unlike ref, this looks only at fields declared by the owner's own class, not by classes it
     * extends, and the field must take a long.
     */
    static void setLong(Object owner, String name, long value) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.setLong(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void promoCodeIsSentAndItsUnverifiedReplyRefused() throws Exception {
        GameServer server = GameServer.start();
        GameServer.Player me = server.join("Pilot");
        saveSession(me);
        // The server maps this code, so it accepts the request; the game must still show the
        // refusal message.
        server.codes.put("SPRING24", "trial");
        openProfile();
        tap("Enter the code");
        enterText(device, "SPRING24");
        assertEquals(1, server.redeemed.size());
        assertEquals("SPRING24", server.redeemed.get(0).get("code"));
        assertEquals("Pilot", server.redeemed.get(0).get("player"));
        assertEquals("Cannot Redeem Promocode", ref(scene(device), "text"));
        assertTrue(GameView.ready);   // still the trial
    }

    @Test
    public void aLoginReplyTheKeyDoesNotVerifyLeavesTheGameLoggedOut() throws Exception {
        // No session is saved here, so opening the leaderboard makes the game log in first.
        GameServer server = GameServer.start();
        start();
        assertTrue(device.waitFor(MainMenuScreen2.class));
        tap("LEADERBOARD");
        device.frames(60);
        assertEquals("Connection Failed", ref(scene(device), "text"));
        // initAtlases is expected to return false once the login reply has been turned down.
        assertFalse(CloudService.instance.initAtlases());
        assertFalse(server.logins.isEmpty());
        assertEquals(Platform.getUdid(), server.logins.get(0).get("udid"));
        assertEquals("radiant", server.logins.get(0).get("project"));
        // These are raw device pixels: the middle of the 800 by 480 landscape screen the
        // configuration sets, not the game view pixels that tap(x, y) takes.
        device.tap(400, 240);   // closes the message
        assertTrue(device.waitFor(MainMenuScreen2.class));
        openProfileFromTitle();
        assertEquals("Connection Failed", ref(scene(device), "text"));
    }

    // --- as a player does ---------------------------------------------------------------------

    /** A request's form body or query carries every name/value pair it is given, and a decimal or char value goes into its JSON. */
    @Test
    public void requestsCarryEveryPairAndDecimalValues() {
        String[] params = { "a", "1", "b", "2" };
        // The count 2 is the number of name/value pairs, so all four strings go into the body,
        // joined by = and &.
        assertEquals("a=1&b=2", new String(HttpRequest.createRequest(HttpRequest.POST, "http://h/p", params, 2).getBody()));
        assertEquals("http://h/p?a=1&b=2", HttpRequest.createRequest(HttpRequest.GET, "http://h/p", params, 2).getUrl());
        assertEquals("2.5", JsonUtils.toJson(2.5d));
        assertEquals("\"x\"", JsonUtils.toJson('x'));
    }

    /** The request digests hash the range given and write the MAC where asked; a copied SHA-1 carries its buffered bytes. */
    @Test
    public void requestDigestsHashAndWriteAtTheGivenOffsets() throws Exception {
        byte[] key = "key".getBytes(), data = "--the message".getBytes();
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        HmacDigest hmac = new HmacDigest(new Sha1Digest(), key);
        // Hashes from offset 2 for length minus 2 bytes, skipping the two leading dashes; the
        // platform's HmacSHA1 over the same slice is the reference.
        hmac.writeRange(data, 2, data.length - 2);
        byte[] out = new byte[24];
        // The 20-byte SHA-1 MAC lands at offsets 4 to 23 of out; the first four bytes are left out
        // of the comparison.
        hmac.readInto(out, 4);
        assertArrayEquals(mac.doFinal(Arrays.copyOfRange(data, 2, data.length)), Arrays.copyOfRange(out, 4, 24));
        Sha1Digest sha = new Sha1Digest(), copy = new Sha1Digest();
        sha.put(data);
        // The 13 bytes put are fewer than one 64-byte SHA-1 block, so they sit in the buffer; the
        // copy's digest matches only if copyFrom carries them.
        copy.copyFrom(sha);
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(data), copy.toBytes());
    }

    private void openProfile() throws Exception {
        start();
        assertTrue(device.waitFor(MainMenuScreen2.class));
        openProfileFromTitle();
    }

    private void openProfileFromTitle() throws Exception {
        tap("OPTIONS");
        assertTrue(device.waitFor(SettingsScreen.class));
        tap("PROFILE");
        assertTrue(device.waitFor(ProfileScreen.class));
        device.frames(60);
    }

    /** Types into the text entry dialog and presses OK. */
    private static void enterText(Device device, String text) {
        // Gives the game time to open its dialog before the latest one is looked up; the 60 frames
        // after OK let the reply be handled.
        device.run(200);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.frames(60);
    }

    private static void assertRow(Device device, String rank, String name, String score, boolean highlighted) throws Exception {
        Label nameLabel = label(scene(device), name);
        assertNotNull(name, nameLabel);
        // A row is the name label's grandparent; its first child holds the rank and its third the
        // score.
        ContainerNode row = nameLabel.getParent().getParent();
        assertEquals(rank, ref(row.getChild(0), "text"));
        assertEquals(score, ref(row.getChild(2), "text"));
        assertEquals(highlighted ? BaseScreen.highlightColor : BaseScreen.dimColor, ref(nameLabel, "color"));
    }

    // --- helpers: the screen's own widgets ------------------------------------------------------

    static void collect(Widget w, List<Widget> out) {
        // Collects depth first, each parent before its children, so label returns the first match
        // in that order.
        out.add(w);
        if (w instanceof ContainerNode)
            for (int i = 0; i < ((ContainerNode) w).getChildCount(); i++)
                collect(((ContainerNode) w).getChild(i), out);
    }

    /**
     * Matches the text field exactly, and returns null when no Label has that text.
     */
    static Label label(Widget root, String text) throws Exception {
        List<Widget> all = new ArrayList<Widget>();
        collect(root, all);
        for (Widget w : all)
            if (w instanceof Label && text.equals(ref(w, "text")))
                return (Label) w;
        return null;
    }

    /** The scene of the screen shown, once it has settled (a screen takes no input while it comes in). */
    static Widget settled(Device device) {
        device.frames(30);
        return scene(device);
    }

    void tap(String text) throws Exception {
        tap(label(settled(device), text));
    }

    /** Puts the player's session in the saved state (record 4), as CloudService.writeState and SaveFile write it. */
    static void saveSession(GameServer.Player p) throws Exception {
        // The body is written after an eight-byte placeholder, and the header is filled in last
        // because it holds the total length and a CRC32 of every byte after the header.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeLong(0);                       // header, below
        d.writeByte(4);                       // save format
        d.writeByte(1);                       // state version
        d.writeShort(4);
        for (int i = 0; i < 4; i++)
            d.writeInt(0);                    // no local best score waiting
        d.writeUTF("Radiant-googleplay-3.19.7");   // the device id CloudService makes: title, vendor, version
        d.writeUTF(p.session);
        d.writeLong(0);                       // never expires
        d.writeUTF(p.id);
        d.writeUTF(p.name);
        d.writeUTF(p.location);
        d.writeLong(0);                       // news never synchronized
        d.writeByte(0);
        byte[] b = bytes.toByteArray();
        // The header holds a two-byte marker, the total length as a short, then the CRC32 of bytes
        // 8 to the end.
        ByteBuffer.wrap(b).putShort((short) 0xFACE).putShort((short) b.length).putInt(CacheUtils.crc32(b, 8, b.length - 8));
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        dir.mkdirs();
        // File 4 in the app's files directory is the record the game reads; the tests call this
        // before start so the game loads it.
        Files.write(new File(dir, "4").toPath(), b);
    }
}
