/*
 * Runs a pooled drifting, spinning enemy: read loads a template's sprite, speed, health, reward
 * and effect factory, obtain takes an instance from the shared pool, spawn sets its position and
 * speeds, and start places it, so spawn must come before start. Each update moves and rotates it,
 * then removes it either after it has been on screen and left, or, once exploding, when its
 * animation stops. Collision message 1 from an object with bit 0x10 counts as a HomingMissile hit;
 * it costs health and either stuns the asteroid or kills it, and a kill updates GameScene counters
 * and calls explode.
 */
package net.brinevio.radiant.lite;

import mojo.CacheUtils;
import mojo.DataReader;
import mojo.ObjectTable;
import mojo.Sprite;

/**
 * Pooled enemy that drifts and spins, and takes damage from missiles equal to their damage.
 */
public final class Asteroid extends SpriteAnimation {
    /**
     * Shared by every Asteroid; obtain takes from it and each removal path hands the instance back
     * with release.
     */
    private static ObjectPool pool;

    /**
     * Stays false until the first tick on screen, so an asteroid spawned outside the view is not
     * removed before it enters.
     */
    private boolean seenOnScreen;
    private int posX;
    private int posY;
    private int velX;
    private int velY;
    private int baseSpeed;
    private int health;
    private short dropChance;
    int reward;
    private GameObject spawnFactory;
    /**
     * 0 while drifting and 1 while exploding; explode is the only place that sets 1, and start
     * resets it to 0.
     */
    private int phase;
    /**
     * Draw calls left to show the frozen hit frame; each non-lethal hit sets it to 3.
     */
    private int stunTicks;
    private int angle;
    private int spinRate;

    @Override
    public final void read(final DataReader reader) {
        // The reads must follow the data layout in this order: sprite id, offsetX, base speed,
        // health, reward, then the effect factory object.
        final Sprite frames = Sprite.getSprite(reader.readShort());
        this.offsetX = reader.readInt();
        this.baseSpeed = reader.readShort();
        this.health = reader.readShort();
        this.reward = reader.readShort();
        this.spawnFactory = (GameObject) reader.readObject();
        this.setFrames(frames);
    }

    public final void spawn(final int posX, final int posY, final int speedX, final int speedY, final int dropChance) {
        // Pooled instances keep old field values, so per-spawn state is reset here.
        this.seenOnScreen = false;
        this.posX = posX;
        this.posY = posY;
        this.velX = this.baseSpeed * 0 / 100;
        // Speeds are percentages of baseSpeed: baseSpeed 200 with speedY 50 gives velY = 200 * 50
        // / 100 = 100 per tick.
        this.velY = this.baseSpeed * speedY / 100;
        this.dropChance = (short)dropChance;
        this.angle = 0;
        // Spin per tick is a random value scaled by baseSpeed in the same way as velY, so its
        // range grows with baseSpeed.
        this.spinRate = this.baseSpeed * CacheUtils.randomRange(-2287, 2287) / 100;
    }

    @Override
    public final void rescale(final int oldWidth, final int oldHeight, final int newWidth, final int newHeight) {
        // The long cast keeps posX * newWidth from overflowing int; posX 100 rescaled from width
        // 480 to 960 gives 200. An old size of zero throws ArithmeticException.
        this.posX = (int)(this.posX * (long)newWidth / oldWidth);
        this.posY = (int)(this.posY * (long)newHeight / oldHeight);
    }

    @Override
    public final void start() {
        super.start();
        this.setCollisionFlags(8, 16);
        this.phase = 0;
        this.loadSet(0);
        this.state.setTranslation(this.posX, this.posY);
        this.stunTicks = 0;
    }

    @Override
    public final void update() {
        // Records the current tick each time a live asteroid updates.
        ScriptTrigger.lastTime = GameScene.tickCount;
        this.posX += this.velX;
        this.posY += this.velY;
        this.angle += this.spinRate;
        this.state.setRotation(this.angle);
        this.state.setTranslation(this.posX, this.posY);
        switch (this.phase) {
            case 0:
                final boolean onScreen = this.isOnScreen(this.posX, this.posY);
                // Removal happens only on the change from seen to not seen; the return skips
                // super.update for the released instance.
                if (this.seenOnScreen && !onScreen) {
                    GameScene.instance.removeActor(this);
                    pool.release(this);
                    return;
                }
                this.seenOnScreen |= onScreen;
                break;
            case 1:
                // In the exploding state the actor is removed when isPlaying returns false.
                if (!this.isPlaying()) {
                    GameScene.instance.removeActor(this);
                    pool.release(this);
                    return;
                }
                break;
        }
        super.update();
    }

    public final void explode() {
        // The phase check makes repeat calls do nothing, so the effect is never spawned twice.
        if (this.phase != 1) {
            // Reward and collision flags are cleared as the asteroid stops being a live target.
            this.reward = 0;
            this.setCollisionFlags(0, 0);
            final SpriteAnimation effect = (SpriteAnimation) this.spawnFactory.obtain();
            effect.setTranslation(this.posX, this.posY);
            GameScene.instance.addActor(effect);
            this.phase = 1;
            OverlayUtil.openDialogAt(945, 6);
            // With more than one anchor, set 1 plays and update's phase 1 branch removes the
            // asteroid when playback stops; otherwise it is removed at once.
            if (this.frames.getAnchorCount() > 1) {
                this.loadSet(1);
                return;
            }
            GameScene.instance.removeActor(this);
            pool.release(this);
        }
    }

    @Override
    public final void notifyListeners(final int message, final Object data) {
        if (message == 1) {
            final GameObject gameObject = (GameObject) data;
            // Only objects with bit 0x10 in their low 16 flag bits count, and they are cast to
            // HomingMissile.
            if ((gameObject.collisionFlags & 0xFFFF & 0x10) != 0x0) {
                final HomingMissile homingMissile = (HomingMissile) gameObject;
                this.health -= homingMissile.damage;
                if (this.health <= 0) {
                    // On a kill, rollChance on dropChance may place a Marker from ObjectTable
                    // entry 5 at the asteroid's position.
                    if (CacheUtils.rollChance(this.dropChance)) {
                        final Marker marker = (Marker) ((GameObject) ObjectTable.get(5)).obtain();
                        marker.spawn(this.posX, this.posY, 0, 0);
                        GameScene.instance.addActor(marker);
                    }
                    GameScene.asteroidKills++;
                    GameScene.instance.addMultiplier(1);
                    GameScene.instance.addPoints(this.reward);
                    this.explode();
                }
                else {
                    // Freezes the animation for 3 ticks as hit feedback; see draw.
                    this.stunTicks = 3;
                }
                // The missile shows its own impact effect only if the asteroid survived. With
                // health 3, a hit for 2 leaves 1 and passes true; a later hit for 2 gives -1 and
                // passes false, leaving the explosion as the only effect.
                homingMissile.destroy(this.health > 0);
            }
        }
        super.notifyListeners(message, data);
    }

    @Override
    public final void draw() {
        // While stunned, each draw call uses renderFrame instead of super.draw and counts down
        // once, so a value of 3 covers three draws.
        if (this.stunTicks > 0) {
            --this.stunTicks;
            this.renderFrame();
            return;
        }
        super.draw();
    }

    @Override
    public final GameObject create() {
        return new Asteroid();
    }

    static {
        Asteroid.pool = new ObjectPool();
    }

    @Override
    public final void recycle() {
        Asteroid.pool.release(this);
    }

    @Override
    public final GameObject obtain() {
        return Asteroid.pool.acquire(this);
    }

    @Override
    public final void copyTo(final GameObject other) {
        // Copies only configured data; position, velocities, dropChance and phase are left for
        // spawn and start to set.
        super.copyTo(other);
        final Asteroid asteroid = (Asteroid) other;
        asteroid.baseSpeed = this.baseSpeed;
        asteroid.health = this.health;
        asteroid.reward = this.reward;
        asteroid.spawnFactory = this.spawnFactory;
    }
}
