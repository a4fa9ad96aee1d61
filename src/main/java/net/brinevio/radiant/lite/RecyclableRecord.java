package net.brinevio.radiant.lite;

import mojo.DataReader;
import mojo.Sprite;

/**
 * Animation object that comes from a shared pool and goes back to it.
 */
public final class RecyclableRecord extends SpriteAnimation {
    private static ObjectPool sharedPool = new ObjectPool();

    @Override
    public final void read(DataReader reader) {
        // Reads a sprite id as a short from the stream.
        this.setFrames(Sprite.getSprite(reader.readShort()));
        this.offsetY = 1;
    }

    @Override
    public final void start() {
        super.start();
        this.loadSet(0);
    }

    @Override
    public final void update() {
        // Once the animation stops playing, it is removed from the scene and pooled. Only a
        // playing one records the tick and runs the base behaviour.
        if (!this.isPlaying()) {
            GameScene.instance.removeActor(this);
            sharedPool.release(this);
        } else {
            ScriptTrigger.lastTime = GameScene.tickCount;
            super.update();
        }

    }

    @Override
    public final GameObject create() {
        return new RecyclableRecord();
    }

    @Override
    public final void recycle() {
        sharedPool.release(this);
    }

    @Override
    public final GameObject obtain() {
        return sharedPool.acquire(this);
    }

    @Override
    public final void copyTo(GameObject object) {
        super.copyTo(object);
        ((RecyclableRecord) object).setFrames(this.frames);
    }
}
