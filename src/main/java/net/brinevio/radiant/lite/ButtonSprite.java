/*
 * Draws a hint label beside a target widget. attach must run before draw, because draw reads the
 * target and label without checks. The label is placed only while the static showHints is set and
 * the target has a parent and is enabled, and it is recoloured on each such draw depending on
 * whether the target is visible.
 */
package net.brinevio.radiant.lite;

import mojo.QuadSprite;
import mojo.Rect;

// 显示一个按钮
public final class ButtonSprite extends Widget {
    private net.brinevio.radiant.lite.Widget target;
    private QuadSprite label;
    private int offsetX;
    private int offsetY;
    private int anchor;
    public static boolean showHints;

    public ButtonSprite() {
    }

    public void attach(Widget widget, int i, int j, int k, QuadSprite quadsprite) {
        target = widget;
        offsetX = i;
        offsetY = j;
        anchor = k;
        label = quadsprite;
        label.setColor(-1);
    }

    /**
     * Only the origin is zeroed; right and bottom keep whatever the caller passed.
     */
    @Override
    public void measure(Rect rect, int i, int j) {
        rect.left = 0;
        rect.top = 0;
    }

    @Override
    public void draw() {
        // 如果目标控件有父节点, 并且可以使用
        if(showHints && target.hasParent() && target.isEnabled()) {
            // 返回目标控件的边界
            Rect rect = target.getBounds();
            int i = label.getWidth();
            int j = label.getHeight();
            int x;
            int y;
            // rect.right and rect.bottom are added to left and top, so here they act as width and
            // height. Anchors 0 and 1 put the label above the target, 2 and 3 to its left and
            // right aligned with its bottom, and 4 and 5 below it; any other value puts it at 0,
            // 0. Example for anchor 1: left 100, right 60, offsetX 4 and label width 20 give x =
            // 100 + 60 - 4 - 20 = 136.
            switch(anchor)
            {
            case 0:
                x = rect.left + offsetX;
                y = rect.top - j - offsetY;
                break;

            case 1:
                x = rect.left + rect.right - offsetX - i;
                y = rect.top - j - offsetY;
                break;

            case 2:
                x = (rect.left - offsetX) - i;
                y = rect.top + rect.bottom - j - offsetY;
                break;

            case 3:
                x = rect.left + rect.right + offsetX;
                y = rect.top + rect.bottom - j - offsetY;
                break;

            case 4:
                x = rect.left + rect.right - offsetX - i;
                y = rect.top + rect.bottom + offsetY;
                break;

            case 5:
                x = rect.left + offsetX;
                y = rect.top + rect.bottom + offsetY;
                break;

            default:
                x = 0;
                y = 0;
                break;
            }
            int color;
            if(target.isVisible())
                color = -1;
            else
                color = 0x80808080;
            label.setColor(color);
            label.translate(x, y, 0);
        }
    }
}
