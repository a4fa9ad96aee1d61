/*
 * Runs a dropped pickup that Enemy.die spawns through a WeightedPicker. spawn sets the position,
 * start turns on collision and plays set 0, and each update pulls the marker down faster and spins
 * it, returning it to the static pool once it leaves a widened screen area. explode swaps it for
 * an effect taken from template. rescale keeps its position in proportion when the screen size
 * changes.
 */
package net.brinevio.radiant.lite;

// 标记标点
public final class Marker extends SpriteAnimation {

    private static ObjectPool pool;

    private int posX;
    private int posY;

    private int type;
    String name;
    short coords[];
    int level;

    private int velX;
    private int velY;
    private int angle; // 旋转角度
    private net.brinevio.radiant.lite.GameObject template;

    static
    {
        pool = new ObjectPool();
    }

    public Marker() {
    }

    public int getType() {
        return type;
    }

    // 从二进制流中读取
    @Override
    public void read(mojo.DataReader fin) {
        type = fin.readUnsignedByte();
        name = getLocalized(fin.readAscii());
        coords = fin.readShortArray();
        mojo.Sprite sprite = mojo.Sprite.getSprite(fin.readShort());
        level = fin.readShort();
        template = (net.brinevio.radiant.lite.GameObject) fin.readObject();
        setFrames(sprite);
    }

    // 落点标记位置
    public void spawn(int x, int y, int unusedA, int unusedB) {
        posX = x;
        posY = y;
        velX = 0;
        velY = 0; // 垂直速度为0
    }

    @Override
    public void start() {
        super.start();
        setCollisionFlags(64, 0);
        loadSet(0);     
        state.setTranslation(posX, posY);
    }

    // 修改位置
    @Override
    public void rescale(int oldWidth, int oldHeight, int newWidth, int newHeight) {
        // Widened to long so the product cannot overflow int before the divide. For example, posX
        // 6553600 (100 px) with oldWidth=480 and newWidth=960 becomes 13107200.
        posX = (int)((long)posX * (long)newWidth / (long)oldWidth);
        posY = (int)((long)posY * (long)newHeight / (long)oldHeight);
    }

    @Override
    public void update() {
        // 记录当前的时间,
        ScriptTrigger.lastTime = GameScene.tickCount;
        // 垂直速度不断增加, 慢慢下降
        velY = Math.min(velY + 4096, 393216);
        posX += velX;
        posY += velY;
        angle += 3431;
        // 这里使用了一个比较大点的范围, 超出这个范围可以删除掉
        if(!GameScene.inBounds(posX - 3932160, posY - 3932160, posX + 7864320, posY + 7864320))
        {
            // 在屏幕之外，直接删除
            GameScene.instance.removeActor(this);
            pool.release(this);
        } else
        {
            // 可以显示, 更新旋转和位置
            state.setRotation(angle);
            state.setTranslation(posX, posY);
            super.update();
        }
    }

    public void explode()
    {
        // The effect appears at the marker's spot, and the marker is then removed and returned to
        // the pool.
        SpriteAnimation spriteanimation = (SpriteAnimation)template.obtain();
        spriteanimation.setTranslation(posX, posY);
        GameScene.instance.addActor(spriteanimation);
        GameScene.instance.removeActor(this);
        pool.release(this);
        OverlayUtil.openDialog(929);
    }

    @Override
    public GameObject create() {
        return new Marker();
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
    public void copyTo(GameObject gameobject) {
        // Position, velocity and angle are copied too, so a new drop still needs spawn to place it
        // and zero its speed.
        super.copyTo(gameobject);
        Marker marker = (Marker)gameobject;
        marker.type = type;
        marker.name = name;
        marker.coords = coords;
        marker.level = level;
        marker.template = template;
        marker.posX = posX;
        marker.posY = posY;
        marker.velX = velX;
        marker.velY = velY;
        marker.angle = angle;
    }
}
