package net.brinevio.radiant.lite;

/**
 * A container that manages focus properly in a tree structure once
 * the input events have reached the container.
 * 
 * The immediate focused child receives the events no matter where
 * the pointer moves, and which child is picked directly under the
 * pointer location.
 */
public class FocusContainer extends ContainerNode
{
    /**
     * Holds this container itself instead of null when no child has focus, so comparing with this
     * means nothing is focused.
     */
    private Widget focused;
    
    public FocusContainer()
    {
        setVisible(true);
        focused = this;
    }
    
    public final Widget getFocused()
    {
        return focused;
    }
    
    /**
     * Passing null clears focus back to the container.
     */
    public final void setFocused(Widget view)
    {
        focused = (view != null) ? view : this;
    }
    
    @Override
    public final void onChar(char charCode)
    {
        if (focused != this)
            focused.onChar(charCode);
    }
    
    @Override
    public final void onKey(int keyCode)
    {
        if (focused != this)
            focused.onKey(keyCode);
    }
    
    @Override
    public void onKeyReleased(int keyCode)
    {
        if (focused != this)
            focused.onKeyReleased(keyCode);
    }
    
    @Override
    public final void onTouchDown(int x, int y)
    {
        // Focus moves to whatever widget is under the pointer when this event arrives.
        focused = pick(x, y);
        
        if (focused != this)
            focused.onTouchDown(x, y);
    }
    
    @Override
    public void onTouchUp(int x, int y)
    {
        if (focused != this)
            focused.onTouchUp(x, y);
    }

    @Override
    public final void onTouchMove(int x, int y)
    {
        // Picks a target only if nothing held focus; otherwise the focused child keeps the release
        // even when the pointer has moved off it.
        if (focused == this)
            focused = pick(x, y);
        
        if (focused != this)
            focused.onTouchMove(x, y);
    }
    
    /**
     * Returns the nearest widget that takes input at the point, or this container when nothing is
     * hit.
     */
    private Widget pick(int x, int y)
    {
        Widget picked = this;
        
        Widget hit = hitTest(x, y);
        if (hit != null)
        {
            // walk up to the nearest widget that takes input
            while (!hit.isVisible())
                hit = hit.getParent();
            picked = hit;
        }
        
        return picked;
    }
}
