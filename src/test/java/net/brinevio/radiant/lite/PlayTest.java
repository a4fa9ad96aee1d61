package net.brinevio.radiant.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.util.concurrent.atomic.AtomicBoolean;

import mojo.Sprite;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Playing a level, from the title menu to level complete or game over. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends LevelTest {

    /**
     * Casual level 1 from the title menu: the ship shoots the formation down (score, multiplier
     * up), touch steers, the cleared wave pays its bonus and opens the shop, the multiplier decays
     * in the asteroid field, the ship warps out and level select opens level 2 with level 1's best
     * score; the activity's pause writes it all to the save file.
     */
    @Test
    public void a_playsLevelOneToItsEnd() throws Exception {
        start();
        enterLevelOne(CASUAL);
        GameScene game = GameScene.instance;
        assertTrue(until(() -> get(game, "levelScore") > 0));
        // The multiplier rests at 10 (a lost life resets it there, as the hardcore test checks),
        // so above 10 means kills raised it.
        assertTrue(get(game, "multiplier") > 10);

        int x = game.hero.posX;
        // x 900 steers right and x 100 left; 5 frames are enough to see the ship move.
        touch(MotionEvent.ACTION_DOWN, 900, 300);
        device.frames(5);
        touch(MotionEvent.ACTION_UP, 900, 300);
        assertTrue(game.hero.posX > x);
        x = game.hero.posX;
        touch(MotionEvent.ACTION_DOWN, 100, 300);
        device.frames(5);
        touch(MotionEvent.ACTION_UP, 100, 300);
        assertTrue(game.hero.posX < x);

        assertTrue(until(() -> get(game, "state") == WARP));
        // Read at the warp, before the wave bonus is added.
        int score = get(game, "levelScore"), multiplier = get(game, "multiplier");
        assertTrue(show(UpgradeMenu.class));
        // The bonus is the multiplier times 100: with a multiplier of 15, the score rises by 1500.
        assertEquals(score + multiplier * 100, get(game, "levelScore"));
        leaveShop();
        assertTrue(until(() -> get(game, "multiplier") < multiplier));

        assertTrue(show(LevelSelectScreen.class));
        LevelSelectScreen levels = LevelSelectScreen.instance;
        // Zero-based: index 1 is level 2, now unlocked and selected.
        assertEquals(1, get(levels, "currentLevel"));
        assertEquals(1, get(levels, "maxUnlocked"));
        assertEquals(get(game, "levelScore"), ((int[]) ref(levels, "bestScores"))[0]);
        device.destroy();
        keepFiles();
    }

    /** Started again, level select still shows level 1's best score, and level 2 opens: PLAY on it
     *  answers (in the trial with the purchase offer), where on a locked level it does nothing. */
    @Test
    public void b_levelTwoStaysOpenAfterARestart() throws Exception {
        restoreFiles();
        start();
        assertTrue(show(MainMenuScreen2.class));
        tapButton(1);
        assertTrue(show(DifficultyMenu.class));
        tapButton(CASUAL);
        assertTrue(show(LevelSelectScreen.class));
        LevelSelectScreen levels = LevelSelectScreen.instance;
        assertTrue(((int[]) ref(levels, "bestScores"))[0] > 1000);
        RectRegistry buttons = (RectRegistry) ref(levels, "buttons");
        tapZone(buttons, 4);
        assertEquals(1, get(levels, "currentLevel"));
        tapZone(buttons, 2);
        // PLAY on an open level answers; in the trial the answer is the purchase offer.
        assertTrue(show(TrialPurchaseScreen.class));
    }

    /** The save streams read and write at the offsets they are given, within the length given. */
    @Test
    public void b_saveStreamsReadAndWriteAtTheirOffsets() {
        byte[] bytes = { 1, 2, 3, 4, 5, 6 };
        DataStream in = new DataStream();
        // Offset 2, length 2: only bytes 3 and 4 can be read, and a third read must throw.
        in.setBuffer(bytes, 2, 2);
        assertEquals(3, in.readByte());
        assertEquals(4, in.readByte());
        assertThrows(RuntimeException.class, in::readByte);
        DataStream out = new DataStream(4);
        // Two bytes from offset 3 of the source (4 and 5) go to the start of a 4-byte buffer; the
        // rest stays 0.
        out.writeBytes(bytes, 3, 2);
        assertArrayEquals(new byte[] { 4, 5, 0, 0 }, out.getBuffer());
    }

    /**
     * Hardcore: enemies enter and shots fly faster, any hit costs a life, a lost life brings a
     * short invulnerability, a smart bomb on the formation's last spawn still ends the wave, and
     * with no lives left a tap goes back to level select. Then casual in the same run: the speeds
     * are back, a hit costs health and a life goes only with the last of it (and resets the
     * multiplier), and with no lives left a tap restarts the level from its last save.
     */
    @Test
    public void c_losingEveryLifeLandsWhereTheModeSays() {
        start();
        enterLevelOne(HARDCORE);
        GameScene game = GameScene.instance;
        Board ship = game.hero;
        // Runs each frame until it returns true, at which point bombed reads true. It fires once,
        // when the formation is in phase 0 and has spawned its whole total.
        AtomicBoolean bombed = eachFrame(() -> {
            WaveSpawner formation = (WaveSpawner) first(a -> a instanceof WaveSpawner);
            int spawned = 0;
            // With no formation yet, an empty array keeps the sum at 0.
            for (int n : formation == null ? new int[0] : (int[]) ref(formation, "spawnCounts"))
                spawned += n;
            if (formation == null || get(formation, "phase") != 0 || spawned < formation.getTotal())
                return false;
            ship.applyBonus(8);
            return true;
        });
        int hardEnemy = step(PlayTest::entering);
        assertTrue(until(bombed::get));
        HomingMissile shot = shoot(300);
        int hardShot = step(() -> shot);
        assertTrue(until(() -> ship.lives == 2));
        // In hardcore a hit costs a whole life and leaves health at 100.
        assertEquals(100, get(ship, "health"));
        assertTrue(ship.invulnerable);
        // Shots during the invulnerability must not cost a second life.
        shoot(40);
        device.frames(10);
        assertEquals(2, ship.lives);
        assertTrue(show(UpgradeMenu.class));
        leaveShop();
        loseAllLives(1);
        assertTrue(until(() -> get(game, "state") == GAME_OVER));
        tap(500, 300);
        assertTrue(show(LevelSelectScreen.class));

        tapButton(1);
        enterLevelOne(CASUAL);
        HomingMissile casualShot = shoot(300);
        // Casual shots move at 4/5 of hardcore speed: 10 per tick in hardcore gives 8 in casual.
        assertEquals(hardShot * 4, step(() -> casualShot) * 5);
        // In casual a hit costs 5 health: 100 becomes 95.
        assertTrue(until(() -> get(ship, "health") == 95));
        assertEquals(3, ship.lives);
        // Casual enemies enter at 2/3 of hardcore speed; the margin of 8 allows for uneven path
        // steps.
        assertTrue(Math.abs(hardEnemy * 2 - step(PlayTest::entering) * 3) < 8);
        // The multiplier must be above 10 first, or the reset to 10 below would prove nothing.
        assertTrue(until(() -> get(game, "multiplier") > 10 && inGame(() -> first(a -> a instanceof WaveSpawner) == null)));
        // Leaves health at 5: from 95, i runs from 19 down to 2, which is 18 shots and 90 health.
        for (int i = get(ship, "health") / 5; i > 1; i--)
            shoot(40);
        assertTrue(until(() -> get(ship, "health") == 5));
        assertEquals(3, ship.lives);
        shoot(40);
        assertTrue(until(() -> ship.lives == 2));
        assertEquals(10, get(game, "multiplier"));
        assertTrue(show(UpgradeMenu.class));
        leaveShop();
        loseAllLives(20);
        assertTrue(until(() -> get(game, "state") == GAME_OVER));
        int score = get(game, "levelScore");
        tap(500, 300);
        passIntro();
        // A restart from the last save: back at wave index 1 with the lives and score that save
        // had.
        assertEquals(1, get(game, "waveIndex"));
        assertEquals(2, ship.lives);
        assertEquals(score, get(game, "levelScore"));
    }

    /** Colliders: an object removed twice leaves the others of its size in the grid. */
    @Test
    public void d_gridKeepsTheOthersWhenAnObjectIsRemovedTwice() {
        SpatialGrid grid = new SpatialGrid();
        GameObject[] o = new GameObject[3];
        for (int i = 0; i < 3; i++) {
            o[i] = new GameObject();
            o[i].vx = o[i].vy = 32;
            grid.insert(o[i]);
        }
        grid.remove(o[0]);
        grid.remove(o[0]);
        // All three have the same size, so they share one level list (index 5). The second remove
        // must not take another object out.
        assertEquals(2, ((int[]) ref(grid, "levelCounts"))[5]);
        GameObject[] level = ((GameObject[][]) ref(grid, "levelLists"))[5];
        // Removal moves the last entry into the freed slot, so o[2] now sits where o[0] was.
        assertTrue(level[0] == o[2] && level[1] == o[1]);
    }

    /** Vertex blocks: two freed top-size blocks are handed out again, not new ones past them. */
    @Test
    public void e_allocatorReusesFreedTopSizeBlocks() {
        BuddyAllocator pool = new BuddyAllocator(16, 4096);
        int a = pool.allocate(4096), b = pool.allocate(4096);
        pool.free(a);
        pool.free(b);
        int c = pool.allocate(4096), d = pool.allocate(4096);
        // Both blocks come back with the same two offsets, in either order.
        assertEquals(a + b, c + d);
        assertTrue(c == a || c == b);
    }

    /** An animation set of frames 4 to 7 at 3 ticks per frame shows each frame 3 ticks, then holds the last. */
    @Test
    public void f_animationHoldsEachFrameForItsRate() throws Exception {
        Sprite sprite = new Sprite();
        java.lang.reflect.Field anchors = Sprite.class.getDeclaredField("anchors");
        anchors.setAccessible(true);
        // Frames 4 to 7 at 3 ticks each: 4, 5 and 6 show three times each, and 7 holds for the
        // rest of the 14 updates.
        anchors.set(sprite, new short[] { 4, 7, 3 });
        SpriteAnimation animation = new SpriteAnimation();
        animation.setFrames(sprite);
        animation.loadSet(0);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < 14; i++) {
            animation.update();
            shown.append(get(animation, "currentFrame"));
        }
        assertEquals("44455566677777", shown.toString());
    }

    /** An enemy moving along its entry path (its first update holds it at the path's start). */
    private static SpriteAnimation entering() {
        // pathPos > 0 skips the first update, which holds the enemy at the path's start and would
        // measure a zero step.
        return (SpriteAnimation) first(a -> a instanceof Enemy2 && ((Enemy2) a).phase == 1 && get(a, "pathPos") > 0);
    }

    /** In the second wave, shots of the given count at the ship each time its invulnerability ends. */
    private void loseAllLives(int shots) {
        GameScene game = GameScene.instance;
        assertTrue(until(() -> get(game, "waveIndex") == 1 && get(game, "state") == PLAYING));
        // Each round waits out the invulnerability, since shots that land during it cost nothing.
        while (game.hero.lives > 0) {
            assertTrue(until(() -> !game.hero.invulnerable));
            for (int i = 0; i < shots; i++)
                shoot(40);
            device.frames(5);
        }
    }

    /** A level's popup text fills its placeholders after a plain dollar sign too. */
    @Test
    public void d_popupTextsExpandAfterAPlainDollar() {
        ObjectKeyHashMap keys = new ObjectKeyHashMap();
        keys.put("pause", "ESC");
        // A "$" not followed by "{" stays as written; only ${pause} is replaced.
        assertEquals("$1 or ESC to pause", TextUtil.expandTemplate("$1 or ${pause} to pause", keys));
    }

    /** Equal draw transforms (a turn by a zero sine and a plain scale) hash alike. */
    @Test
    public void e_equalDrawTransformsHashAlike() {
        FloatTransform turned = new FloatTransform(), scaled = new FloatTransform();
        turned.setRotationScale(1f, 0f, 1f, 1f);
        scaled.setScale(1f, 1f);
        // Equal transforms must hash alike, as the contract between equals and hashCode requires.
        assertEquals(scaled, turned);
        assertEquals(scaled.hashCode(), turned.hashCode());
    }
}
