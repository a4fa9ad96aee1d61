package mojo;

/**
 * Base class of the game: holds the current screen and the viewport state.
 */
abstract public class GameView extends Notifier {
	
	/** Reference to current GameView */
    public static GameView instance;
    
    public static boolean ready;
    
    /** Number of updated frames */
    public static int frameCount;
    
    /** Current viewport dimensions */
    public static int viewWidth, viewHeight;
    
    /** 16.16 fixed-point ratios between viewport size and screen size */
    public static int scaleX, scaleY, invScaleX, invScaleY;

    /** Current screen; equals rootScreen while a transition is running */
    Widget screen;
    
    /** This one takes care of UI switching */
    private Crossfade rootScreen;
    
    public static String getTitle() {
        return LocaleStrings.title;
    }
    public static String getVersion() {
        return LocaleStrings.version;
    }
    public static String getVendor() {
        return LocaleStrings.vendor;
    }
    public static String getText(int index) {
        return LocaleStrings.entryNames[index];
    }

    /** Registers this instance as the current one */
    public GameView() {
        instance = this;
    }

    /** Returns current screen, or the target screen of a running transition */
    public final Widget getScreen() {
        // While a transition runs, screen is rootScreen, so callers get the transition target
        // instead of the crossfade wrapper.
        return screen == rootScreen ? rootScreen.nextScene : screen;
    }
    /** 
     * Switches to the given screen, starting a transition if needed.
     */
    public final void switchTo(Widget next) {
        // Switching to the screen already shown does nothing; a switch during a running transition
        // only retargets it instead of nesting a second crossfade.
        if (screen != next) {
            if (screen == rootScreen) {
                rootScreen.setNext(next);
            } else {
                rootScreen.start(screen, next);
                // From here until the transition ends, screen holds rootScreen, which getScreen
                // and switchTo rely on.
                screen = rootScreen;
            }
        }
    }
    
    /** Makes the current screen the parent of the given one and switches to it */
    public final void pushScreen(Widget widget) {
        // During a transition the parent is the transition's target, not rootScreen.
        widget.parent = getScreen();
        switchTo(widget);
    }
    
    /** Sets the current screen without a transition */
    public final void setScreen(Widget widget) {
    	screen = widget;
    }
    
    /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
     * Game Lifetime 
     *  - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */

    /**
     * Initializes game, sets values of fields.
     */
    public void init() {
    	Platform.getViewWidth();
    	Platform.getViewHeight();
        CacheUtils.setSeed(Platform.now());
        
        // rootScreen must exist before any switchTo call, which dereferences it; the screen starts
        // as an empty Widget so update and key calls never see null.
        rootScreen = new Crossfade();
        screen = new Widget();
    }

    public void resume() {
        screen.setVisible(true);
    }
    public void pause() {
        screen.setVisible(false);
    }
    public void onStop() {
    }
    
    /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
     * Misc 
     *  - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */

    // Updates the current screen
    final public void update() { 
    	screen.onUpdate(); 
    	frameCount++;
    }
    
    public boolean isActive() {
        return true;
    }
    
    public void onShow() {}
    public void onHide() {}

    // Translates key code to portable game code and redispatches callback
    final public void pressKey(int code) {
    	// Press forwards onKeyUp and release forwards onKeyDown, so the names are swapped relative
    	// to the calls.
    	int key = screen.translateKey(code);
    	screen.onKeyUp(key);
    }
    
    final public void releaseKey(int code) {
    	int key = screen.translateKey(code);
    	screen.onKeyDown(key);
    }
    
    public boolean handleKey(int code) {
        return false;
    }
    
    public void onKeyState(int code, boolean pressed) {
    }

    // Forwards touch state to the current screen
    final public void handleTouch(int[] touches) {
        screen.updateKeys(touches);
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
    // OpenGL 
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
    
    /** Resets viewport to the default settings */
    public void resetViewport() {
        setupViewport(960, 1440, 540);
    }

    /** Computes viewport size and scaling for the given minimum viewport height */
    public static void setupViewport(int designWidth, int designHeight, int height) {
        int screenW = Platform.getViewWidth(), screenH = Platform.getViewHeight();
        
        // Width is clamped to 960..1440 and height follows the screen aspect, e.g. 1920x1080 gives
        // 1440x810.
        int viewW = CacheUtils.clamp(screenW, 960, 1440);
        int viewH = viewW * screenH / screenW;
        
        // If the aspect would leave fewer rows than the minimum height, height is pinned to it and
        // width rederived, e.g. a 2400x1080 screen gives viewH 648 first, then 540 and width 1200.
        if (viewH < height) {
            viewH = height;
            viewW = screenW * viewH / screenH;
        }
        
        // Round width up to an even number
        viewW++; viewW &=~1;
        
        viewWidth  = viewW;
        viewHeight = viewH;
        // Scales are 16.16 fixed point: a 1440 view on a 1920 screen gives 0xC000, and the inverse
        // gives 0x15555.
        scaleX = viewWidth * 0x10000 / Platform.getViewWidth(); 
        scaleY = viewHeight * 0x10000 / Platform.getViewHeight(); 
        invScaleX = Platform.getViewWidth() * 0x10000 / viewWidth; 
        invScaleY = Platform.getViewHeight() * 0x10000 / viewHeight; 
        
    	GameSurfaceView.setViewport();
    	GlState.setOrtho(0, viewWidth, viewHeight, 0, -1, 1);
    }
        
    public static String getLanguage() {
		return LocaleStrings.language;
	}

    public abstract ObjectTable createScreen(int entry);
}
