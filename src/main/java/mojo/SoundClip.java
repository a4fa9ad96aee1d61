package mojo;

public abstract class SoundClip extends Notifier {
    protected boolean finished;

    /**
     * The argument is ignored; the flag is only ever set to true.
     */
    public final void markFinished(boolean finished) {
        this.finished = true;
    }

    public abstract void initAtlases();
    public abstract void initBase64Tables();
}
