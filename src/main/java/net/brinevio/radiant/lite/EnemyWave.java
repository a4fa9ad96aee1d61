/*
 * Moves a formation of enemies and ends it once enough of them have died. start scales the layout
 * position to the screen, begins entryPath, and obtains one Enemy per template, each of which
 * reads posX and posY on every update. After entry the wave follows exitPath again and again, and
 * meanwhile applies spawnSchedule to switch every enemy's fire stage. When onEnemyDestroyed has
 * counted spawnCount deaths, it kills and recycles all enemies, and the wave falls with a spinning
 * target sprite until it is below the screen, then removes and recycles itself.
 */
package net.brinevio.radiant.lite;

import mojo.Curve;
import mojo.DataReader;
import mojo.FixedMath;
import mojo.Sprite;

// 整体的敌机本身, 包含了行为(飞行)
public final class EnemyWave extends GameObject {

    /**
     * Layout position on a 480x320 reference screen, scaled to the real screen in start.
     */
    private int width;
    private int height;
    private Curve entryPath;
    private Curve exitPath;
    private int spawnCount;
    private Sprite target;
    private Enemy enemyTemplates[];

    /**
     * Flat pairs of path time and fire stage index, read two at a time; for example {0, 0, 300, 1}
     * applies stage 0 at once and stage 1 when time reaches 300. scheduleIndex returns to 0
     * whenever the path restarts, so the schedule replays on every loop.
     */
    private int spawnSchedule[];
    private static final int stateEntering = 0;
    private static final int stateLoop = 1;
    private static final int stateExiting = 2;
    private static final int rotationRate = 5719;
    /**
     * Path time added on each update.
     */
    private static final int MAX_TICKS_PER_FRAME = 33;
    int posX;
    int posY;
    private int startX;
    private int startY;
    private Curve currentPath;
    private int time;
    private int scheduleIndex;
    private int fadeStart;
    private int fadeTimer;
    private int exitDistance;
    private int state;
    private FixedTransform tracker;
    /**
     * Static and shared by every wave, so it holds a sample only until the next sampleInto call.
     */
    private static final int scratch4[] = new int[2];
    private int remaining;
    private Enemy liveEnemies[];

    public EnemyWave() {
        tracker = new FixedTransform();
    }

    // 加载敌机的配置信息
    @Override
    public void read(DataReader fin) {

        width = fin.readShort();
        height = fin.readShort();
        entryPath = (Curve)fin.readObject();
        exitPath = (Curve)fin.readObject();
        spawnCount = fin.readShort();
        target = Sprite.getSprite(fin.readShort());
        int i = fin.readShort();
        enemyTemplates = new Enemy[i];
        int j = 0;
        while(j < i) {
            enemyTemplates[j] = (Enemy)fin.readObject();
            j++;
        }
        spawnSchedule = fin.readIntArray();
    }

    // 初始化位置, 生成编队中的敌机
    @Override
    public void start() {
        super.start();
        state = 0;
        // Example: width 240 on a 960-pixel-wide screen gives 240 * 960 / 480 = 480, then << 16.
        posX = (width * GameScene.screenWidth / 480) << 16;
        posY = (height * GameScene.screenHeight / 320) << 16;
        startPath(entryPath);
        // Samples time 0, so the wave sits on its path before the first update.
        advancePath();
        remaining = spawnCount;
        // The array is kept across recycling and reused by later starts; its size follows the
        // template count, not spawnCount.
        if(liveEnemies == null)
            liveEnemies = new Enemy[enemyTemplates.length];
        // 处理每种飞机
        int i = 0;
        while(i < enemyTemplates.length) {
            Enemy enemy = (Enemy)enemyTemplates[i].obtain();
            // 设置wave
            enemy.setWave(this);
            GameScene.instance.addActor(enemy);
            liveEnemies[i] = enemy;
            i++;
        }
    }

    @Override
    public void update() {
        int i;
        ScriptTrigger.lastTime = GameScene.tickCount;
        // switch语句
        switch(state) {

            case stateEntering: // '\0'
                if(advancePath()) {
                    state = stateLoop; //1
                    scheduleIndex = 0;
                    startPath(exitPath);
                }
                break;

            case stateLoop: // '\001'
                // At most one schedule pair is applied per update.
                if(spawnSchedule.length != 0 && scheduleIndex < spawnSchedule.length && spawnSchedule[scheduleIndex] <= time) {
                    i = spawnSchedule[scheduleIndex + 1];
                    scheduleIndex += 2;
                    int j = 0;
                    while(j < enemyTemplates.length) {
                        liveEnemies[j].setFireStage(i);
                        j++;
                    }
                }
                if(advancePath()) {
                    scheduleIndex = 0;
                    startPath(exitPath);
                }
                break;

            case stateExiting: // '\002'
                // k ticks after the last death the wave has dropped k * k * 6553 / 2 below startY;
                // at k = 10 that is 327650. The sprite also turns by 5719 on each update.
                int k = GameScene.tickCount - fadeStart;
                posY = (k * (k * 6553)) / 2 + startY;
                fadeTimer += rotationRate; //5719;
                tracker.setRotation(fadeTimer);
                tracker.setTranslation(posX, posY);
                // Comparing posY >> 16 with screenHeight + exitDistance waits until the wave is
                // exitDistance below the bottom edge.
                if(posY >> 16 > GameScene.screenHeight + exitDistance) {
                    GameScene.instance.removeActor(this);
                    GameScene.wave.onObjectFinished(this);
                    recycle();
                }
                break;
        }
    }

    // 敌机的时间开始一些初始化
    private void startPath(Curve curve) {
        time = 0;
        startX = posX;
        startY = posY;
        currentPath = curve;
    }

    private boolean advancePath() {
        // 敌机应该在的实际的坐标
        currentPath.sampleInto(time, scratch4);
        int pointX = startX + scratch4[0];
        int pointY = startY + scratch4[1];
        posX = pointX;
        posY = pointY;
        // 推进路径时间
        time += MAX_TICKS_PER_FRAME; // 33;
        int result = currentPath.getLength();
        // Samples before stepping, so time 0 is drawn. Returns true once time reaches the length
        // reported by getLength.
        if(time >= result)
            return true;
        else
            return false;
    }

    // 敌机销毁之后，干什么
    final void onEnemyDestroyed() {
        // Only the exact drop to 0 ends the wave; with a spawnCount of 0 the first death makes
        // remaining -1, so that wave never ends here.
        remaining--;
        if(remaining == 0) {
            int i = 0;
            while(i < liveEnemies.length) {
                Enemy enemy = liveEnemies[i];
                // An enemy already in phase 2 skips the body of die. A live one dies here and
                // calls back into this method, but by then remaining is already below 0, so the
                // wave is not ended a second time.
                enemy.die();
                // 现在敌机不存在了
                GameScene.instance.removeActor(enemy);
                // 应该进入对象池等待回收
                enemy.recycle();
                i++;
            }

            // 表示爆炸开始
            state = stateExiting; //  2
            startX = posX;
            startY = posY;
            fadeStart = GameScene.tickCount;
            fadeTimer = 0;
            target.setCurrentFrame(0);
            // 计算两个坐标位置之间的平方根, 就是敌机爆炸的时候逃离屏幕的最大距离
            int deltaX = (target.right - target.left) >> 17;
            int deltaY = (target.bottom - target.top) >> 17;
            exitDistance = FixedMath.isqrt(deltaX * deltaX + deltaY * deltaY);
        }
    }

    @Override
    public void draw() {
        // Nothing is drawn before the exit, because each Enemy draws itself.
        if(state == stateExiting) //  2
        {
            target.setCurrentFrame(0);
            target.draw(tracker);
        }
    }
}
