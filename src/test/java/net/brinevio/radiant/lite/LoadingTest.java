/*
 * Starts the app once in its own process and, when the title menu shows, checks what loading left
 * behind. It checks which class each fixed ObjectTable index holds, the singletons and static
 * state the readers set, the fonts, the sprite anchors and the first text entry. Each check names
 * the index or value it needs, so a failure points at the entry that moved or changed kind.
 */
package net.brinevio.radiant.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import mojo.Curve;
import mojo.GameView;
import mojo.ObjectTable;
import mojo.Sprite;
import mojo.TextLabel;
import mojo.TextLayout2;
import mojo.TextWrapper;
import org.junit.Test;

/** MainActivity loads the packed data through all six steps, to the title menu. */
public class LoadingTest extends GameTest {

    /**
     * Fails on the first index whose entry is not an instance of the type. The message carries the
     * index and the entry; a null entry fails too, since isInstance is false for null.
     */
    static void expect(Class<?> type, int... indices) {
        for (int i : indices)
            assertTrue(i + ": " + ObjectTable.get(i), type.isInstance(ObjectTable.get(i)));
    }

    /**
     * Both ends are inclusive, so 220 to 907 checks 688 entries.
     */
    static void expectRange(Class<?> type, int first, int last) {
        for (int i = first; i <= last; i++)
            expect(type, i);
    }

    @Test
    public void loadsToTheTitleMenu() {
        start();
        // Everything below reads state left by the load run that reached the title menu.
        assertTrue(device.waitFor(MainMenuScreen2.class));
        assertTrue(MainGame.instance2.isActive());

        // The fixed indices the code reads, at the class it casts them to.
        expect(RecyclableRecord.class, 0);
        expect(Marker.class, 5, 16, 17, 18, 19, 20, 21);
        expect(UpgradeMenu.class, 15);
        expect(Curve.class, 104, 105, 908, 919, 921);
        expectRange(Curve.class, 220, 907);
        expect(LevelSelectScreen.class, 204);
        expectRange(FadeSequence.class, 205, 208);
        expect(SpriteGroup.class, 210);
        expect(Board.class, 920);
        expect(ArrayHolder.class, 925, 1177, 1178, 1179);
        expectRange(TextureList.class, 928, 938);
        expectRange(TextureList.class, 945, 950);
        expectRange(TextureList.class, 958, 960);
        expect(TextureList.class, 962, 963, 966, 969);
        expectRange(TextHolder.class, 1171, 1176);
        // Entry 1179 must hold exactly four elements, while 925, 1177 and 1178 need at least two
        // each.
        assertEquals(4, ArrayHolder.getArrayOf(1179).length);
        assertTrue(ArrayHolder.getArrayOf(925).length >= 2 && ArrayHolder.getArrayOf(1177).length >= 2
            && ArrayHolder.getArrayOf(1178).length >= 2);

        // What the other readers set: levels, store item, services, About, carousel, purchase.
        assertSame(ObjectTable.get(204), LevelSelectScreen.instance);
        assertEquals(2, LevelSelectScreen.instance.levels.length);
        assertNotNull(StoreItem.isBackupFile("trial"));
        assertTrue(GameServiceBase.definitions.hasAchievements());
        for (int mode = 0; mode < 3; mode++)
            assertNotNull(GameServiceBase.definitions.getLeaderboardByType(mode));
        assertNotNull(PageMenu.current);
        assertNotNull(CarouselScreen.current.title3);
        assertNotNull(TrialPurchaseScreen.instance);

        // Fonts (TextWrapper.getFont 2 and 3 draw the score) and the sprites the code names.
        assertTrue(TextWrapper.getFont(2) instanceof TextLayout2 && TextWrapper.getFont(3) instanceof TextLayout2);
        assertTrue(TextWrapper.getFont(1) instanceof TextLabel);
        assertTrue(Sprite.getSprite(36).getAnchorCount() >= 3);
        assertTrue(Sprite.getSprite(0).getAnchorCount() >= 4);
        // Sprites 1, 28 and 37 each need at least one anchor.
        for (int id : new int[] { 1, 28, 37 })
            assertTrue(Sprite.getSprite(id).getAnchorCount() >= 1);
        assertEquals("music.wav", GameView.getText(0));
    }
}
