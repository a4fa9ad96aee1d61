/*
 * Draws a stretched background texture and 30 sprites that move toward the camera. Each star is a
 * triple in starPositions (x, y, spawn time). update() derives depth, spin and size from the
 * star's age against timer, projects it with the perspective matrix set up in init(), and respawns
 * it at a random position once it gets too near or drifts more than 50 pixels off screen.
 */
package net.brinevio.radiant.lite;

import mojo.CacheUtils;
import mojo.FixedMath;
import mojo.GameView;
import mojo.QuadSprite;
import mojo.ShapeDraw;
import mojo.Sprite;

/**
 * Renders a starfield background. Stars fly towards the viewer;
 * a star that leaves the screen or passes the viewer is respawned.
 */
public final class StarField {

    private QuadSprite starImage;
    private Sprite starSprite;
    private FixedMatrix4 projector = new FixedMatrix4();
    private Vec4 transform = new Vec4();
    private FixedTransform camera = new FixedTransform();
    private FixedTransform backgroundTransform = new FixedTransform();
    private int spreadX;
    private int spreadY;
    private int timer;
    /**
     * Three ints per star (x, y and spawn time), for 30 stars.
     */
    private final int[] starPositions = new int[90];
    private int screenWidth;
    private int screenHeight;
    boolean running = true;

    public final void init() {
        starImage = CacheUtils.getTexture(59);
        computeScale();
        starSprite = Sprite.getSprite(28);
        // Values are 16.16 fixed point: 655360 is 10.0 and zFar is 50.0.
        int ratio = FixedMath.div(screenWidth, screenHeight);
        int factor = FixedMath.approxTan(20016);
        int fov = FixedMath.mul(655360, factor);
        int aspect = FixedMath.mul(fov, ratio);
        int zFar = 655360 * 5;
        projector.setPerspective(fov, aspect, 655360, zFar);
        int n = 60;
        // The spawn spread matches the frustum's half extent at the far plane, widened by the
        // aspect ratio for x.
        spreadY = FixedMath.mul(zFar, factor);
        spreadX = FixedMath.mul(spreadY, ratio);
        // timer starts at 60 and spawn times come from nextRandomInt(60), so the first stars begin
        // at staggered ages.
        timer = n;
        for (int j = 0; j < 30; j++) {
            int spawnTime = CacheUtils.nextRandomInt(n);
            respawnStar(j, spawnTime);
        }
    }

    final void computeScale() {
        int i = GameView.viewWidth;
        int j = GameView.viewHeight;
        screenWidth = i;
        screenHeight = j;
        // The scale stretches the texture over the view plus 2 pixels, and the texture is shifted
        // by -1.0 on both axes.
        int scaleX = ((i + 2) << 16) / starImage.getWidth();
        int scaleY = ((j + 2) << 16) / starImage.getHeight();
        backgroundTransform.setScale(scaleX, scaleY);
        backgroundTransform.setTranslation(-65536, -65536);
    }

    public final void update() {
        // The background is drawn on every call; stars move and draw, and timer advances, only
        // while running is true.
        starImage.applyMatrix(backgroundTransform);
        if (running) {
            for (int j = 0; j < 30; j++) {
                int now = timer;
                int starX = starPositions[j * 3 + 0];
                int starY = starPositions[j * 3 + 1];
                int spawnTime = starPositions[j * 3 + 2];
                int age = now - spawnTime;
                // Depth starts at -50.0 and rises by 21845 per tick. At age 120 it is -655400; at
                // age 121 it passes -10.0, and the star respawns.
                int depth = -3276800 + age * 21845;
                if (depth > -655360) {
                    respawnStar(j, timer);
                } else {
                    int angle = age * 1143;
                    int size = 10922 + age * 655;
                    transform.set(starX, starY, depth, 65536);
                    transform.transform(projector, transform);
                    // Brightness comes from the projected z and is capped at 255.
                    int gray = CacheUtils.interpolate(500, 0, transform.z);
                    gray = Math.min(gray, 255);
                    int color = ShapeDraw.grayToRgb(gray, 0);
                    int halfWidth = screenWidth / 2;
                    int halfHeight = screenHeight / 2;
                    int offsetX = transform.x * halfWidth;
                    int offsetY = transform.y * halfHeight;
                    // Projected x and y are scaled by half the screen size into 16.16 pixel
                    // offsets from the centre, with y flipped for screen coordinates.
                    int screenX = (halfWidth << 16) + offsetX;
                    int screenY = (halfHeight << 16) - offsetY;
					// The hit-test box extends 50 pixels beyond every screen edge.
					if (!OverlayUtil.hitTest(screenX >> 16, screenY >> 16, -50, -50,
							screenWidth + 100, screenHeight + 100)) {
                        respawnStar(j, timer);
                    } else {
                        camera.setRotationScaled(angle, size);
                        camera.setTranslation(screenX, screenY);
                        starSprite.setColor(color);
                        starSprite.draw(camera);
                    }
                }
            }
            timer++;
        }
    }

    private void respawnStar(int i, int j) {
        int base = i * 3;
        int x = CacheUtils.randomRange(-spreadX, spreadX);
        int y = CacheUtils.randomRange(-spreadY, spreadY);
        starPositions[base + 0] = x;
        starPositions[base + 1] = y;
        starPositions[base + 2] = j;
    }
}
