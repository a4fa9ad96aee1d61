/*
 * Drives a native sound engine. Music plays one track at a time, tracked in a static field, and
 * effects load on a worker thread that queueLoad starts on demand and that ends itself after a
 * second without work. Play ids are kept on each SoundEffect, so a looping effect can be stopped
 * before it restarts and stopEffect can halt it.
 */
package mojo;

import android.content.res.AssetManager;

import net.brinevio.radiant.lite.ObjectQueue;

public class SoundEngineSL extends SoundEngine implements Runnable {
    private static MusicTrack musicCurrent;

    private final ObjectQueue loaderRequests = new ObjectQueue();
    private boolean loaderRunning;

    @Override
    public final void initialize() {
        startup(Platform.assets, Platform.apkPath);
    }

    @Override
    public native void shutdown();
    @Override
    public native void pause();
    @Override
    public native void resume();

    @Override
    public final void playMusic(MusicTrack track) {
        // Playing the current track again does nothing; a different track stops the old one first.
        if (musicCurrent != track) {
            if (musicCurrent != null) MusicStop();
            musicCurrent = track;
            MusicPlay(track.path, musicVolume);
        }
    }

    @Override
    public final void stopMusic(MusicTrack track) {
        // Stopping a track that is not the current one is ignored.
        if (musicCurrent == track) {
            musicCurrent = null;
            MusicStop();
        }
    }

    @Override
    public final void applyMusicVolume(int volume) {
        // Ignored while no track plays; playMusic passes musicVolume when a track starts.
        if (musicCurrent != null) MusicVolume(volume);
    }

    @Override
    public final void queueLoad(SoundEffect se) {
        synchronized (loaderRequests) {
            loaderRequests.enqueue(se);
            // loaderRunning is set and cleared under this same lock, so at most one loader thread
            // exists and no request is left without one.
            if (!loaderRunning) {
                loaderRunning = true;
                new Thread(this).start();
            }
            // Wakes a loader that is waiting on the empty queue.
            loaderRequests.notify();
        }
    }

    @Override
    public final void startEffect(SoundEffect se) {
        int streamId = se.streamId;
        // A streamId of 0 means the effect has not loaded yet, so the play is skipped.
        if (streamId != 0) {
            int id = se.playId;
            boolean persistent = se.looping;

            // Only looping effects are stopped before replaying; one-shot plays may overlap.
            if (id != 0 && persistent) {
                EffectStop(id);
            }

            id = EffectPlay(streamId, persistent, effectVolume);
            se.playId = id;
        }
    }

    @Override
    public final void stopEffect(SoundEffect se) {
        int id = se.playId;
        if (id != 0) {
            se.playId = 0;
            EffectStop(id);
        }
    }

    @Override
    public final void applyEffectVolume(int volume) {
    }

    // Loader thread: loads queued effects and exits once the queue stays empty
    @Override
    public void run() {
        while (true) {
            SoundEffect se;
            synchronized (loaderRequests) {
                if (loaderRequests.isEmpty()) {
                    try {
                        // Waits up to one second for work; a null dequeue afterwards clears
                        // loaderRunning and ends the thread.
                        loaderRequests.wait(1000L);
                    } catch (InterruptedException ignored) {
                    }
                }

                se = (SoundEffect) loaderRequests.dequeue();
                loaderRunning = se != null;
            }

            if (se == null) break;

            // Runs outside the lock so loading does not block queueLoad.
            se.streamId = EffectLoad(se.assetName);
        }
    }

    private native void startup(AssetManager assets, String path);
    private static native void MusicPlay(String fileName, int volume);
    private static native void MusicStop();
    private static native void MusicVolume(int volume);
    static native int EffectLoad(String assetName);
    private static native int EffectPlay(int streamId, boolean loop, int volume);
    private static native void EffectStop(int streamId);
}
