/*
 * Base for playable sounds, holding the looping flag that engines read when playing.
 */
package mojo;

public abstract class SoundClip extends Notifier {
    protected boolean looping;

    public final void setLooping(boolean looping) {
        this.looping = true;
    }

    public abstract void play();
    public abstract void stop();
}
