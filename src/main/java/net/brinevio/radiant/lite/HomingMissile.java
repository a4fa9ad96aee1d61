/*
 * Drives a pooled projectile: read loads kind, damage, lifetime, sprite and impact-effect factory,
 * launch stores position, velocity and acceleration, and start prepares it, so launch must come
 * before start. For kind 1, start unpacks homing settings from the two accelerations, and update
 * then picks the nearest target at intervals and turns the velocity toward it by at most maxTurn
 * without changing speed. Every update expires the missile after lifeSpan ticks, moves it and
 * culls it when it leaves the view. destroy, reached from update, from a collision with another
 * 0x10 object or from Asteroid, adds an optional effect and releases the missile to the static
 * pool.
 */
package net.brinevio.radiant.lite;

import mojo.CacheUtils;
import mojo.DataReader;
import mojo.FixedMath;
import mojo.Sprite;

public final class HomingMissile extends SpriteAnimation {
    private static ObjectPool pool;
    /**
     * Shared by all missiles; launch adds scale eighths of each launch velocity component.
     */
    static int scale;

    private int accelX;
    private int accelY;
    private int velX;
    private int velY;
    private int posX;
    private int posY;
    /**
     * 1 selects homing; kind 0 is removed as soon as it leaves the view.
     */
    private int kind;
    /**
     * Subtracted from asteroid health by Asteroid.notifyListeners.
     */
    int damage;
    private GameObject spawnFactory;
    /**
     * Ticks after spawnTick before update destroys the missile; read turns 0 into
     * Integer.MAX_VALUE.
     */
    private int lifeSpan;
    private int homingDelay;
    /**
     * Minimum ticks between steering steps, counted from lastRetargetTick.
     */
    private int retargetDelay;
    private int lastRetargetTick;
    private SpriteAnimation target;
    /**
     * Holds the launch speed from hypot, which is used to rebuild velocity after each turn so
     * steering keeps speed.
     */
    private int turnRate;
    private int spawnTick;
    private int heading;
    /**
     * Largest heading change per steering step, in the same units as FixedMath.atan2.
     */
    private int maxTurn;

    @Override
    public final void read(final DataReader reader) {
        this.kind = reader.readByte();
        this.damage = reader.readShort();
        this.lifeSpan = reader.readShort();
        if (this.kind == 1) {
            // Kind 1 lives a quarter longer with integer division: 100 becomes 125, and 3 stays 3.
            this.lifeSpan += this.lifeSpan / 4;
        }
        if (this.lifeSpan == 0) {
            // The expiry test in update can then never pass, since a tick difference cannot exceed
            // Integer.MAX_VALUE; the same value makes out-of-view culling drop the missile at
            // once.
            this.lifeSpan = Integer.MAX_VALUE;
        }
        this.setFrames(Sprite.getSprite(reader.readShort()));
        this.spawnFactory = (GameObject) reader.readObject();
    }

    public final void launch(final int x, final int y, final int velX, final int velY, final int accelX, final int accelY) {
        // the launch speed grows by scale eighths
        final int scaledVelX = HomingMissile.scale * velX / 8 + velX;
        final int scaledVelY = HomingMissile.scale * velY / 8 + velY;
        this.posX = x;
        this.posY = y;
        this.velX = scaledVelX;
        this.velY = scaledVelY;
        this.accelX = accelX;
        this.accelY = accelY;
    }

    @Override
    public final void rescale(final int oldWidth, final int oldHeight, final int newWidth, final int newHeight) {
        this.posX = (int)(this.posX * (long)newWidth / oldWidth);
        this.posY = (int)(this.posY * (long)newHeight / oldHeight);
    }

    @Override
    public final void start() {
        super.start();
        this.loadSet(0);
        this.spawnTick = GameScene.tickCount;
        this.state.setTranslation(this.posX, this.posY);
        this.target = null;
        if (this.kind == 1) {
            // homing shots carry their delays in the high halves and the turn limit in the low half of the accelerations
            this.homingDelay = this.accelX >> 16;
            this.retargetDelay = this.accelY >> 16;
            this.maxTurn = FixedMath.mul(205888, this.accelY & 0xFFFF);
            // Zeroed so that update does not add the packed values to velocity as acceleration.
            this.accelY = 0;
            this.accelX = 0;
            this.heading = FixedMath.atan2(this.velY, this.velX);
            this.turnRate = FixedMath.hypot(this.velX, this.velY);
            // The first steering step waits retargetDelay ticks after start.
            this.lastRetargetTick = GameScene.tickCount;
            // The sprite is turned a quarter of the 411776 angle period away from the travel
            // heading, as in update.
            this.state.setRotation(this.heading + 102944);
            if (this.homingDelay == 0) {
                this.target = this.findNearestTarget();
            }
        }
        this.offsetY = 1;
    }

    private SpriteAnimation findNearestTarget() {
        SpriteAnimation nearest;
        // Low flags of exactly 32 target the hero and set bit 0x100000, above the low 16 bits; any
        // other value scans the actors.
        if ((this.collisionFlags & 0xFFFF) == 32) {
            this.collisionFlags = (this.collisionFlags & 0xFFFF) | 0x100000;
            nearest = GameScene.instance.hero;
        } else {
            nearest = null;
            int bestDistance = Integer.MAX_VALUE;
            final int actorCount = GameScene.instance.actorCount();
            final GameObject[] actors = GameScene.instance.actors();
            for (int index = 0; index < actorCount; index++) {
                final GameObject actor = actors[index];
                // Candidates have any of bits 0x2, 0x4 or 0x8 in their low flags.
                if ((actor.collisionFlags & 0xFFFF & 0xE) != 0x0) {
                    final SpriteAnimation sprite = (SpriteAnimation) actor;
                    // Uses integer parts with horizontal distance weighted three times: dx 10 and
                    // dy 20 give 50. A non-persistent actor adds 1000, so it wins only if every
                    // persistent one scores 1000 more. Strict < keeps the first of equal
                    // candidates, and null means none was found.
                    int distance = (Math.abs(sprite.state.translateX - this.posX) >> 16) * 3 + (Math.abs(sprite.state.translateY - this.posY) >> 16);
                    if (!sprite.isPersistent()) {
                        distance += 1000;
                    }
                    if (distance < bestDistance) {
                        nearest = sprite;
                        bestDistance = distance;
                    }
                }
            }
        }
        return nearest;
    }

    @Override
    public final void update() {
        // The test is strictly greater, so a lifeSpan of 100 ends once 101 ticks have passed since
        // spawn.
        if (GameScene.tickCount - this.spawnTick > this.lifeSpan) {
            destroy(true);
            return;
        }
        if ((this.collisionFlags & 0xFFFF) == 32) {
            // Shots with low flags of exactly 32 also record the current tick.
            ScriptTrigger.lastTime = GameScene.tickCount;
        }
        if (this.kind == 1 && GameScene.tickCount - this.lastRetargetTick >= this.retargetDelay) {
            this.lastRetargetTick = GameScene.tickCount;
            // A target that became inactive or non-persistent is dropped, and a new search runs
            // only once homingDelay ticks have passed since spawn.
            if (this.target != null && (!this.target.isActive() || !this.target.isPersistent())) {
                this.target = null;
            }
            if (this.target == null && GameScene.tickCount - this.spawnTick >= this.homingDelay) {
                this.target = this.findNearestTarget();
            }
            if (this.target != null) {
                final int posX = this.posX;
                final int posY = this.posY;
                final int translateX = this.target.state.translateX;
                final int translateY = this.target.state.translateY;
                final int atan2 = FixedMath.atan2(this.velY, this.velX);
                // Wraps the bearing to the target minus the current course into -205888..205888,
                // half of the 411776 period, so the missile turns the short way: 200000 minus
                // -200000 is 400000, which becomes -11776.
                int turn = (FixedMath.atan2(translateY - posY, translateX - posX) - atan2) % 411776;
                if (turn > 205888) {
                    turn -= 411776;
                }
                else if (turn < -205888) {
                    turn += 411776;
                }
                // Clamping limits each step to maxTurn in either direction.
                this.heading = CacheUtils.clamp(turn, -this.maxTurn, this.maxTurn) + atan2;
                // Velocity is rebuilt from the new heading at the stored speed.
                this.velX = FixedMath.mul(this.turnRate, FixedMath.cos(this.heading));
                this.velY = FixedMath.mul(this.turnRate, FixedMath.sin(this.heading));
                this.state.setRotation(this.heading + 102944);
            }
        }
        // Position moves by the old velocity before the acceleration is added.
        this.posX += this.velX;
        this.posY += this.velY;
        this.velX += this.accelX;
        this.velY += this.accelY;
        // timed shots that leave the view are only dropped once they fall below the screen
        if (!GameScene.inBounds(this.posX - 524288, this.posY - 524288, this.posX + 1048576, this.posY + 1048576) && (this.kind == 0 || this.lifeSpan == Integer.MAX_VALUE || this.posY >> 16 > GameScene.screenHeight)) {
            GameScene.instance.removeActor(this);
            pool.release(this);
            return;
        }
        // Only missiles that stay get their new translation.
        this.state.setTranslation(this.posX, this.posY);
        super.update();
    }

    public final void destroy(final boolean spawnEffect) {
        if (this.frames.getIndex() != 32) {
            // An effect needs both the flag and a factory; it gets a random rotation below 205888.
            if (spawnEffect && this.spawnFactory != null) {
                final SpriteAnimation effect = (SpriteAnimation) this.spawnFactory.obtain();
                effect.setRotation(CacheUtils.nextRandomInt(205888));
                effect.setTranslation(this.posX, this.posY);
                GameScene.instance.addActor(effect);
                OverlayUtil.openDialogAt(958, 3);
            }
            GameScene.instance.removeActor(this);
            pool.release(this);
        }
    }

    @Override
    public final void notifyListeners(final int message, final Object data) {
        if (message == 1) {
            final GameObject gameObject = (GameObject) data;
            if ((gameObject.collisionFlags & 0xFFFF & 0x10) != 0x0) {
                // Meeting another 0x10 object destroys both: this one with its effect, the other
                // without.
                this.destroy(true);
                ((HomingMissile) gameObject).destroy(false);
            }
        }
        super.notifyListeners(message, data);
    }

    @Override
    public final GameObject create() {
        return new HomingMissile();
    }

    static {
        HomingMissile.pool = new ObjectPool();
    }

    @Override
    public final void recycle() {
        HomingMissile.pool.release(this);
    }

    @Override
    public final GameObject obtain() {
        return HomingMissile.pool.acquire(this);
    }

    @Override
    public final void copyTo(final GameObject other) {
        super.copyTo(other);
        final HomingMissile homingMissile = (HomingMissile) other;
        homingMissile.kind = this.kind;
        homingMissile.damage = this.damage;
        homingMissile.lifeSpan = this.lifeSpan;
        homingMissile.spawnFactory = this.spawnFactory;
        // The copy starts with no target rather than the template's target.
        homingMissile.target = null;
    }
}
