package net.brinevio.radiant.lite;

public final class TextureList
    extends mojo.ObjectTable
{


    /**
     * Pending entries wait in this list until loadPending resolves their sounds.
     */
    private static TextureList head; 

    private int index;
    private mojo.SoundClip sound;
    private int lastTick;
    private TextureList next; 

    public TextureList() {}

    public final void read(mojo.DataReader r) {
        index = r.readShort();
        next = head; head = this;
    }

    public final void play() {
        // Plays at most once every 10 frames.
        if (MainGame.frameCount - lastTick >= 10) {
            lastTick = MainGame.frameCount;
            sound.play();
        }
    }

    public static void loadPending() {
        for (TextureList p = head; p != null; p = p.next) {
            p.sound = mojo.CacheUtils.openAsset(p.index);
        }
        // Clears the list; entries read after this are resolved on the next call.
        head = null;
    }
}
