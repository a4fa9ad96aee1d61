package host;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import com.google.android.gms.games.LocalGamesService;

import mojo.GameSurfaceView;
import mojo.GameView;
import mojo.Widget;
import net.brinevio.radiant.lite.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android host's part of running the game under Robolectric, as a device does it: it declares
 * the game's Play Games achievements, creates MainActivity (its size and kind come from the
 * caller's Robolectric qualifiers), delivers the surface callbacks once the activity has resumed,
 * keeps the main looper turning while the game's own render thread runs its frames, carries the
 * lifecycle when the activity finishes, and passes the user's input to the activity. Used by the
 * start example and by the tests.
 */
public final class Device {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final SurfaceView surface;
    private boolean destroyed;
    /** Set when the process was to end but the host (a test) refused it. */
    public boolean exitRefused;

    private Device(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.surface = find(activity.getWindow().getDecorView());
    }

    /** Starts the game on a phone with a touchscreen and the Play Store. */
    public static Device start() {
        return start(true, true);
    }

    public static Device start(boolean playStore, boolean touchscreen) {
        Application app = (Application) RuntimeEnvironment.getApplication();
        GameServer.start();   // the game's own server and analytics, on this machine
        if (playStore)
            PlayStore.install(app);
        // The achievements the game's data names, as its Play Games console declares them; the game reports
        // percentages (GameServiceBase.reportAchievementProgressById), so its incremental ones have 100 steps.
        LocalGamesService.defineAchievement("ach_waves", 100);
        LocalGamesService.defineAchievement("ach_flawless", 0);
        LocalGamesService.defineAchievement("ach_levels", 100);
        LocalGamesService.defineAchievement("ach_hardcore", 0);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, touchscreen);
        // The system's UI mode type follows the device's configuration (qualifier "television" for a TV).
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(app.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK);
        Device device = new Device(Robolectric.buildActivity(MainActivity.class).setup());
        device.deliverSurface();
        return device;
    }

    private void deliverSurface() {
        if (surface == null || activity.isFinishing())
            return;
        SurfaceHolder holder = surface.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, surface.getWidth(), surface.getHeight());
            // A surface given a fixed size (SurfaceHolder.setFixedSize, which Robolectric's holder
            // does not keep) changes once more to that size, as on a device.
            int[] fixed = fixedSize();
            if (fixed[0] != 0)
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, fixed[0], fixed[1]);
        }
    }

    /** The fixed surface size the game asked for (GameSurfaceView's fixedWidth, fixedHeight); 0 when none. */
    private static int[] fixedSize() {
        try {
            Field width = GameSurfaceView.class.getDeclaredField("fixedWidth"), height = GameSurfaceView.class.getDeclaredField("fixedHeight");
            width.setAccessible(true);
            height.setAccessible(true);
            return new int[] { width.getInt(null), height.getInt(null) };
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SurfaceView find(View view) {
        if (view instanceof SurfaceView)
            return (SurfaceView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SurfaceView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The screen the game shows (the target of a running transition); null before the game's init. */
    public Widget screen() {
        try {
            return GameView.instance.getScreen();
        } catch (NullPointerException beforeInit) {
            return null;
        }
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Turns the main looper while the render thread runs, for the given real time, or until the
     * activity is destroyed. When the game finishes the activity, the host pauses, stops and
     * destroys it, as the system does.
     */
    public void run(long millis) {
        long end = System.nanoTime() + millis * 1000000L;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (activity.isFinishing() && !destroyed) {
                destroy();
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.nanoTime() < end && !destroyed);
    }

    /** Pauses, stops and destroys the activity, as the system does when it ends; the game then ends its process. */
    public void destroy() {
        if (destroyed)
            return;
        destroyed = true;
        try {
            controller.pause().stop().destroy();
        } catch (SecurityException refused) {
            exitRefused = true;
        }
    }

    /** Runs until the given number of game frames have been updated (or 10 s pass). */
    public void frames(int count) {
        int target = GameView.frameCount + count;
        long end = System.nanoTime() + 10000000000L;
        while (GameView.frameCount < target && !destroyed && System.nanoTime() < end)
            run(5);
    }

    /** Runs until the screen shown is of the given class; returns whether it is (within 15 s). */
    public boolean waitFor(Class<?> screenClass) {
        long end = System.nanoTime() + 15000000000L;
        while (!screenClass.isInstance(screen()) && !destroyed && System.nanoTime() < end)
            run(10);
        return screenClass.isInstance(screen());
    }

    public void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A tap at x,y in surface pixels: down, a few frames, up, a few frames. */
    public void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        frames(3);
        touch(MotionEvent.ACTION_UP, x, y);
        frames(3);
    }

    /** A key press and release, each followed by a few frames. */
    public void key(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        frames(3);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        frames(3);
    }
}
