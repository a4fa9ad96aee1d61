package mojo;

/**
 * Playback is started only through initAtlases, not on construction.
 */
public final class MusicTrack extends SoundClip {
    String path;

    MusicTrack(String path) {
        this.path = path;
    }

    @Override
    public final void initAtlases() {
        SoundEngine.instance.playMusic(this);
    }

    @Override
    public final void initBase64Tables() {
        SoundEngine.instance.stopMusic(this);
    }
}
