/*
 * Scrolls a vertical column of children laid out by a shared zero-spacing vertical LinearLayout.
 * measure records the children's full height in contentHeight, and onLayout lays them out as if
 * the view were that tall, so children keep content coordinates and draw shifts originY by
 * scrollY. Touches go to the child under the pointer until movement passes a threshold; after that
 * the view drags. On release, the last move delta becomes a fixed-point velocity that onUpdate
 * applies and decays each frame, and draw culls hidden children and shows a scrollbar for a while
 * after scrolling or layout.
 */
package net.brinevio.radiant.lite;

import mojo.CacheUtils;
import mojo.GameView;
import mojo.Rect;
import mojo.ShapeDraw;

public final class ScrollView extends ContainerNode
{
    /**
     * Static, so all scroll views share one layout instance and its sizes array.
     */
    private static final LinearLayout VERTICAL_LAYOUT = new LinearLayout(0, LinearLayout.VERTICAL);

    private Rect bounds = new Rect();

    private Widget activeChild;

    private boolean pressed;
    private boolean dragging;

    private int contentHeight;

    private int scrollY;
    private int lastY;

    private int velocity;
    private int pendingVelocity;

    private boolean showScrollbar = true;
    private int scrollbarUntil;

    public ScrollView()
    {
        setVisible(true);
        setLayout(VERTICAL_LAYOUT);
        setStyle(LayoutParams.FILL);
    }

    @Override
    public final void onTouchDown(int x, int y)
    {
        // A touch during a fling only stops the fling and reaches no child.
        int pv = velocity;
        velocity = 0;
        pendingVelocity = 0;
        lastY = y;

        pressed = false;
        dragging = false;

        activeChild = null;
        if (pv == 0)
        {
            // Converts the screen y into content coordinates, since children are laid out
            // unscrolled.
            int py = y + scrollY;
            Widget hit = super.hitTest(x, py);
            if (hit != null)
            {
                // walk up to the nearest widget that takes input
                while (!hit.isVisible())
                    hit = hit.getParent();
                // A touch that resolves to the view itself goes to no child.
                if (hit == this)
                    hit = null;
            }

            activeChild = hit;
            if (activeChild != null)
            {
	            activeChild.onTouchDown(x, py);
            }
        }
    }

    @Override
    public final void onTouchMove(int x, int y)
    {
        final int DELTA_THRESHOLD = 6;

        int maxOffset = Math.max(0, contentHeight - height);

        int d = y - lastY;
        // Velocity is stored shifted left by 15 and applied shifted right by 16 in onUpdate, so a
        // fling starts at half the last move delta per frame: a 10 pixel move gives 5 pixels per
        // frame.
        pendingVelocity = d << 15;
        int newY = CacheUtils.clamp(scrollY -d, 0, maxOffset);
        d = scrollY - newY;

        // Dragging starts only when the clamped scroll change exceeds 6 pixels; until then lastY
        // stays fixed, so small moves add up toward the threshold.
        if (!dragging && (Math.abs(d) > DELTA_THRESHOLD))
            dragging = true;

        if (dragging)
        {
            scrollY = newY;
            lastY = y;
        }

        // The child still receives moves during a drag, in content coordinates.
        if (activeChild != null)
            activeChild.onTouchMove(x, scrollY + y);
    }

    @Override
    public final void onTouchUp(int x, int y)
    {
        if (activeChild != null)
        {
            if (dragging)
                activeChild.onTouchUp(-1, -1);
            else
	            activeChild.onTouchUp(x, scrollY + y);
        }

        if (dragging)
            velocity = pendingVelocity;

        pressed = false;
        dragging = false;
        activeChild = null;
    }

    public final void fling(int dy)
    {
        dragging = true;
        pendingVelocity = dy << 15;
        velocity = pendingVelocity;
    }

    @Override
    public final Widget hitTest(int x, int y)
    {
        // Claims every hit so that this view, not its children, receives touch events; onTouchDown
        // uses super.hitTest to find the child itself.
        return this;
    }

    @Override
    public final void measure(Rect out, int hWidth, int hHeight)
    {
	    // Children are measured with unbounded height to get the full content height, and the
	    // reported size is then clamped to the hints.
	    super.measure(out, hWidth, Integer.MAX_VALUE);
	    contentHeight = out.top;
	
	    out.left = Math.min(out.left, hWidth);
	    out.top = Math.min(out.top, hHeight);
    }

    @Override
    public final void onLayout()
    {
        int oldH = height;

        // Temporarily sets height to the content height so the layout places every child in full;
        // the viewport height is restored right after.
        height = (short) contentHeight;
	    getLayout().layout(this);
	    height = (short) oldH;

        scrollbarUntil = GameView.frameCount + 30;
    }

    @Override
    public final void onUpdate()
    {
        int maxOffset = Math.max(0, contentHeight - height);

        // A velocity of 327680 moves the view 5 pixels in this frame.
        int sy = scrollY - (velocity >> 16);
        sy = CacheUtils.clamp(sy, 0, maxOffset);
        scrollY = sy;
        // Reaching either end stops the fling.
        velocity = (sy == 0 || sy == maxOffset) ? 0 : velocity;
        // Velocity moves toward zero by at most 32768 per frame and lands exactly on 0, so 327680
        // stops after ten frames.
        velocity += CacheUtils.clamp(-velocity, -32768, 32768);
    }
    
    @Override
    public final void draw()
    {
        bounds.left = (short) posX;
        // bounds is the visible band in content coordinates, with right and bottom holding width
        // and height, the same form as the child bounds tested below.
        bounds.top = posY + scrollY;
        bounds.right = (short) width;
        bounds.bottom = (short) height;

        if (showScrollbar)
	        ShapeDraw.setClip(0, posY, GameView.viewWidth, height);

        // Shifting originY makes children draw scrolled without moving their bounds; it is
        // restored after the loop.
        originY -= scrollY;

        int count = getChildCount();
        for (int i=0; i<count; ++i)
        {
            Widget child = getChild(i);
            if (!child.enabled)
            	continue;

            Rect viewport = bounds;
               	final Rect childBounds = child.getBounds();

               	// Rectangle overlap on position plus size; children entirely outside the visible
               	// band are skipped.
               	boolean visible =
               		(childBounds == viewport) ||
               		(childBounds.left < viewport.left +
               			viewport.right && childBounds.top <
               			viewport.top + viewport.bottom &&
               			childBounds.left + childBounds.right >
               			viewport.left && childBounds.top +
               			childBounds.bottom > viewport.top);
            if (visible)
                	child.draw();
        }

        originY += scrollY;

        ShapeDraw.clearClip();

        if (contentHeight > height)
        {
            final int HOLD_FRAMES = 15;

            int now = GameView.frameCount;

            boolean scrolling = (dragging || velocity != 0);
            if (scrolling)
                scrollbarUntil = now + HOLD_FRAMES;

            if (now < scrollbarUntil)
            {
                final float SCR_WIDTH = 3.0F;
                final int SCR_RIGHT_MARGIN = 6;

                int innerH = height;
                // The bar's share of the height matches the visible fraction: height 200 over
                // content 800 gives a 50 pixel bar placed at scrollY * 200 / 800.
                int barHeight = (innerH * height) / contentHeight;

                int barY = (scrollY * innerH) / contentHeight;
                int barX = posX + width - SCR_RIGHT_MARGIN;

                ShapeDraw.drawQuad(0x80808080, barX, posY + barY, SCR_WIDTH, barHeight);
            }
        }
    }
}
