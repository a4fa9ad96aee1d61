/*
 * Shared screen base: its static fields carry the fonts, textures, colors and layout sizes that
 * the screens here read for styling, and the constructor records the newest instance in a static
 * field. Subclasses override the empty hooks (activation, pause, build, exit, key list) to react.
 * They use the add helpers to put buttons and labels into a container with a tag and a listener
 * attached, so clicks come back as tagged events.
 */
package net.brinevio.radiant.lite;

public abstract class BaseScreen
    extends mojo.ObjectTable
{
    protected GameScreen activeScreen;

    public static mojo.TextWrapper captionFont;
    public static mojo.TextWrapper buttonFont;
    public static mojo.TextWrapper scrollTexture;
    public static mojo.TextWrapper gameFont;
    public static mojo.TextWrapper carouselFont;
    public static mojo.TextWrapper hugeFont;
    public static mojo.TextWrapper checkTexture;
    public static mojo.TextWrapper headerTexture;
    public static mojo.TextWrapper inputFont;
    public static mojo.TextWrapper dotTexture;
    public static mojo.TextWrapper listFont;
    public static mojo.TextWrapper panelTexture;

    public static String versionText;
    public static int iconId;

    public static int splashImageId;
    public static int splashFillImageId;
    public static int marginSize;
    public static int fontSize;
    public static int[] modeIds;
    public static String[] menuLabels;
    public static int defaultMode;
    public static int defaultScope;
    public static int cellSize;
    public static int screenMarginX;
    public static int screenMarginY;
    public static int detailsColor;
    public static int titleColor;
    public static int headerWidth;
    public static int rowX;
    public static int rowY;
    public static int rowWidth;
    public static int iconColor;
    public static int buttonHeight;
    public static int selectedColor;
    public static int menuMargin;
    public static int captionColor;
    public static int buttonPadding;
    public static int dividerHeight;
    public static int selectorX;
    public static int messageColor;
    public static int selectorSize;
    public static int gapSize;
    public static int gapY;
    public static int rowSpacing;
    public static int inputColor;
    public static int columnWidth;
    public static int linkColor;
    public static int paddingX;
    public static int paddingY;
    public static int spacing;
    public static int labelColor;
    public static int dimSelectedColor;
    public static int dimColor;
    public static int highlightColor;

    public static int cursorX;
    public static int cursorY;
    /**
     * Set by every constructor call, so it refers to the most recently constructed screen;
     * ScoreSyncScreen calls onKey on it with each freshly fetched entry list.
     */
    public static BaseScreen instance;
    
    /**
     * Final entry point that only forwards to the overridable onActivate hook.
     */
    public final void activate()
    {
        onActivate();
    }

    public BaseScreen()
    {
        instance = this;
    }

    protected void onActivate(){}

    public void onPause(){}

    public void onBuild(ContainerNode dom){}

    protected void onExit(){}

    /**
     * The default ignores the list; ScoreSyncScreen passes its received entries here before it
     * decides whether to show them.
     */
    protected void onKey(ObjectArrayList keys){}


    /**
     * Builds the button through GameScreen.createButton with style argument 1. It tags the button
     * with id so one listener can tell buttons apart, then appends it to dom, so the returned
     * button is already attached.
     */
    public FixableContainer addTextButton
        (ContainerNode dom, mojo.CacheUtils listener, int id, String text, 
         mojo.QuadSprite image, int width)
    {
         FixableContainer btn = GameScreen.createButton(text,image,
             width, 1, 4);
         btn.setTag(id);
         btn.addListener(listener);
         dom.addChild(btn);
         return btn;
    }

    /**
     * Same as addTextButton except that createButton receives 2 instead of 1 as its fourth
     * argument.
     */
    public FixableContainer addImageButton
        (ContainerNode dom, mojo.CacheUtils listener, int id, String text, 
         mojo.QuadSprite image, int width)
    {
         FixableContainer btn = GameScreen.createButton(text,image,
             width, 2, 4);
         btn.setTag(id);
         btn.addListener(listener);
         dom.addChild(btn);
         return btn;
    }

    public FixableContainer addBackButton
        (ContainerNode dom, mojo.CacheUtils listener, int id)
    {
         // Uses the localized "BACK" text with no image and width -1, the width value the screens
         // here pass for their standard buttons.
         return addTextButton(dom,listener,id,getLocalized("BACK"),null,-1);
    }

    /**
     * Makes a clickable caption: the container carries the tag and listener, and the text is
     * centered inside it in the shared caption font and color.
     */
    public FixableContainer addLabel
        (ContainerNode dom, mojo.CacheUtils listener, int tag, String text)
    {
        FixableContainer item = new FixableContainer();
        item.setTag(tag);
        item.addListener(listener);
        item.setStyle(GameScreen.getShape(0,5));
        GameScreen.addLabel(item,text,captionFont,captionColor,LayoutParams.CENTER).setAlignment(0);
        dom.addChild(item);
        return item;
    }
}
