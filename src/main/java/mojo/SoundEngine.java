/*
 * Static front for the audio backend: initEngine picks SoundEngineSL when SDK.sdkLevel is 14 or
 * higher and LegacySoundEngine otherwise, then initializes it. Every static call forwards to that
 * single instance, so initEngine must run before any other call. The volume setters store the new
 * percentage and notify the backend only when the value changes.
 */
package mojo;

public abstract class SoundEngine {
    public static int musicVolume = 100;
    public static int effectVolume = 100;
    /**
     * Null until initEngine runs.
     */
    public static SoundEngine instance;

    static void initEngine() {
        if (SDK.sdkLevel >= 14)
            instance = new SoundEngineSL();
        else
            instance = new LegacySoundEngine();

        instance.initialize();
    }

    static void shutdownAll() {
        instance.shutdown();
    }

    static void pauseAll() {
        instance.pause();
    }

    static void resumeAll() {
        instance.resume();
    }

    static void setMusicVolume(int musicVolume) {
        // Setting the current value again skips the backend call.
        if (SoundEngine.musicVolume != musicVolume) {
            SoundEngine.musicVolume = musicVolume;
            instance.applyMusicVolume(musicVolume);
        }
    }

    static void setEffectVolume(int effectVolume) {
        if (SoundEngine.effectVolume != effectVolume) {
            SoundEngine.effectVolume = effectVolume;
            instance.applyEffectVolume(effectVolume);
        }
    }

    public abstract void initialize();
    public abstract void shutdown();
    public abstract void queueLoad(SoundEffect effect);
    public abstract void startEffect(SoundEffect effect);
    public abstract void stopEffect(SoundEffect effect);
    public abstract void playMusic(MusicTrack track);
    public abstract void stopMusic(MusicTrack track);
    public abstract void pause();
    public abstract void resume();
    public abstract void applyEffectVolume(int volume);
    public abstract void applyMusicVolume(int volume);
}
