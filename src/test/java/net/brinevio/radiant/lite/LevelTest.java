package net.brinevio.radiant.lite;

import static org.junit.Assert.assertTrue;

import host.Device;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import mojo.CacheUtils;
import mojo.GameView;
import mojo.ObjectTable;
import mojo.Platform;
import mojo.QuadSprite;
import mojo.Task;

/**
 * What the tests of a level share: a player's taps where the screens lay their buttons out (in the
 * game's view pixels), the way from the title menu into level 1, and the game's own thread (tasks
 * posted with Platform.post) for what a test must do or read inside the running game.
 */
abstract class LevelTest extends GameTest {
    /** DifficultyMenu's caption ids. */
    static final int SURVIVAL = 2, CASUAL = 3, HARDCORE = 4;
    /** GameScene's states: a wave playing, the wave cleared (warp-out), game over. */
    static final int PLAYING = 4, WARP = 3, GAME_OVER = 8;
    /** The enemies' shot in the data (GameData.ENEMY_SHOT). */
    static final int ENEMY_SHOT = 6;

    /** The field of this name, declared in the owner's class or one it extends. */
    static Object ref(Object owner, String name) {
        // Walks up from the owner's own class, so a field in a subclass hides one of the same name
        // further up.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass())
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException next) {
            } catch (ReflectiveOperationException e) {
                // Any reflection failure other than a missing field ends the search.
                throw new IllegalStateException(e);
            }
        throw new IllegalStateException("no field " + name);
    }

    static int get(Object owner, String name) {
        // Only for int fields: their value comes boxed as an Integer.
        return (Integer) ref(owner, name);
    }

    void touch(int action, int x, int y) {
        // invScaleX and invScaleY are 16.16 and the multiplication comes before the shift: with
        // invScaleX 0x20000 (2.0), view x 100 becomes 200. Two frames let the game take the event.
        device.touch(action, x * GameView.invScaleX >> 16, y * GameView.invScaleY >> 16);
        device.frames(2);
    }

    void tap(int x, int y) {
        device.tap(x * GameView.invScaleX >> 16, y * GameView.invScaleY >> 16);
    }

    /** The widget with this tag in a screen's scene, the one nearest its top (any kind: button, slider, toggle, image). */
    static Widget widget(Widget scene, int tag) {
        // Breadth-first, so the match nearest the top wins; the scene itself never matches, even
        // with the tag.
        ArrayDeque<Widget> queue = new ArrayDeque<Widget>();
        queue.add(scene);
        while (!queue.isEmpty()) {
            Widget w = queue.poll();
            if (w.getTag() == tag && w != scene)
                return w;
            for (int i = 0; w instanceof ContainerNode && i < ((ContainerNode) w).getChildCount(); i++)
                queue.add(((ContainerNode) w).getChild(i));
        }
        return null;
    }

    /** The scene of the screen shown. */
    static Widget scene(Device device) {
        return ((GameScreen) device.screen()).scene;
    }

    /** The widget with this tag on the shown screen. */
    Widget widget(int tag) {
        return widget(scene(device), tag);
    }

    /** Taps the middle of the widget where the shown screen's layout put it. */
    void tap(Widget w) {
        mojo.Rect r = w.getBounds();   // x, y, width, height
        // With bounds (10, 20, 100, 40) the tap lands at (60, 40).
        tap(r.left + r.right / 2, r.top + r.bottom / 2);
    }

    /** Taps the button (or other widget) with this id. */
    void tapButton(int id) {
        tap(widget(id));
    }

    /** Taps the zone with this id of a screen's RectRegistry (entries of id, x, y, width, height). */
    void tapZone(RectRegistry zones, int id) {
        int[] e = (int[]) ref(zones, "entries");
        int i = 0;
        // Entries are five ints each, and the id must be among them.
        while (e[i] != id)
            i += 5;
        tap(e[i + 1] + e[i + 3] / 2, e[i + 2] + e[i + 4] / 2);
    }

    /** The shop's ESC (bottom left) or BUY (bottom right) button, as UpgradeMenu lays them out. */
    void tapShop(boolean buy) {
        QuadSprite b = CacheUtils.getImage(22);
        // Both shop buttons sit in the bottom corners at the size of image 22; the tap goes to the
        // middle of one.
        tap(buy ? GameView.viewWidth - b.getWidth() / 2 : b.getWidth() / 2, GameView.viewHeight - b.getHeight() / 2);
    }

    boolean until(BooleanSupplier condition) {
        // Gives up after 60 seconds, or as soon as the device is destroyed; the last check is the
        // answer.
        long end = System.nanoTime() + 60000000000L;
        while (!condition.getAsBoolean() && !device.isDestroyed() && System.nanoTime() < end)
            device.run(5);
        return condition.getAsBoolean();
    }

    /** Waits until the screen is shown, its transition over. */
    boolean show(Class<?> screen) {
        boolean shown = until(() -> screen.isInstance(device.screen()));
        // 25 more frames let the screen's transition end before any tap.
        device.frames(25);
        return shown;
    }

    /** From the title menu, START, the mode, PLAY on level 1 and its intro, into the game. */
    void enterLevelOne(int mode) {
        assertTrue(show(MainMenuScreen2.class));
        tapButton(1);
        assertTrue(show(DifficultyMenu.class));
        tapButton(mode);
        assertTrue(show(LevelSelectScreen.class));
        tapZone((RectRegistry) ref(LevelSelectScreen.instance, "buttons"), 2);
        passIntro();
    }

    void passIntro() {
        assertTrue(show(FadeSequence.class));
        // At most five taps, each followed by 20 frames, to get past the intro's pages.
        for (int i = 0; i < 5 && device.screen() instanceof FadeSequence; i++) {
            tap(GameView.viewWidth / 2, GameView.viewHeight / 2);
            device.frames(20);
        }
        assertTrue(show(GameScene.class));
    }

    /** ESC in the shop: in the trial the purchase offer comes first, and its NO goes on with the game. */
    void leaveShop() {
        tapShop(false);
        assertTrue(show(TrialPurchaseScreen.class));
        tapButton(2);
        assertTrue(show(GameScene.class));
    }

    /** Runs the check on the game's thread before each frame until it returns true; the flag tells when. */
    static AtomicBoolean eachFrame(BooleanSupplier check) {
        AtomicBoolean done = new AtomicBoolean();
        Platform.post(new Task() {
            @Override
            public void run() {
                // Posts itself again until the check holds, so it runs once a frame on the game's
                // thread; the flag carries the outcome to the test thread.
                if (check.getAsBoolean())
                    done.set(true);
                else
                    Platform.post(this);
            }
        });
        return done;
    }

    boolean inGame(BooleanSupplier check) {
        AtomicBoolean result = new AtomicBoolean();
        // The check runs once on the game's thread; its answer crosses threads in result.
        assertTrue(until(eachFrame(() -> {
            result.set(check.getAsBoolean());
            return true;
        })::get));
        return result.get();
    }

    /** How far (16.16) the actor picked moves down in one game tick, seen on two frames in a row. */
    int step(Supplier<SpriteAnimation> pick) {
        SpriteAnimation[] seen = new SpriteAnimation[1];
        int[] at = new int[4];
        assertTrue(until(eachFrame(() -> {
            SpriteAnimation actor = pick.get();
            // A first sighting, or a new actor, fills at[0] and at[1]; the next frame with the
            // same actor fills at[2] and at[3].
            boolean again = actor != null && actor == seen[0];
            at[again ? 2 : 0] = GameScene.tickCount;
            at[again ? 3 : 1] = actor == null ? 0 : actor.state.translateY;
            seen[0] = actor;
            return again;
        })::get));
        // The two sightings must fall on different ticks, or the division throws. Example:
        // translateY up by 0x80000 over one tick is a step of 8 px.
        return (at[3] - at[1]) / (at[2] - at[0]);
    }

    /** An enemy shot, fired as Enemy2.fire fires one (8 px a tick down), from dy pixels above the ship. */
    HomingMissile shoot(int dy) {
        HomingMissile[] shot = new HomingMissile[1];
        inGame(() -> {
            GameScene game = GameScene.instance;
            shot[0] = (HomingMissile) ((GameObject) ObjectTable.get(ENEMY_SHOT)).obtain();
            shot[0].setFlags(32);
            // Positions and speed are 16.16: dy << 16 is dy pixels above the hero, 8 << 16 falls 8
            // pixels a tick.
            shot[0].launch(game.hero.posX, game.hero.posY - (dy << 16), 0, 8 << 16, 0, 0);
            game.addActor(shot[0]);
            return true;
        });
        return shot[0];
    }

    /** The first actor in play that passes the test (on the game's thread). */
    static GameObject first(Predicate<GameObject> test) {
        GameScene game = GameScene.instance;
        for (int i = 0, n = game.actorCount(); i < n; i++)
            if (game.actors()[i].alive != 0 && test.test(game.actors()[i]))
                return game.actors()[i];
        return null;
    }
}
