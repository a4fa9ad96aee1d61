/*
 * Plays sound on Android, using a MediaPlayer for one music track at a time and a SoundPool for
 * short effects. initialize must run before any effect is loaded or played, since it creates the
 * pool and registers this object for load callbacks. Effect loads run one at a time: queueLoad
 * starts one load and queues the rest, and each onLoadComplete starts the next. toGain turns
 * volume percentages into linear gains for both the music player and effect playback.
 */
package mojo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.ArrayDeque;

public final class LegacySoundEngine extends SoundEngine implements MediaPlayer.OnCompletionListener, SoundPool.OnLoadCompleteListener {
    private float effectGain = 1f;
    private MediaPlayer musicPlayer;
    private SoundPool soundPool;
    private boolean musicReady;
    private MusicTrack currentMusic;
    /**
     * True while a SoundPool load is in flight; it is guarded by the pendingEffects lock together
     * with the queue.
     */
    private boolean soundLoading;
    private final ArrayDeque pendingEffects = new ArrayDeque();

    @Override
    public final void initialize() {
        soundPool = SDK.instance.createSoundPool();
        soundPool.setOnLoadCompleteListener(this);
    }

    @Override
    public final void shutdown() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        if (currentMusic != null) {
            SoundEngine.instance.stopMusic(currentMusic);
            currentMusic = null;
        }
    }

    @Override
    public final void pause() {
        if (musicPlayer != null)
            musicPlayer.pause();
        if (soundPool != null)
            soundPool.autoPause();
    }

    @Override
    public final void resume() {
        if (musicPlayer != null)
            musicPlayer.start();
        if (soundPool != null)
            soundPool.autoResume();
    }

    // maps 0..100 percent onto -50..0 dB
    private static float toGain(int volumePercentage) {
        // 0 returns 0 for silence instead of the -50 dB gain of about 0.0032; 100 gives 1.0, and
        // 50 gives 10^-1.25, about 0.056.
        return volumePercentage == 0 ? 0 : (float)Math.pow(
                10,
                -(50f - volumePercentage * 50f / 100f) / 20f);
    }

    @Override
    public final void playMusic(MusicTrack track) {
        // Skips reloading when the same track is already playing; after completion musicReady is
        // false, so the same track is loaded again.
        if (currentMusic != track || !musicReady) {
            if (currentMusic != null) {
                SoundEngine.instance.stopMusic(currentMusic);
                currentMusic = null;
            }

            musicReady = false;

            try {
                // If the asset cannot be opened, nothing plays and currentMusic stays null.
                AssetFileDescriptor afd = Platform.openAssetDescriptor(track.path);
                if (afd != null) {
                    musicPlayer = SDK.instance.createMediaPlayer();
                    musicPlayer.setOnCompletionListener(this);
                    // The clip's looping flag is passed on to the player.
                    musicPlayer.setLooping(track.looping);

                    float gain = toGain(musicVolume);
                    musicPlayer.setVolume(gain, gain);

                    // The data source must be set before the descriptor is closed.
                    musicPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();

                    // prepare blocks until the track is ready, so start can follow at once.
                    musicPlayer.prepare();
                    musicPlayer.start();

                    // Reached only if no call above threw; an exception leaves musicReady false
                    // and currentMusic null.
                    musicReady = true;
                    currentMusic = track;
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public final void stopMusic(MusicTrack track) {
        // Stops only the track currently loaded; a request for any other track does nothing.
        if (track == currentMusic && musicPlayer != null) {
            try {
                musicPlayer.stop();
                musicPlayer.release();
            } catch (Exception ignored) {
            }

            // Clearing the player keeps pause and resume from touching a released instance.
            musicPlayer = null;
            musicReady = false;
            currentMusic = null;
        }
    }

    @Override
    public final void applyMusicVolume(int musicVolume) {
        if (musicPlayer != null) {
            // Reads the static volume, which setMusicVolume assigns before calling here, so on
            // that path it equals the argument.
            float gain = toGain(SoundEngine.musicVolume);
            musicPlayer.setVolume(gain, gain);
        }
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        // Marks the track finished so the next playMusic for it reloads; listeners receive code 3.
        musicReady = false;
        if (currentMusic != null)
            currentMusic.notifyListeners(3, null);
    }

    @Override
    public final void queueLoad(SoundEffect effect) {
        synchronized (pendingEffects) {
            // Only one load runs at a time, and later effects wait in order in the queue.
            if (soundLoading)
                pendingEffects.addLast(effect);
            else {
                soundLoading = true;
                loadEffect(effect);
            }
        }
    }

    @Override
    public final void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        SoundEffect effect;
        synchronized (pendingEffects) {
            // Checking the queue and clearing the flag happen under one lock so a concurrent
            // queueLoad cannot be stranded.
            effect = (SoundEffect)pendingEffects.poll();
            if (effect == null)
                soundLoading = false;
        }
        // The next load starts outside the lock.
        if (effect != null)
            loadEffect(effect);
    }

    private void loadEffect(SoundEffect effect) {
        AssetFileDescriptor afd = Platform.openAssetDescriptor(effect.assetName);
        if (afd != null) {
            // The returned sample id becomes the effect's streamId; while streamId is still 0,
            // startEffect does nothing.
            effect.streamId = soundPool.load(afd, 1);
            try {
                afd.close();
            } catch (Exception ignored) {
            }
        }
        else
            onLoadComplete(soundPool, 0, -1);
    }

    @Override
    public final void startEffect(SoundEffect effect) {
        int streamId = effect.streamId;
        if (streamId != 0) {
            int playId = effect.playId;
            boolean loop = effect.looping;

            // A looping effect stops its previous stream first so only one copy loops; one-shot
            // effects may overlap.
            if (playId != 0 && loop)
                soundPool.stop(playId);

            // A loop count of -1 repeats until stopped and 0 plays once; priority is 0 and rate is
            // 1.
            playId = soundPool.play(streamId, effectGain, effectGain, 0, loop ? -1 : 0, 1f);
            effect.playId = playId;
        }
    }

    @Override
    public final void stopEffect(SoundEffect effect) {
        int playId = effect.playId;

        if (playId != 0) {
            // playId is cleared first so a repeated stop does nothing.
            effect.playId = 0;
            soundPool.stop(playId);
        }
    }

    @Override
    public final void applyEffectVolume(int effectVolume) {
        // Takes effect for later startEffect calls; streams already playing keep their gain.
        effectGain = toGain(effectVolume);
    }

}
