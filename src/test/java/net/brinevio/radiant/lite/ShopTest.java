package net.brinevio.radiant.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import mojo.GameView;

import org.junit.Test;

/** The shop between waves. */
public class ShopTest extends LevelTest {

    /**
     * Level 1's first wave ends in the shop with the level's cash (the ship steers clear of the
     * formation's drops): TWIN GUN is bought (cash falls by its price, LEVEL 1/1) and the ship
     * fires its pairs in the next wave; bought out it cannot be bought again, nor GUN UPGRADE
     * dearer than the cash left; ESC (past the trial's purchase offer) goes on into the next wave,
     * where the weapon arc stands the game still and releasing on the gun's icon takes the gun.
     */
    @Test
    public void buysBetweenWaves() {
        start();
        enterLevelOne(CASUAL);
        GameScene game = GameScene.instance;
        Board ship = game.hero;
        // Waits for score and for no Enemy2 left, then steers left, clear of the formation's
        // drops.
        assertTrue(until(() -> get(game, "levelScore") > 0 && inGame(() -> first(a -> a instanceof Enemy2) == null)));
        touch(MotionEvent.ACTION_DOWN, 100, 300);
        device.frames(20);
        touch(MotionEvent.ACTION_UP, 100, 300);

        assertTrue(show(UpgradeMenu.class));
        UpgradeMenu shop = (UpgradeMenu) device.screen();
        ItemRow[] rows = (ItemRow[]) ref(shop, "rows");
        assertEquals(200, ship.score);
        assertEquals(100, rows[0].cost);
        // shownStat keeps the current level in the low 16 bits and the maximum above them: 1 | 2
        // << 16 is LEVEL 1/2.
        assertEquals(1 | 2 << 16, rows[0].shownStat);
        assertEquals(150, rows[1].cost);
        assertEquals(0, rows[1].shownStat);
        tapRow(shop, 1);
        tapShop(true);
        // 200 cash minus TWIN GUN's 150 leaves 50; the row now shows LEVEL 1/1, bought out.
        assertEquals(50, ship.score);
        assertEquals(1 | 1 << 16, rows[1].shownStat);
        // A second buy of the bought-out row must change nothing.
        tapShop(true);
        tapRow(shop, 0);
        tapShop(true);
        // GUN UPGRADE costs 100, more than the 50 left, so cash and level stay.
        assertEquals(50, ship.score);
        assertEquals(1 | 2 << 16, rows[0].shownStat);

        leaveShop();
        assertTrue(until(() -> get(game, "waveIndex") == 1 && volley() > 0));
        assertEquals(2, volley());
        // A touch 16 pixels above the ship opens the weapon arc, which stops the ticks.
        touch(MotionEvent.ACTION_DOWN, ship.posX >> 16, (ship.posY >> 16) - 16);
        int tick = GameScene.tickCount;
        device.frames(10);
        assertEquals(tick, GameScene.tickCount);
        int[] icons = (int[]) ref(ship, "slotPositions");
        touch(MotionEvent.ACTION_MOVE, icons[0], icons[1]);
        touch(MotionEvent.ACTION_UP, icons[0], icons[1]);
        assertEquals(0, ship.dragState);
        device.frames(15);
        assertEquals(1, volley());
    }

    /** Taps the middle of a row, where UpgradeMenu lays its rows out. */
    private void tapRow(UpgradeMenu shop, int row) {
        // Rows start at rowStartY and are rowHeight apart; this taps the row's line at mid-width.
        int height = get(shop, "rowHeight");
        tap(GameView.viewWidth / 2, get(shop, "rowStartY") + row * height);
    }

    /** How many shots the ship's newest volley has (its shots nearest the ship). */
    private int volley() {
        int[] count = new int[2];
        inGame(() -> {
            GameScene game = GameScene.instance;
            for (int i = 0, n = game.actorCount(); i < n; i++) {
                GameObject a = game.actors()[i];
                // Counts only live HomingMissiles whose low 16 flag bits are 16.
                if (a.alive == 0 || !(a instanceof HomingMissile) || (a.collisionFlags & 0xFFFF) != 16)
                    continue;
                int y = ((HomingMissile) a).state.translateY;
                // The largest translateY is the newest volley. A larger y restarts the count, and
                // shots at that same y add to it.
                if (count[0] == 0 || y > count[1]) {
                    count[0] = 0;
                    count[1] = y;
                }
                if (y == count[1])
                    count[0]++;
            }
            return true;
        });
        return count[0];
    }
}
