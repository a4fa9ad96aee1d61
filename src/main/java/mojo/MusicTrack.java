package mojo;

/**
 * Playback is started only through play, not on construction.
 */
public final class MusicTrack extends SoundClip {
    String path;

    MusicTrack(String path) {
        this.path = path;
    }

    @Override
    public final void play() {
        SoundEngine.instance.playMusic(this);
    }

    @Override
    public final void stop() {
        SoundEngine.instance.stopMusic(this);
    }
}
