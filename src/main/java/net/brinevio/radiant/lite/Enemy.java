/*
 * Runs one enemy ship inside an EnemyWave. read loads a template, and obtain with copyTo clones it
 * through a static pool; EnemyWave.start then calls setWave and adds the copy, and every update
 * places the ship at the wave position plus its own offset. Phase 0 rolls to fire on a timer,
 * phase 1 waits for the shooting animation to end before fireBullets launches HomingMissile
 * copies, and phase 2 is dead and only follows the wave. Missile hits lower health, and at zero
 * die spawns an explosion, maybe a drop, and tells the wave.
 */
package net.brinevio.radiant.lite;

import mojo.CacheUtils;
import mojo.DataReader;
import mojo.FixedMath;
import mojo.Sprite;

// 具体每一个敌机的
public final class Enemy extends SpriteAnimation {

    /**
     * Shared by every Enemy; recycle returns instances here and obtain takes them from it.
     */
    private static ObjectPool pool = new ObjectPool();
    private EnemyWave wave;
    private TextureList hitSound;
    private TextureList fireSound;
    /**
     * Stored shifted left by 16 to match EnemyWave.posX and posY; a read value of 10 becomes 20 <<
     * 16 = 1310720.
     */
    private int waveOffsetX;
    private int waveOffsetY;
    private int shootSeq;
    private int deathSeq;
    private int spawnTime;
    private int fireInterval; // 开火的间隔时间
    private FrameData fireStages[];
    private int points;
    private int health;
    private GameObject explosion;
    private BulletSpec bulletSpecs[]; // 各种子弹
    private int dropChance;
    private WeightedPicker dropItem;
    private GameObject shotPrototype;
    private int fireChance; // 开火概率
    private int idleSeq;
    private int lastFireTime;
    private int worldX;
    private int worldY;
    private int phase;
    private int fireStage; // 当前使用的开火参数索引
    private int flashTimer;

    public Enemy() {
    }

    // 读取敌机配置
    @Override
    public void read(DataReader fin) {
        // 敌机本身的东西
        Sprite sprite = Sprite.getSprite(fin.readShort());
        offsetY = fin.readByte();
        waveOffsetX = fin.readShort() * 2 << 16;
        waveOffsetY = fin.readShort() * 2 << 16;
        idleSeq = fin.readByte();
        shootSeq = fin.readByte();
        deathSeq = fin.readByte();
        spawnTime = fin.readShort();
        fireInterval = fin.readShort();
        fireChance = fin.readShort();
        // fireBullets casts what its obtain returns to HomingMissile, so it must produce that
        // type.
        shotPrototype = (GameObject)fin.readObject();
        points = fin.readShort();
        health = fin.readShort();
        explosion = (GameObject)fin.readObject();
        dropChance = fin.readShort();      
        dropItem = (WeightedPicker)fin.readObject();
        fireSound = (TextureList)fin.readObject();
        hitSound = (TextureList)fin.readObject();

        // 子弹相关的东西
        int i = fin.readShort();
        bulletSpecs = new BulletSpec[i];
        for(int j = 0; j < bulletSpecs.length; j++)
        {
            BulletSpec bulletspec = new BulletSpec();
            bulletspec.read(fin);
            bulletSpecs[j] = bulletspec;
        }
        // 动画相关
        int k = fin.readShort();
        fireStages = new FrameData[k];
        for(int l = 0; l < fireStages.length; l++)
        {
            FrameData frameData = new FrameData();
            fireStages[l] = frameData;
            frameData.fireInterval = fin.readShort();
            frameData.fireChance = fin.readShort();
        }

        setFrames(sprite);
    }

    // 敌机管理中心
    public void setWave(EnemyWave enemywave)
    {
        wave = enemywave;
    }

    @Override
    public void start() {
        super.start();
        phase = 0;
        updatePosition();// 更新位置
        state.setTranslation(worldX, worldY);
        // Collision stays off unless the idle or shooting set's anchor has a sub-frame, which
        // turns on (4, 16); with idleSeq of -1 it stays off.
        setCollisionFlags(0, 0);
        if(idleSeq != -1)
        {
            loadSet(idleSeq);
            boolean flag = frames.hasSubFrame(frames.getAnchorX(idleSeq)) || frames.hasSubFrame(frames.getAnchorX(shootSeq));
            if(flag)
            {
                setCollisionFlags(4, 16);
            }
        }
        fireStage = -1;
        flashTimer = 0;
        // Backdates the fire timer by spawnTime: with fireInterval 60 and spawnTime 20, the first
        // fire roll comes 40 ticks after start.
        lastFireTime = GameScene.tickCount - spawnTime;
    }

    @Override
    public void update() {
        switch(phase)
        {
        case 0: // '\0'
            updatePosition();
            // fireChance is the chance passed to rollChance; a value of 0 disables firing.
            if(fireChance != 0 && GameScene.tickCount - lastFireTime >= fireInterval)
            {
                // The timer restarts whether or not the roll succeeds, so a failed roll waits a
                // whole new interval.
                lastFireTime = GameScene.tickCount;
                if(CacheUtils.rollChance(fireChance))
                {
                    // 切换到发射子弹的准备动画
                    if(shootSeq != -1 && idleSeq != shootSeq)
                    {
                        phase = 1;
                        loadSet(shootSeq);
                    // 不需要播放准备动画,那么直接发射
                    } else
                    {
                        fireBullets();
                        phase = 0;
                    }
                }
            }
            break;

        case 1: // '\001'
            updatePosition();
            // Once the shooting set stops playing, the volley goes out and the idle set is
            // reloaded.
            if(!isPlaying())
            {
                fireBullets();
                phase = 0;
                loadSet(idleSeq);
            }
            break;

        // A dead ship still follows the wave, so a death animation moves with the formation.
        case 2:
            updatePosition();
            break;
        }
        // The translation is pushed in every phase before the base update runs.
        state.setTranslation(worldX,worldY);
        super.update();
    }

    public void setFireStage(int i) {
        // Ignores a repeated index and any index past the table; a negative index would throw.
        // fireStage starts at -1, so index 0 applies the first time.
        if(fireStage != i && i < fireStages.length)
        {
            fireStage = i;
            FrameData framedata = fireStages[i];
            fireInterval = framedata.fireInterval;
            fireChance = framedata.fireChance;
            // Like start, backdates the timer so the new interval is measured from now minus
            // spawnTime.
            lastFireTime = GameScene.tickCount - spawnTime;
        }
    }

    //  根据所属编队重新定位敌机的位置
    private void updatePosition() {
       worldX = wave.posX + waveOffsetX;
       worldY = wave.posY + waveOffsetY;
    }

    // 发射子弹
    private void fireBullets() {
        // Each spec launches one missile. With spread above 0 the velocity is rebuilt from radius
        // at angle plus a random offset in [-spread, spread], so only the direction varies and the
        // speed stays the same; with spread 0 the stored srcX and srcY are used as they are.
        int i = bulletSpecs.length;
        for(int j = 0; j < i; j++)
        {
            BulletSpec bulletspec = bulletSpecs[j];
            int k = bulletspec.srcX;
            int l = bulletspec.srcY;
            int i1 = bulletspec.srcWidth;
            int j1 = bulletspec.srcHeight;
            int k1 = bulletspec.spread;
            if(k1 > 0)
            {
                int l1 = bulletspec.angle;
                int i2 = CacheUtils.randomRange(-k1, k1) + l1;
                k = FixedMath.mul(bulletspec.radius, FixedMath.cos(i2));
                l = FixedMath.mul(bulletspec.radius, FixedMath.sin(i2));
            }
            HomingMissile homingmissile = (HomingMissile)shotPrototype.obtain();
            homingmissile.setFlags(32);
            // The launch point is the enemy position plus the spec's offset.
            int j2 = worldX + bulletspec.offsetX;
            int k2 = worldY;
            homingmissile.launch(j2, k2 + bulletspec.offsetY, k, l, i1, j1);
            GameScene.instance.addActor(homingmissile);
        }

        if(i > 0)
        {
            // One sound per volley, not one per bullet.
            fireSound.play();
        }
    }

    @Override
    public void notifyListeners(int i, Object obj) {
        // Event 1 carries the other object; a missile is destroyed once its damage is applied, and
        // every event still goes on to the base class.
        if(i == 1)
        {
            GameObject gameobject = (GameObject)obj;
            // Only objects flagged 0x10 are cast to HomingMissile; their damage field is the damage
            // dealt.
            if((gameobject.collisionFlags & 0xffff & 0x10) != 0)
            {
                HomingMissile homingmissile = (HomingMissile)gameobject;
                takeDamage(homingmissile.damage);
                homingmissile.destroy(true);
            }
        }
        super.notifyListeners(i, obj);
    }

    @Override
    public boolean isPersistent() {
        return health > 0;
    }

    /**
     * Damage after death is ignored, so points are added only once. Example: health 5 taking 3
     * leaves 2 and starts a three-draw flash, while taking 5 kills the ship and adds its points.
     */
    public void takeDamage(int i) {
        if(health > 0)
        {
            health -= i;
            if(health <= 0)
            {
                die();
                GameScene.instance.addPoints(points);
            } else
            {
                flashTimer = 3;
            }
        }
    }

    // 显示受伤特效
    public void flash() {
        // Starts the same flash as a non-lethal hit without changing health.
        flashTimer = 3;
    }

    public void die() {
        // This guard makes die() run once. EnemyWave.onEnemyDestroyed calls die() on every enemy,
        // including ones already dead, and phase becomes 2 before that call.
        if(phase != 2)
        {
            // 显示一个爆炸的效果
            SpriteAnimation spriteanimation = (SpriteAnimation)explosion.obtain();
            spriteanimation.setTranslation(worldX, worldY);
            // 插入到队列中
            GameScene.instance.addActor(spriteanimation);
            // 按概率掉落道具
            if(CacheUtils.rollChance(dropChance))
            {
                // The picked object must be a Marker.
                Marker marker = (Marker)dropItem.pick();
                // 设置位置
                marker.spawn(worldX, worldY, 0, 0);
                GameScene.instance.addActor(marker);
            }
            // 进入死亡状态
            phase = 2;
            // 死掉之后的范围
            setCollisionFlags(0, 0);
            // 通知怪物战士掉了一个
            wave.onEnemyDestroyed();
            // 死亡之后的特效
            OverlayUtil.openDialogAt(945, 6);
            // 准备一下死亡信息数据
            if(deathSeq == -1)
            {
                // 复位
                reset();
            } else
            {
                // The death set plays while phase 2 keeps the ship following the wave; with
                // deathSeq of -1, reset runs instead.
                loadSet(deathSeq);
            }
        }
    }

    @Override
    public void draw() {
        // While flashTimer is positive, renderFrame replaces the normal draw and each draw takes
        // one off, so a hit shows for three draws.
        if(flashTimer > 0)
        {
            flashTimer--;
            renderFrame();
        } else
        {
            super.draw();
        }
    }

    // 四个方法，分别是从池中获取对象, 回到池中等待循环利用, 产生新的对象
    // 对象之间的拷贝也在其中
    @Override
    public GameObject create() {
        return new Enemy();
    }

    @Override
    public void recycle() {
        pool.release(this);
    }

    @Override
    public GameObject obtain() {
        return pool.acquire(this);
    }

    @Override
    public void copyTo(GameObject obj) {
        // Arrays and templates are shared. Health is copied, so each enemy starts with the
        // template's value. phase, fireStage, flashTimer and lastFireTime are reset in
        // start instead.
        super.copyTo(obj);
        Enemy enemy = (Enemy)obj;
        enemy.worldX = worldX;
        enemy.worldY = worldY;
        enemy.waveOffsetX = waveOffsetX;
        enemy.waveOffsetY = waveOffsetY;
        enemy.idleSeq = idleSeq;
        enemy.shootSeq = shootSeq;
        enemy.deathSeq = deathSeq;
        enemy.spawnTime = spawnTime;
        enemy.fireInterval = fireInterval;
        enemy.fireChance = fireChance;
        enemy.shotPrototype = shotPrototype;
        enemy.points = points;
        enemy.health = health;
        enemy.explosion = explosion;
        enemy.dropChance = dropChance;
        enemy.dropItem = dropItem;
        enemy.fireSound = fireSound;
        enemy.hitSound = hitSound;
        enemy.bulletSpecs = bulletSpecs;
        enemy.fireStages = fireStages;
    }

}
