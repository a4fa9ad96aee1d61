/*
 * Flashes an image and the localized word DANGER at the centre of the screen for 120 updates.
 * loadAssets must run before the first draw, because draw uses the curve, image and font it sets,
 * and start resets the count. Each draw samples the curve at elapsed modulo its length and turns
 * that into a grey shade.
 */
package net.brinevio.radiant.lite;

import mojo.Curve;
import mojo.ObjectTable;
import mojo.QuadSprite;
import mojo.TextWriter;

// 在屏幕中央闪烁显示 DANGER 警告
public final class Timer extends GameObject {

    private int elapsed;
    private Curve frames;
    private QuadSprite label;
    private TextWriter font;

    public Timer() {
    }

    // 加载图片、曲线和文字
    public void loadAssets() {
        label = mojo.CacheUtils.getImage(2);         
        frames = (Curve)ObjectTable.get(908);
        font = BaseScreen.gameFont.createFont();
        font.layoutString(getLocalized("DANGER"), 0);
    }

    @Override
    public void start() {
        super.start();
        elapsed = 0;
    }

    @Override
    public void update() {
        elapsed++;
        // Removal happens on the 121st update.
        if(elapsed > 120) // 120 帧后移除
            GameScene.instance.removeActor(this);
    }

    @Override
    public void draw() {
        int i = elapsed % frames.getLength();
        // A sample of 32768 gives 255 * 32768 / 65536 = 127.
        int j = (255 * frames.sample(i)[0]) / 65536;
        j = mojo.ShapeDraw.grayToRgb(j, 0);
        int k = GameScene.screenWidth / 2;
        int l = GameScene.screenHeight / 2; 
        label.setColor(j);
        label.transform(k, l, 48, OverlayUtil.overlay);
        font.setColor(j);
        font.translate(k, l, 48); 
    }
}
