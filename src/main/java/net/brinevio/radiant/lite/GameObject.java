package net.brinevio.radiant.lite;

import mojo.ObjectTable;
import mojo.Polygon;

public class GameObject extends ObjectTable {
    int collisionFlags;
    int alive;
    int age;
    int vx, vy;
    int animTick;
    int animFrame;

    int cooldown;
    GameObject nextFree; // Link in the pool's free list
    int layer;

    /**
     * Shared two-element buffer for curve samples. It is valid only until the next sampleInto
     * call.
     */
    static final int[] scratch = new int[2];

    // Life cycle
    public void start() {
    }

    public void draw() {
    }
    public void update() {
    }
    public void rescale(int oldWidth, int oldHeight, int newWidth, int newHeight) {}
    /**
     * Called on a table object just before a wave adds it again. The base does nothing, since
     * start re-initialises an added object.
     */
    public void reset() {
    }


    public void onPause() {

    }
    public Polygon getTexture() {
        return null;
    }
    protected GameObject create() {
        return null;
    }
    protected void recycle() {
    }

    // Flags for collision detection
    // lower 16bit: Own flags, Upper 16bit: target flags
    public final void setCollisionFlags(int own, int targets) {
        // Packs two 16-bit halves. Own flags must fit in 16 bits or they spill into the target half.
        collisionFlags = (targets << 16) | own;
    }
    public final void setFlags(int flags) {
        // Replaces only the low 16 own-flag bits and keeps the target flags.
        collisionFlags = (collisionFlags & 0xFFFF0000) | flags;
    }
    public GameObject obtain() {
        return null;
    }

    /**
     * Resets the runtime counters so a reused object starts fresh.
     */
    protected void copyTo(GameObject dst) {
        dst.collisionFlags = collisionFlags;
        dst.animTick = 0;
        dst.animFrame = 0;
        dst.vx = 0;
        dst.vy = 0;
        dst.alive = 0;
        dst.cooldown = 0;
        dst.clearState();
    }
    /**
     * Clears what copyTo leaves: the grid level, the last prober, the pool link and any
     * listeners, so a pooled object keeps nothing from its last use.
     */
    final void clearState() {
        age = 0;
        layer = -1;
        nextFree = null;
        clearListeners();
    }
    public final boolean isActive() {
        return alive != 0;
    }
}
