/*
 * Picks, once from the running API level, the most capable SDK subclass and keeps it in instance.
 * This base class supplies the defaults for the oldest levels: most hooks do nothing, a vibrator
 * is assumed, and audio uses the music stream. The subclasses extend one another, each overriding
 * only the calls its level adds.
 */
package mojo;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

public class SDK {
    public static int sdkLevel;
    public static SDK instance;

    public static void detect() {
        sdkLevel = Build.VERSION.SDK_INT;
        // Checks run from the newest level down, so e.g. level 20 gets SDK19.
        if (sdkLevel >= 21) instance = createInstance("mojo.SDK21");
        else if (sdkLevel >= 19) instance = createInstance("mojo.SDK19");
        else if (sdkLevel >= 16) instance = createInstance("mojo.SDK16");
        else if (sdkLevel >= 14) instance = createInstance("mojo.SDK14");
        else if (sdkLevel >= 11) instance = createInstance("mojo.SDK11");
        else if (sdkLevel >= 9)  instance = createInstance("mojo.SDK9");
        else instance = new SDK();
    }

    private static SDK createInstance(String name) {
        try {
            // Loading by name means a class using newer APIs is resolved only on devices that
            // reach it; any failure leaves instance null.
            return (SDK) Class.forName(name).newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    public void attach(Activity a) {
    }

    public void start() {
    }

    public void stop() {
    }

    public boolean hasVibrator(Vibrator vibrator) {
        // The base class cannot query the hardware and reports a vibrator as present.
        return true;
    }

    public int getSource(MotionEvent e) {
        return 0;
    }

    public float getAxisValue(MotionEvent e, int axis) {
        return 0.0f;
    }

    public void setImmersive(View view, boolean immersive) {
    }

    public GameSurfaceView createSystemUi(Context context) {
        return new RenderThread(context);
    }

    public SoundPool createSoundPool() {
        // Allows up to seven sounds at once.
        return new SoundPool(7, AudioManager.STREAM_MUSIC, 0);
    }

    public MediaPlayer createMediaPlayer() {
        MediaPlayer mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        return mp;
    }
}
