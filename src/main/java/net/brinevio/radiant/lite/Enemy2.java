/*
 * Runs one enemy ship as a pooled sprite. read loads prototype values. obtain copies them into a
 * recycled or new instance. spawn then gives it a target, an offset, a position and a path, and
 * start resets its timers and places the sprite at x, y, so spawn has to run first for that
 * placement to use the spawned position. Each update steps a phase machine: 1 and 2 walk a path, 4
 * closes on the target, 3 rides with the target and may jump (5), and 6 is a timed freeze. Hits
 * reach notifyListeners, and a kill goes through die back into the shared static pool.
 */
package net.brinevio.radiant.lite;

import mojo.CacheUtils;
import mojo.Curve;
import mojo.DataReader;
import mojo.FixedMath;
import mojo.ObjectTable;
import mojo.Sprite;

public final class Enemy2 extends SpriteAnimation {
    /**
     * Position in 16.16 fixed point; fire and die shift it right by 16 to get pixels.
     */
    int x, y;    // To directly update view
    int entryIndex;
    /**
     * Derived in read from shotInterval == 0. Aware enemies only ever roam paths (phase 2) and aim
     * at the hero, while the others go on to chase and follow the target.
     */
    boolean aware;

    /**
     * Current behaviour state, 1 to 6, as dispatched by update; die also reads it to scale the
     * reward.
     */
    int phase;
    int points;

    // Path following
    private Curve path;
    private int pathLength;
    private int pathPos;
    private int startX, startY;
    /**
     * Shared by every enemy; each path update advances pathPos by speed + 20.
     */
    static int speed;

    // Movement
    private int nextMoveTime;
    private int nextShootTime;

    // Health
    private int health;
    private int stunTimer;

    // Jumping
    private int baseMoveTicks, baseShotChance;
    /**
     * Counts updates into the jump curve; reset to 0 when a jump begins.
     */
    private int frameIndex;
    private Curve jumpPath;

    // Offset from the target
    private int offsetX2, offsetY2;

    // Chase Mode
    private WaveSpawner target;

    // Threat
    private GameObject shotPrototype;
    private int range;
    private int shotInterval;
    private int tint;

    // Reward
    private GameObject deathEffectA;
    private GameObject deathEffectB;
    private int dropChance;
    private WeightedPicker dropItem;

    // Sounds
    private TextureList fireSound;
    private TextureList jumpSound;

    // Current timing and pause state
    private int moveTicks, shotChance;
    private int reviveTime;
    /**
     * Phase to resume once a pause ends; pause never stores 6 here, so a second pause still
     * returns to the real phase.
     */
    private int stateAfterRevive;
    /**
     * Static, so the fire sound throttle is shared across all enemies.
     */
    private static int lastFireSoundTime;
    private static int lastJumpSoundTime;

    /**
     * Phase 1 is the entry path. The offset is kept for phases 3 to 5, which place the enemy
     * relative to the target.
     */
    public final void spawn(WaveSpawner target, int offsetX, int offsetY, int x, int y, Curve path) {
        this.target = target;
        offsetX2 = offsetX;
        offsetY2 = offsetY;
        this.x = x;
        this.y = y;
        setPath(path);
        phase = 1;
    }
    /**
     * Path samples are offsets, so the current position becomes the origin they are added to. path
     * must be non-null, since its length is read here.
     */
    private void setPath(Curve path) {
        pathPos = 0;
        startX = x; startY = y;
        this.path = path;
        pathLength = this.path.getLength();
    }

    @Override
    public final void read(DataReader reader) {
        // Reads the prototype values.
        Sprite iconSprite = Sprite.getSprite(reader.readShort());
        // Forces the alpha byte to full so the tint is always opaque.
        tint = reader.readInt() | 0xff000000;
        shotInterval = reader.readShort();
        range = reader.readShort();
        moveTicks = reader.readShort();
        shotChance = reader.readShort();
        shotPrototype = (GameObject)reader.readObject();
        points = reader.readShort();
        health = reader.readShort();
        deathEffectA = (GameObject)reader.readObject();
        deathEffectB = (GameObject)reader.readObject();
        dropChance = reader.readShort();
        dropItem = (WeightedPicker)reader.readObject();
        fireSound = (TextureList)reader.readObject();
        jumpSound = (TextureList)reader.readObject();

        aware = shotInterval == 0;
        // Base values are kept because jumping overwrites moveTicks and shotChance; start and the
        // switch to chasing restore them from here.
        baseMoveTicks = moveTicks; baseShotChance = shotChance;
        setFrames(iconSprite);
    }

    @Override
    public final void rescale(int oldWidth, int oldHeight, int newWidth, int newHeight) {
        // The long casts keep the product from overflowing: x = 500 << 16 is 32,768,000, and times
        // a width of 1080 that exceeds the int range.
        x = (int)((long)x * newWidth / oldWidth);
        y = (int)((long)y * newHeight / oldHeight);
        offsetX2 = (int)((long)offsetX2 * newWidth / oldWidth);
        offsetY2 = (int)((long)offsetY2 * newHeight / oldHeight);
        // Only the path origin is rescaled here; the path offsets sampled later are not.
        startX = (int)(startX * (long)newWidth / oldWidth);
        startY = (int)(startY * (long)newHeight / oldHeight);
    }
    @Override
    public final void start() {
        super.start();
        // Own flag 2, target mask 16; notifyListeners only accepts colliders carrying 0x10, which
        // matches this mask.
        setCollisionFlags(2, 16);
        loadSet(0);
        state.setTranslation(x, y);
        stunTimer = 0;
        moveTicks = baseMoveTicks; shotChance = baseShotChance;
        // Delays the first move or shot decision by a random time around moveTicks ticks, so
        // enemies spawned together do not act in step.
        nextMoveTime = GameScene.tickCount + CacheUtils.randomAround(moveTicks, 30);
        jumpPath = (Curve)ObjectTable.get(105);
    }
    @Override
    public final void update() {
        // Set on every update, even while the enemy is paused in phase 6.
        ScriptTrigger.lastTime = GameScene.tickCount;

        switch (phase) {
            case 1:
            case 2: {
                fire();
                // scratch is a static array shared by all objects, so its two values are read
                // right away, before another sample can overwrite them.
                path.sampleInto(pathPos, scratch);
                int newX = startX + scratch[0];
                int newY = startY + scratch[1];
                x = newX; y = newY;
                // For example, with speed 0 and a path length of 1000, the path ends after 50
                // updates.
                pathPos += speed + 20;
                // When the path ends, aware enemies pick another random path. The others restore
                // their base timing and switch to chasing.
                if (pathPos >= pathLength) {
                    if (aware) {
                        phase = 2;
                        // Roaming repeats from the table range 223..286 with the current timing
                        // left as it is.
                        setPath((Curve)ObjectTable.get(CacheUtils.randomRange(223, 286)));
                    }
                    else {
                        phase = 4;
                        moveTicks = baseMoveTicks; shotChance = baseShotChance;
                    }
                }
            } break;
            case 3: {
                // Following the target
                int newX = target.nextX + offsetX2;
                int newY = target.nextY + offsetY2;
                x = newX; y = newY;

                // In phase 3, nextShootTime paces only the jump roll; shots still go through fire
                // and nextMoveTime.
                if (GameScene.tickCount >= nextShootTime) {
                    nextShootTime = GameScene.tickCount + CacheUtils.randomAround(shotInterval, 30);
                    int progress = target.getProgress();
                    // The jump chance is interpolated by target progress from range * 2 down to
                    // range.
                    int jumpChance = CacheUtils.lerpProgress(range * 2, range, progress, 65536);
                    if (CacheUtils.rollChance(jumpChance)) {
                        phase = 5;
                        frameIndex = 0;
                        // Integer math: a base of 60 ticks becomes 30 and a chance of 20 becomes
                        // 30. The values stay changed through the next path until a non-aware
                        // enemy reaches phase 4 again.
                        moveTicks = baseMoveTicks * 50 / 100;
                        shotChance = baseShotChance * 150 / 100;
                        // Jump sounds are limited to one every 30 frames across all enemies,
                        // because the timestamp is static.
                        if (MainGame.frameCount - lastJumpSoundTime > 30) {
                            lastJumpSoundTime = MainGame.frameCount;
                            jumpSound.play();
                        }
                    }
                }
                fire();
            } break;
            case 4: {
                // Chasing
                int targetX = target.nextX + offsetX2;
                int targetY = target.nextY + offsetY2;
                int offX = targetX - x;
                int offY = targetY - y;
                int dist = FixedMath.hypot(offX, offY);

                // 256 * 1024 is 4 pixels in 16.16. The enemy snaps into place there, so a zero
                // distance never reaches the division below, and the first jump check is
                // scheduled.
                if (dist < 256 * 1024) {
                    x = targetX; y = targetY;
                    phase = 3;
                    nextShootTime = GameScene.tickCount + CacheUtils.randomAround(shotInterval, 30);
                }
                else {
                    // Moves along the normalised direction scaled by 6 each update instead of
                    // jumping straight to the target.
                    offX = FixedMath.div(offX, dist) * 6;
                    offY = FixedMath.div(offY, dist) * 6;
                    x += offX;
                    y += offY;
                }
            } break;
            case 5: {
                // Jump: follow the target while scaling along the jump curve.
                x = target.nextX + offsetX2;
                y = target.nextY + offsetY2;
                frameIndex++;
                // The jump lasts until frameIndex passes the curve length, so it runs for length +
                // 1 updates, each scaled by the first sampled key.
                int len = jumpPath.getLength();
                int[] keys = jumpPath.sample(frameIndex);
                state.setScale(keys[0]);
                if (frameIndex > len) {
                    phase = 2;
                    // After landing, the enemy roams a path from 287..350 and goes back to
                    // animation set 0.
                    setPath((Curve)ObjectTable.get(CacheUtils.randomRange(287, 350)));
                    loadSet(0);
                }
            } break;
            // While frozen, the early return skips the translation and super.update. On revive,
            // the enemy falls through to be placed again.
            case 6:
                // Stunned.
                if (GameScene.tickCount >= reviveTime) {
                    phase = stateAfterRevive;
                    stunTimer = 0;
                }
                else {
                    return;
                }
                break;
        }

        state.setTranslation(x, y);
        super.update();
    }
    /**
     * Paced by nextMoveTime. Each time it falls due, the next time is rescheduled and one shot
     * chance is rolled, whether or not a shot is actually fired.
     */
    private void fire() {
        if (GameScene.tickCount >= nextMoveTime) {
            int progress = target.getProgress();
            // Both timing and shot odds tighten as target progress rises. For example, with
            // moveTicks 60 the move delay goes from 30 toward 60 across progress 0..65536.
            int randomMoveTime = CacheUtils.lerpProgress(moveTicks * 1/2, moveTicks, progress, 65536);
            // For example, a shotChance of 20 starts at 30 and moves toward 20 as progress nears
            // 65536.
            int chance = CacheUtils.lerpProgress(shotChance * 3/2, shotChance, progress, 65536);
            nextMoveTime = GameScene.tickCount + CacheUtils.randomAround(randomMoveTime, 30);
            // Aware enemies only fire while their pixel y is at or above screenHeight - 220;
            // non-aware enemies ignore this limit.
            int targetSafeZoneBottom = GameScene.screenHeight - 220;
            int deltaY = y >> 16;
            if ((!aware || deltaY <= targetSafeZoneBottom) && CacheUtils.rollChance(chance)) {
                // Shot from a pool.
                HomingMissile shot = (HomingMissile)shotPrototype.obtain();
                shot.setFlags(32);
                // The default shot goes straight down at 524288, which is 8 pixels in 16.16; aimed
                // shots use the same factor of 8.
                int vx = 0, vy = 256 * 2 * 1024;
                if (aware) {
                    // Aim at the hero with a random horizontal spread.
                    int dist;
                    // The spread is ±40 pixels, shifted into fixed point.
                    int targetX = GameScene.instance.hero.posX + (CacheUtils.randomRange(-40, 40) << 16);
                    int targetY = GameScene.instance.hero.posY;
                    int offX = targetX - x;
                    int offY = targetY - y;
                    dist = FixedMath.hypot(offX, offY);
                    vx = FixedMath.div(offX, dist) * 8;
                    vy = FixedMath.div(offY, dist) * 8;
                }
                shot.launch(x, y, vx, vy, 0, 0);
                GameScene.instance.addActor(shot);
                // Fire sounds are limited to one every 10 frames across all enemies.
                if (MainGame.frameCount - lastFireSoundTime > 10) {
                    lastFireSoundTime = MainGame.frameCount;
                    fireSound.play();
                }
            }
        }
    }

    @Override
    public final void notifyListeners(int flags, Object data) {
        if (flags == 1) {
            // Take damage by direct hit.
            GameObject collidObj = (GameObject)data;
            int flags2 = (collidObj.collisionFlags & 0xFFFF);
            // Shots fired by enemies set their own flags to 32, so they fail this test and cannot
            // hurt enemies.
            if ((flags2 & 0x10) != 0) {
                HomingMissile shot = (HomingMissile)collidObj;
                // While paused, any accepted hit deals 1000. destroy receives whether the enemy
                // survived, read after the damage is applied.
                takeDamage(phase == 6 ? 1000 : shot.damage);
                shot.destroy(health > 0);
            }
        }
        super.notifyListeners(flags, data);
    }
    public final void takeDamage(int value) {
        health -= value;
        if (health <= 0) {
            die();
        }
        else {
            // blink by freezing (not sliding)
            stunTimer = 3;
        }
    }
    public final void die() {
        int scorePoint;
        int extra;
        Marker outPickup;

        // A kill while roaming is worth four times the base points value.
        extra = phase == 2 ? points * 4 : points;
        // Aware kills add 10 to the multiplier and others add 1; the popup below uses the amount
        // that addPoints returns, placed at pixel coordinates.
        scorePoint = aware ? 10 : 1;
        GameScene.instance.addMultiplier(scorePoint);
        int pointBonus = GameScene.instance.addPoints(extra);
        if (aware || phase == 2) {
            // Show the points popup
            GameScene.instance.spawnPopup(pointBonus, x >> 16, y >> 16);
        }

        GameObject diedEffect = deathEffectB;
        SpriteAnimation diedEffect2 = (SpriteAnimation) diedEffect.obtain();
        diedEffect2.setOffsetX(tint);
        diedEffect2.setRotation(CacheUtils.nextRandomInt(205888));
        diedEffect2.setTranslation(x, y);
        GameScene.instance.addActor(diedEffect2);

        diedEffect = deathEffectA;
        diedEffect2 = (SpriteAnimation) diedEffect.obtain();
        diedEffect2.setRotation(CacheUtils.nextRandomInt(205888));
        diedEffect2.setTranslation(x, y);
        GameScene.instance.addActor(diedEffect2);
        OverlayUtil.openDialogAt(945, 6);
        if (CacheUtils.rollChance(dropChance)) {
            outPickup = (Marker)dropItem.pick();
            outPickup.spawn(x, y, 0, 0);
            GameScene.instance.addActor(outPickup);
        }
        // target is null only if spawn never set it.
        if (target != null) {
            target.onHit(this);
        }
        // Removed from the scene before release, because the next obtain may hand this same
        // instance out again.
        GameScene.instance.removeActor(this);
        pool.release(this);
    }
    /**
     * A single static free list serves obtain, recycle and die for every Enemy2.
     */
    private static ObjectPool pool = new ObjectPool();
    public final void pause() {
        if (phase != 6) {
            stateAfterRevive = phase;
        }
        // 4 * 60 ticks of freeze. The move and shoot timers are pushed back by the same amount so
        // they do not all fire at once when the enemy revives, and stunTimer holds the frozen
        // frame for that many draws.
        reviveTime = GameScene.tickCount + 4 * 60;
        phase = 6;
        stunTimer = 4 * 60;
        nextMoveTime += 4 * 60;
        nextShootTime += 4 * 60;
    }
    @Override
    public final void draw() {
        if (stunTimer > 0) {
            stunTimer--;
            renderFrame();
        }
        else {
            super.draw();
        }
    }

    // Lifecycle as GameObject (recyclable)
    @Override public final GameObject create() {
        // Called by the pool only when its free list is empty.
        return new Enemy2();
    }
    @Override public final void recycle() {
        pool.release(this);
    }
    @Override public final GameObject obtain() {
        // Pops a pooled instance or creates one, then copies this prototype's data into it.
        return pool.acquire(this);
    }

    /**
     * Copies only prototype data. Path, target and timers are set later by spawn and start.
     */
    @Override public final void copyTo(GameObject obj) {
        super.copyTo(obj);
        Enemy2 dst = (Enemy2)obj;
        // health is copied so every obtained enemy starts at full health. moveTicks and shotChance
        // are not copied, because start rebuilds them from the base values.
        dst.x = x;
        dst.y = y;
        dst.aware = aware;
        dst.tint = tint;
        dst.shotInterval = shotInterval;
        dst.range = range;
        dst.baseMoveTicks = baseMoveTicks; dst.baseShotChance = baseShotChance;
        dst.shotPrototype = shotPrototype;
        dst.points = points;
        dst.health = health;
        dst.deathEffectA = deathEffectA;
        dst.deathEffectB = deathEffectB;
        dst.dropChance = dropChance;
        dst.dropItem = dropItem;
        dst.fireSound = fireSound;
        dst.jumpSound = jumpSound;
    }
}
