/*
 * Constructing an effect queues its asset with the active engine at once, so
 * SoundEngine.initEngine must run first; play and stop delegate to that engine.
 */
package mojo;

public final class SoundEffect extends SoundClip {
    int playId;
    String assetName;
    volatile int streamId;

    SoundEffect(String assetName) {
        this.assetName = assetName;
        SoundEngine.instance.queueLoad(this);
    }

    @Override
    public final void play() {
        SoundEngine.instance.startEffect(this);
    }

    @Override
    public final void stop() {
        SoundEngine.instance.stopEffect(this);
    }
}
