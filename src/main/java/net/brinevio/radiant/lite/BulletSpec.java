/*
 * Reads one bullet emitter for an Enemy from the stream. Offsets, the source vector and its size
 * are doubled as read, and the vector (x, y) is also kept as radius and angle so Enemy.fireBullets
 * can turn it by a random amount up to spread.
 */
package net.brinevio.radiant.lite;

import mojo.DataReader;
import mojo.FixedMath;
import mojo.ObjectTable;

// 敌机上挂载的子弹
public final class BulletSpec extends ObjectTable {
    public int offsetX;
    public int offsetY;
    public int spread;
    public int radius;
    public int angle;
    public int srcX;
    public int srcY;
    public int srcWidth;
    public int srcHeight;

    public BulletSpec() {
    }

    @Override
    public void read(DataReader fin) {

        offsetX = fin.readInt() * 2;
        offsetY = fin.readInt() * 2;
        // A read value of 90 becomes 90 * 205888 / 360 = 51472.
        spread = (fin.readShort() * 205888) / 360;
        int x = fin.readInt();
        int y = fin.readInt();
        int width = fin.readInt();
        int height = fin.readInt();
        radius = FixedMath.hypot(x, y) * 2;
        angle = FixedMath.atan2(y, x);
        srcX = x * 2;
        srcY = y * 2;
        srcWidth = width * 2;
        srcHeight = height * 2;
    }
}
