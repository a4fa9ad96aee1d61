/*
 * Builds audio objects with game usage and music content attributes: the sound pool allows seven
 * streams like the base class, and every media player shares one attributes object built on first
 * use.
 */
package mojo;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.View;

public class SDK21 extends SDK19 implements View.OnSystemUiVisibilityChangeListener, Runnable {
    private static AudioAttributes audioAttributes;

    @Override
    public final SoundPool createSoundPool() {
        AudioAttributes attribs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        return new SoundPool.Builder().setAudioAttributes(attribs).setMaxStreams(7).build();
    }

    @Override
    public final MediaPlayer createMediaPlayer() {
        // Built on first call and kept in a static field, so later players reuse it.
        if (audioAttributes == null) audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        MediaPlayer mp = new MediaPlayer();
        mp.setAudioAttributes(audioAttributes);
        return mp;
    }
}
