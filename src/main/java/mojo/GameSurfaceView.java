/*
 * Hosts the game's OpenGL ES rendering on an Android SurfaceView and collects its input. Surface
 * and focus callbacks track the surface size and choose when to fire the abstract hooks
 * onSurfaceReady, requestPause, requestResume and requestStop, while initEgl, resumeRendering,
 * pauseRendering, destroyEgl and drawFrame own the EGL display, context and window surface. Key,
 * character, touch, trackball, joystick and sensor callbacks only write into small ring buffers,
 * masks and counters and bump pendingEvents. pollInput, called from drawFrame, drains them into
 * the renderer and its screen. Sizes, EGL handles and pause flags are static, so they are shared
 * rather than held per instance.
 */
package mojo;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLES11;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

abstract public class GameSurfaceView extends SurfaceView implements SensorEventListener, SurfaceHolder.Callback
{	
	/**
	 * Rendering size in pixels, set by initEgl; a width of 0 means EGL is not set up yet, which
	 * several callbacks test.
	 */
	static int viewWidth, viewHeight;
	static int dpi;
	static volatile boolean quit;
	static boolean focused;
	
	/**
	 * Taken from Platform.gameView in initView; receives key presses, joystick values, update and
	 * pause/resume calls.
	 */
	protected GameView renderer;

	private static boolean surfaceAvailable;
	/**
	 * True while a setFixedSize request is outstanding, so isSizeWrong asks only once and
	 * dropFixedSize only undoes a real request.
	 */
	private static boolean sizePending;
	private static int fixedSizePacked, fixedWidth, fixedHeight;			// all zeros if not a special case
	/**
	 * When set, initEgl renders at the surface's own size and scales touches to it instead of
	 * using the display metrics.
	 */
	private static boolean useSurfaceSize;

	private boolean sensorRegistered;
	private SurfaceHolder sfHolder;
	Display display;
	private SensorManager sensorManager;
	private Sensor sensor;
	/**
	 * Remembers that the accelerometer listener was registered when rendering paused, so
	 * resumeRendering registers it again.
	 */
	private boolean sensorWanted;
	
	static EGL10 egl;
	static EGLDisplay eglDisplay;
	static EGLSurface eglSurface;
	private static EGLContext eglContext;
	private static EGLConfig eglConfig;
	
	/**
	 * pendingEvents counts input callbacks since the last poll; pollInput returns early after the
	 * joystick step when it is 0.
	 */
	private int pendingEvents, surfaceWidth, surfaceHeight;
	
	/**
	 * Indexed by pointer id, in surface pixels after offset removal and touchScale.
	 */
	private final int touchX[] = new int[16], touchY[] = new int[16];
	/**
	 * One bit per pointer id that is currently down; pollInput compares it with lastTouchMask to
	 * find presses and releases.
	 */
	private volatile int touchPointerMask;
	private float touchScaleX, touchScaleY;
	private int lastTouchMask;
	
	/**
	 * Ring buffers indexed with & 15 and & 63, so their sizes must stay powers of two; keyQueue
	 * entries with the top bit set are releases.
	 */
	private final int keyQueue[] = new int[16];
	private final char charQueue[] = new char[64];
	private int keyHead, keyTail, charHead, charTail;
	private float trackballX, trackballY, lastTrackballX, lastTrackballY;
	private int sensorCount;
	
	int offsetX, offsetY;

	/**
	 * Last joystick axis readings in the range the SDK returns; pollInput converts them to 16.16
	 * fixed point.
	 */
	private float axisX, axisY, axisZ, axisRz, axisLTrigger, axisRTrigger;
	private int motionCount, lastMotionCount;
	/**
	 * hatState doubles as a "still active" flag for pollInput; lastHatState holds the hat bits
	 * from the previous reading, to find changes.
	 */
	private int hatState, lastHatState;
	private final int motionValues[] = new int[8];
	
	/**
	 * paused guards resumeRendering/pauseRendering against running twice; released makes
	 * destroyEgl run once per initEgl.
	 */
	private static volatile boolean paused, released;

	// rows: min diagonal (tenths of an inch), target dpi, min width, min height
	private static int[] sizeTable = {60, 170, 1120, 600, 0, 270, 1040, 600};

	static
	{
		int[] glParams = {1, 3410, 1, 3411, 1, 3412, 1, 3413, 1, 3414, 1, 3415, 1, 3378, 1, 33000, 1, 33001, 1, 3377, 1, 3382,
				1, 3384, 1, 3385, 1, 3379, 1, 34018, 2, 3386, 4, 2978};
		String[] glParamNames = {"GL_RED_BITS", "GL_GREEN_BITS", "GL_BLUE_BITS", "GL_ALPHA_BITS", "GL_DEPTH_BITS", "GL_STENCIL_BITS", "GL_MAX_CLIP_PLANES", "GL_MAX_ELEMENTS_VERTICES", "GL_MAX_ELEMENTS_INDICES", "GL_MAX_LIGHTS", "GL_MAX_MODELVIEW_STACK_DEPTH", "GL_MAX_PROJECTION_STACK_DEPTH", "GL_MAX_TEXTURE_STACK_DEPTH", "GL_MAX_TEXTURE_SIZE", "GL_MAX_TEXTURE_UNITS", "GL_MAX_VIEWPORT_DIMS", "GL_VIEWPORT"};
	}
	
	public GameSurfaceView(Context context)
	{
		super(context);
	}

/**
 * Must run before any surface callback: it registers this view as the holder callback, caches the
 * display and accelerometer, and requests focus so key events arrive here.
 */
protected final void initView()
{
	Platform.surfaceView = this;
	renderer = Platform.gameView;
	setKeepScreenOn(true);
	SDK.instance.setImmersive(this, true);

	sfHolder = getHolder();
	sfHolder.addCallback(this);
	if (SDK.sdkLevel < 9)
		sfHolder.setFormat(4);

	if (SDK.sdkLevel >= 11)
		useSurfaceSize = true;
	// For this model the expected surface size is packed as height in the high 16 bits and width
	// in the low, here 580x1024, without calling setFixedSize; surfaceChanged then waits for that
	// size.
	if ("Kindle Fire".equals(Build.MODEL))
	{
		useSurfaceSize = true;
		fixedSizePacked = (580 << 16) | 1024;
	}
	
	display = Platform.activity.getWindowManager().getDefaultDisplay();
	
	sensorManager = (SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
	sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	
	setFocusable(true);
	setFocusableInTouchMode(true);
	requestFocus();
}



public void requestQuit()
{
	quit = true;
}

final public void pauseIfRunning()
{
	// Requests a pause only when EGL is up (viewWidth non-zero), a surface exists and the view is
	// neither paused nor quitting.
	if (surfaceAvailable && viewWidth != 0 && !paused && !quit)
		requestPause();
}

final public void dropFixedSize()
{
	// Hands sizing back to the layout after a fixed size was requested; TV keeps its fixed
	// 1280x720.
	if (!GameActivity.isTv && sizePending)
	{
		sizePending = false;
		sfHolder.setSizeFromLayout();
	}
}

public static void noOp() {}

final public void refreshSurface()
{
	// Replays the last surfaceChanged size so a paused view can go through the resume check again.
	if (paused && surfaceAvailable)
		surfaceChanged(sfHolder, 0, surfaceWidth, surfaceHeight);
}

final public void stopIfRunning()
{
	if (!quit)
		requestStop();
}


@Override
public void surfaceCreated(SurfaceHolder surfaceHolder)
{
	surfaceAvailable = true;
	// The fixed-size choice is made only before the first initialisation and only on SDK 11 and
	// up.
	if (viewWidth != 0 || SDK.sdkLevel < 11)
		return;
	String model = Build.MODEL;
	if ("Xoom".equals(model) || model.startsWith("MZ60"))
		return;

	if (GameActivity.isTv)
	{
		fixedWidth = 1280;
		fixedHeight = 720;
		sizePending = true;
		sfHolder.setFixedSize(fixedWidth, fixedHeight);
		fixedSizePacked = (fixedHeight << 16) | fixedWidth;
	}	
	else 
	{
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int w = this.getWidth(), h = this.getHeight();
		int longSide = Math.max(w, h),  shortSide = Math.min(w, h);
		float baseDpi = Math.min(metrics.xdpi, metrics.ydpi);
		float diagonalInches = (float)Math.sqrt((longSide * longSide + shortSide * shortSide) / (baseDpi * baseDpi));

		// Only screens with at least 1196x720 pixels get a reduced surface.
		if (longSide < 1196 || shortSide < 720)
			return;

		// pick a reduced fixed surface size for large high-resolution screens
		int scaledInches = (int)Math.floor(diagonalInches * 10 + 0.5f);
		float viewDpi = 0;
		int minWidth = 0, minHeight = 0;
		int tableEntryCount = sizeTable.length / 4;
		// The rows are checked in order and the first row whose minimum diagonal fits wins; the
		// last row's 0 catches every smaller screen. For 94, row one gives 170 dpi and a 1120x600
		// minimum.
		for (int p = 0; p < tableEntryCount; p++)
		{
			int q = p * 4;
			if (scaledInches >= sizeTable[q + 0])
			{
				viewDpi = sizeTable[q + 1];
				minWidth = sizeTable[q + 2];
				minHeight = sizeTable[q + 3];
				break;
			}
		}
		if (viewDpi == 0)
			return;			

		// Width the long side would have at the target dpi, rounded up to a multiple of 16 and
		// clamped to 1440 at most. Example: 170*2560/320 = 1360, already a multiple of 16, height
		// 1360*1600/2560 = 850.
		int insetWidth = (int)Math.floor(viewDpi * longSide / baseDpi + 0.5f);
		insetWidth = (insetWidth + 15) & ~15;
		insetWidth = CacheUtils.clamp(insetWidth, minWidth, 1440);
		int insetHeight = (int)Math.floor((float)insetWidth * shortSide / longSide + 0.5f);
		// When the height falls under the row minimum, the height is raised to it and the width
		// recomputed from the screen's aspect ratio.
		if (insetHeight < minHeight)
		{
			insetHeight = minHeight;
			insetWidth = (int)Math.floor((float)insetHeight * longSide / shortSide + 0.5f);
		}
		// A reduced size that would not be smaller than the screen on both sides is dropped and
		// the layout size kept.
		if (insetWidth >= longSide || insetHeight >= shortSide)
			return;

		fixedWidth = insetWidth;
		fixedHeight = insetHeight;
		sizePending = true;
		sfHolder.setFixedSize(insetWidth, insetHeight);
		// Packed as height << 16 | width so surfaceChanged can compare it with the reported size
		// in one test.
		fixedSizePacked = (insetHeight << 16) | insetWidth;
	}
}

@Override
public void surfaceDestroyed(SurfaceHolder surfaceHolder)
{
	// Must come before clearing surfaceAvailable, because pauseIfRunning only acts while the
	// surface is marked available.
	pauseIfRunning();
	surfaceAvailable = false;
}

@Override
public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
{
	// Stored even when the activity is not resumed, so refreshSurface can replay the size later.
	surfaceWidth = width;  surfaceHeight = height;
	if (!GameActivity.resumed)
		return;

	// A lost EGL context ends the game instead of trying to recover.
	if (egl != null && egl.eglGetError() == 12302)	// EGL_CONTEXT_LOST
	{
		quit = true;
		requestStop();
		return;
	}
	
	if (viewWidth == 0)
	{
		// Before initialisation, onSurfaceReady waits until no fixed size is requested or the
		// surface reports exactly the packed fixed size.
		if (fixedSizePacked == 0 || fixedSizePacked == ((height << 16) | width))
			onSurfaceReady();
	}
	else if (paused)
	{
		// A paused view resumes only once the surface is landscape and matches the rendering
		// width.
		if (isSizeWrong())
			return;
		requestResume();

	}
	else
	{
		// While running, only the touch scale follows size changes; the rendering size stays as
		// initEgl set it.
		int w = getWidth(), h = getHeight();
		touchScaleX = (float)surfaceWidth / w;
		touchScaleY = (float)surfaceHeight / h;
	}
}



@Override
public void onWindowFocusChanged(boolean newFocus)
{
	focused = newFocus;
	if (newFocus)
		SDK.instance.setImmersive(this, false);

	// Resume needs all four: paused, a surface, focus, and a surface of the right size.
	if (!paused || !surfaceAvailable || !newFocus || isSizeWrong())
		return;
	requestResume();
}

// false only when the surface is landscape and already matches the view width
private boolean isSizeWrong()
{
	// Any surface that is not wider than tall counts as wrong. A landscape surface whose width
	// differs from viewWidth is also wrong, and re-requests the chosen fixed size if one exists
	// and none is pending.
	boolean widthInverted = surfaceWidth > surfaceHeight;

	if (!widthInverted)
		return true;
	if (surfaceWidth != viewWidth)
	{
		if (fixedWidth > 0  &&  !sizePending)
		{
			sizePending = true;
			sfHolder.setFixedSize(fixedWidth, fixedHeight);
		}
		return true;
	}
	return false;
}

protected abstract void onSurfaceReady();

protected abstract void requestStop();

protected abstract void requestPause();

protected abstract void requestResume();

@Override
protected void onConfigurationChanged(Configuration newConfig)
{
	Platform.setConfiguration(newConfig);
}

@Override
protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
{
	// After initialisation, outside TV, the view always measures as landscape: long side as width,
	// short side as height. The locals shadow the static fields.
	if (GameActivity.isTv || viewWidth == 0)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		return;
	}

	int viewWidth = getWidth(), viewHeight = getHeight(); 
	setMeasuredDimension(Math.max(viewWidth, viewHeight), Math.min(viewWidth, viewHeight));
}

protected final void initEgl()
{
	DisplayMetrics metrics = new DisplayMetrics();
	display.getMetrics(metrics);
	float baseDpi = Math.min(metrics.xdpi, metrics.ydpi);
	
	// With the surface size, touch scale maps view pixels to surface pixels and dpi shrinks by the
	// same ratio. Example: view 2560 wide, surface 1360, base 320 dpi gives dpi 170 and
	// touchScaleX about 0.53.
	if (useSurfaceSize)
	{
		int w = getWidth(), h = getHeight();
		touchScaleX = (float)surfaceWidth / w;
		touchScaleY = (float)surfaceHeight / h;
		
		viewWidth = surfaceWidth;
		viewHeight = surfaceHeight;
		dpi = Math.round(baseDpi * surfaceWidth / w);
	}
	else 
	{
		touchScaleX = 1;
		touchScaleY = 1;
		viewWidth = metrics.widthPixels;
		viewHeight = metrics.heightPixels;
		dpi = Math.round(baseDpi);
	}
	
	egl = (EGL10)EGLContext.getEGL();
	eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
	int[] version = new int[2];
	egl.eglInitialize(eglDisplay, version);

	int[] configSpec = {EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_NONE};
	if (SDK.sdkLevel >= 11)
		configSpec = new int[] {EGL10.EGL_RENDERABLE_TYPE, 1, EGL10.EGL_NONE};
	int[] ia = new int[1];
	// First call with a null array only counts matching configs; the second call fills an array of
	// that size.
	egl.eglChooseConfig(eglDisplay, configSpec, null, 0, ia);
	int configCount = ia[0];
    if (configCount <= 0)
        throw new RuntimeException("no EGL config found");

    EGLConfig[] configs = new EGLConfig[configCount];
    egl.eglChooseConfig(eglDisplay, configSpec, configs, configCount, ia);
    eglConfig = chooseConfig(configs);

    int[] configAttrs = {12440, 1, EGL10.EGL_NONE};				// 12440 is EGL_CONTEXT_CLIENT_VERSION
    if (SDK.sdkLevel < 11)
    	configAttrs = null;
    eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, configAttrs);
	// Any failure to create the context, create the window surface or make them current falls back
	// to recreateEglContext with the first config.
	if (eglContext == null  ||  eglContext == EGL10.EGL_NO_CONTEXT)
		recreateEglContext(configs, configAttrs);
	else
	{
		eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, sfHolder, null);
		if (eglSurface == null  ||  eglSurface == EGL10.EGL_NO_SURFACE)
			recreateEglContext(configs, configAttrs);
		else
		{
			if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext))
				recreateEglContext(configs, configAttrs);
			setViewport();
			eglContext.getGL();
		}
	}

	// Engine, sound and renderer are initialised only after a GL context is current. paused is
	// then forced true so resumeRendering does its work, and released is cleared so destroyEgl can
	// run again.
	Platform.init();
	SoundEngine.initEngine();
	renderer.init();
	paused = true;
	released = false;
	resumeRendering();
}

protected final void resumeRendering()
{
	if (!paused)
		return;
	
    // The accelerometer is re-registered only if pauseRendering unregistered it earlier.
    if (sensorWanted)
    {
    	sensorWanted = false;
    	if (!sensorRegistered)
    	{
    		sensorRegistered = true;
    		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    	}
    }

	// pauseRendering destroys the window surface, so it is rebuilt and made current here, with the
	// viewport set again.
	if (eglSurface == null)
	{
		eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, sfHolder, null);
		egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
		setViewport();
	}
    
    SoundEngine.resumeAll();
	paused = false;
    renderer.pause();
}

protected final void pauseRendering()
{			
	if (paused)
		return;
	
	paused = true;
    // The window surface is released here while the context is kept, so resumeRendering only has
    // to create a new surface.
    renderer.resume();

    if (sensorRegistered)
	{
		sensorWanted = true;
		if (sensorRegistered)
		{
			sensorRegistered = false;
			sensorManager.unregisterListener(this);
		}
	}

	if (eglSurface != null)
	{
		egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		egl.eglDestroySurface(eglDisplay, eglSurface);
		eglSurface = null;
	}

	SoundEngine.pauseAll();
}

protected final void destroyEgl()
{
	// Teardown runs at most once for each initEgl, which clears the released flag.
	if (released)
		return;
	released = true;
	// pauseRendering runs first, so the surface is normally already destroyed and null before the
	// context goes.
	pauseRendering();

	egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
	egl.eglDestroyContext(eglDisplay, eglContext);
	if (eglSurface != null)
		egl.eglDestroySurface(eglDisplay, eglSurface);
	egl.eglTerminate(eglDisplay);

	// viewWidth 0 marks the engine as uninitialised. pauseIfRunning then does nothing, and the next
	// surfaceChanged goes through onSurfaceReady again.
	viewWidth = 0;
	eglSurface = null;
	eglContext = null;
	eglDisplay = null;

	SoundEngine.shutdownAll();
}

protected final void drawFrame()
{
	// Frames are paced to about 33 ms: input and pending tasks are handled before update and
	// render, then the buffers are swapped. Example: 10 ms of work leaves 23, and the code sleeps
	// 22 ms.
	long startTime = System.currentTimeMillis();
	Platform.runPending();
	pollInput();
	renderer.update();
	renderer.screen.onRender();
	
	egl.eglSwapBuffers(eglDisplay, eglSurface);

	int timeSpent = (int)(System.currentTimeMillis() - startTime);
	int sleepTime = 33 - timeSpent;
	if (sleepTime > 1)
	{
		sleepTime--;
		SystemClock.sleep(sleepTime);
	}
}

// falls back to the first config
private void recreateEglContext(EGLConfig[] configs, int[] attrs)
{
	// Destroys whatever half-built context or surface exists before rebuilding both with
	// configs[0]; the results here are not checked.
	if (eglContext != null  &&  eglContext != EGL10.EGL_NO_CONTEXT)
		egl.eglDestroyContext(eglDisplay, eglContext);
	if (eglSurface != null  &&  eglSurface != EGL10.EGL_NO_SURFACE)
		egl.eglDestroySurface(eglDisplay, eglSurface);

	eglConfig = configs[0];
	eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, attrs);
	eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, sfHolder, null);
	egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
}

// prefers a non-slow window config with 8 bits of red, except on the devices listed below
private EGLConfig chooseConfig(EGLConfig[] configs)
{
	EGLConfig selectedConfig = configs[0];

	// Below SDK 9 and on the listed models the first config returned by eglChooseConfig is kept.
	if (SDK.sdkLevel < 9)
		return selectedConfig;

	boolean lowMem = "X10i".equals(Build.MODEL) || "R800x".equals(Build.MODEL) || "Droid".equals(Build.MODEL) || "Milestone".equals(Build.MODEL) || "MB525".equals(Build.MODEL) || "ME525".equals(Build.MODEL);
	if ("NOOKcolor".equals(Build.MODEL) || "BNRV200".equals(Build.MODEL))
		lowMem = true;
	if (lowMem)
		return selectedConfig;
	
	int[] attrs = new int[1];
	for (int i = 0; i < configs.length; i++)
	{
		EGLConfig config = configs[i];
		// A failed caveat query counts as not slow, while failed surface-type or red-size queries
		// count as 0 and reject the config. The first config passing all three checks wins.
		if (queryConfigAttrib(attrs, config, EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_NONE) != EGL10.EGL_SLOW_CONFIG
				&& (queryConfigAttrib(attrs, config, EGL10.EGL_SURFACE_TYPE, 0) & EGL10.EGL_WINDOW_BIT) != 0
				&& queryConfigAttrib(attrs, config, EGL10.EGL_RED_SIZE, 0) == 8)
			return config;
	}
    
	return selectedConfig;
}

private static int queryConfigAttrib(int[] value, EGLConfig config, int attr, int failValue)
{
	// Reuses the caller's one-element array to avoid allocation; failValue is returned when the
	// query fails.
	return egl.eglGetConfigAttrib(eglDisplay, config, attr, value) ? value[0] : failValue;
}

static void setViewport()
{
	GLES11.glViewport(0, 0, viewWidth, viewHeight);
}

public final void setInsetsEnabled(boolean insetsEnabled)
{
	// Margin changes are posted to the UI thread through MarginAdjuster.
	Platform.activity.runOnUiThread(new MarginAdjuster(this, insetsEnabled));
}

@Override
public boolean dispatchKeyEvent(KeyEvent event)
{
	switch (event.getAction())
	{
		case KeyEvent.ACTION_DOWN: return onKeyDown(event.getKeyCode(), event);
		case KeyEvent.ACTION_UP: return onKeyUp(event.getKeyCode(), event);
		// Multi-character events go straight into the character ring, at most 64 characters per
		// event.
		case KeyEvent.ACTION_MULTIPLE:
			String s = event.getCharacters();
			if (s != null)
			{
				for (int i = 0, n = Math.min(s.length(), 64); i < n; i++)
				{
					char c = s.charAt(i);
					charQueue[charHead] = c;
					charHead = (charHead + 1) & 63;
				}
			}
			pendingEvents++;
			return true;
	}
	// Every key action is reported as consumed except an unmapped down or up, whose false result
	// is passed back.
	return true;
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event)
{	
	// The character is queued on every press, repeats included; the key code only on the first
	// press (repeat count 0).
	int c = event.getUnicodeChar();
	if (c != 0)
	{
		pendingEvents++;
		charQueue[charHead] = (char)c;
		charHead = (charHead + 1) & 63;
	}

	if (event.getRepeatCount() > 0)
		return true;
	int scanCode = mapKeyCode(keyCode, event);
	if (scanCode == -1)
		return false;
	pendingEvents++;
	keyQueue[keyHead] = scanCode;
	keyHead = (keyHead + 1) & 15;
	return true;
}

@Override
public boolean onKeyUp(int keyCode, KeyEvent event)
{
	int scanCode = mapKeyCode(keyCode, event);
	if (scanCode == -1)
		return false;
	pendingEvents++;
	// The top bit marks a release; pollInput sees it as a negative code and strips it.
	keyQueue[keyHead] = scanCode  |  0x80000000;
	keyHead = (keyHead + 1) & 15;
	return true;
}

// maps an Android key code to the engine's key code, -1 if not handled
private static int mapKeyCode(int keyCode, KeyEvent keyEvent)
{
	switch (keyCode)
	{
		case KeyEvent.KEYCODE_BACK: return 2;
		case KeyEvent.KEYCODE_DPAD_UP: return 3;
		case KeyEvent.KEYCODE_DPAD_DOWN: return 4;
		case KeyEvent.KEYCODE_DPAD_LEFT: return 5;
		case KeyEvent.KEYCODE_DPAD_RIGHT: return 6;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER: return 7;
		case KeyEvent.KEYCODE_DEL: return 65544;
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_BUTTON_START: return 1;
		case KeyEvent.KEYCODE_BUTTON_A: return 8;
		case KeyEvent.KEYCODE_BUTTON_B: return 9;
		case KeyEvent.KEYCODE_BUTTON_X: return 10;
		case KeyEvent.KEYCODE_BUTTON_Y: return 11;
		case KeyEvent.KEYCODE_BUTTON_L1: return 14;
		case KeyEvent.KEYCODE_BUTTON_R1: return 15;
		case KeyEvent.KEYCODE_BUTTON_THUMBL: return 12;
		case KeyEvent.KEYCODE_BUTTON_THUMBR: return 13;
		case KeyEvent.KEYCODE_BUTTON_SELECT: return 7;
		case KeyEvent.KEYCODE_FORWARD_DEL: return 65663;
	}
	int result = -1;
	int metaState = keyEvent.getMetaState();

	// Ctrl adds 0x40000 and Shift 0x20000 to the character-based codes below. Example: Shift+B
	// gives 0x10000 + 'B' | 0x20000 = 0x30042.
	int metaFlags = ((metaState & (KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_RIGHT_ON)) != 0 ? 0x40000 : 0) | 
			 ((metaState & (KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON | KeyEvent.META_SHIFT_RIGHT_ON)) != 0 ? 0x20000 : 0);
	if (keyCode == KeyEvent.KEYCODE_SPACE)
		result = metaFlags | 0x10020;
	else if (keyCode == KeyEvent.KEYCODE_CLEAR)
		result = metaFlags | 0x1007f;
	else if (keyCode == KeyEvent.KEYCODE_DEL)
		result = metaFlags | 0x10008;
	else if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z)
		result = metaFlags | (0x10000 + 'A' + (keyCode - KeyEvent.KEYCODE_A));
	else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
		result = metaFlags | (0x10000 + '0' + (keyCode - KeyEvent.KEYCODE_0));

	return result;
}

@Override
public boolean dispatchTouchEvent(MotionEvent event)
{
	int action = event.getAction(), actionCode = action & 0xFF;

	// Action code 2 is a move: every pointer is updated and the down mask rebuilt from the
	// pointers in the event.
	if (actionCode == 2)
	{
		int pointerCount = event.getPointerCount(), mask = 0;
		for (int i = 0; i < pointerCount; i++)
		{
			float x = event.getX(i);
			float y = event.getY(i);
			x = Math.max(x - offsetX, 0);
			y = Math.max(y - offsetY, 0);
			
			int index = event.getPointerId(i);
			touchX[index] = (int)(x * touchScaleX + 0.5f);
			touchY[index] = (int)(y * touchScaleY + 0.5f);
			mask |= 1 << index;
		}
		touchPointerMask = mask;
	}
	else
	{
		// Other actions touch one pointer, whose index sits in the action's pointer-index bits.
		int index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		float x = event.getX(index);
		float y = event.getY(index);

		x = Math.max(x - offsetX, 0);
		y = Math.max(y - offsetY, 0);
		index = event.getPointerId(index);
		touchX[index] = (int)(x * touchScaleX + 0.5f);
		touchY[index] = (int)(y * touchScaleY + 0.5f);
		// Worked codes: down 0 and pointer-down 5 give 1, up 1 and pointer-up 6 give 0, and cancel
		// 3 also gives 0.
		int b = ((actionCode ^ (actionCode >> 2) ^ 1) & 1);						// get 1 when down, 0 when up, for our usual codes for both single and multi-touch
		touchPointerMask = (touchPointerMask & ~(1 << index)) | (b << index);
	}
	pendingEvents++;
	return true;
}

@Override
public boolean dispatchTrackballEvent(MotionEvent event)
{
	switch (event.getAction())
	{
		case MotionEvent.ACTION_DOWN:
			// A trackball press acts as key 7, the same code as Enter and D-pad centre; the
			// release value is 7 with the top bit set.
			keyQueue[keyHead] = 7;
			keyHead = (keyHead + 1) & 15;
			break;
		case MotionEvent.ACTION_UP:
			keyQueue[keyHead] = -2147483641;
			keyHead = (keyHead + 1) & 15;
			break;
		case MotionEvent.ACTION_MOVE:
			// Movement accumulates here; pollInput sends only the change since its last read.
			trackballX += event.getX();
			trackballY += event.getY();
			break;
	}
	
	pendingEvents++;
	return true;
}

// gamepad and joystick
public final boolean readJoystick(MotionEvent event)
{
	// motionCount changing tells pollInput that new axis values arrived.
	motionCount++;
	SDK sdk = SDK.instance;
	axisX = sdk.getAxisValue(event, 0);						// left stick X
	axisY = sdk.getAxisValue(event, 1);
	axisZ = sdk.getAxisValue(event, 11);					// right stick X
	axisRz = sdk.getAxisValue(event, 14);
	axisLTrigger = sdk.getAxisValue(event, 17);
	axisRTrigger = sdk.getAxisValue(event, 18);
	axisLTrigger = Math.max(axisLTrigger, sdk.getAxisValue(event, 23));			// Brake
	axisRTrigger = Math.max(axisRTrigger, sdk.getAxisValue(event, 22));			// Gas
	
	// Setting hatState non-zero makes the next pollInput send the axis values even if they are all
	// near zero.
	hatState = 1;
	float dx = sdk.getAxisValue(event, 15),  dy = sdk.getAxisValue(event, 16);			// horizontal and vertical components of hat
	// Hat left/right set bits 5/6 and up/down set bits 3/4, matching the D-pad key codes 5, 6, 3
	// and 4 from mapKeyCode; a centred axis sets bit 0.
	int hatMask = (1 << (dx < -0.5f ? 5 : (dx > 0.5f ? 6 : 0))) | (1 << (dy < -0.5f ? 3 : (dy > 0.5f ? 4 : 0)));
	int hatDiff = lastHatState ^ hatMask;
	if (hatDiff != 0)
	{
		lastHatState = hatMask;
		while (hatDiff != 0)
		{
			// Takes the lowest changed bit each pass; its bit index becomes the key code, queued
			// as a press if now set or a release if now clear.
			int bit = -hatDiff & hatDiff;
			hatDiff &= ~bit;
			int buttonCode = Integer.bitCount(bit - 1);
			if ((bit & hatMask) != 0)
			{
				pendingEvents++;
				keyQueue[keyHead] = buttonCode;
				keyHead = (keyHead + 1) & 15;
			}
			else
			{
				pendingEvents++;
				keyQueue[keyHead] = buttonCode | 0x80000000;
				keyHead = (keyHead + 1) & 15;
			}
		}
	}
	
	return true;
}

@Override
public void onAccuracyChanged(Sensor sensor, int accuracy)
{
}

@Override
public void onSensorChanged(SensorEvent event)
{
    // Only counts readings and flags pending input; the event's values are not stored.
    sensorCount++;
    pendingEvents++;
}

protected final void pollInput()
{
	ControllerInput.poll();

	int motions = motionCount;
	// Joystick values are sent when a new motion arrived or hatState is still non-zero from a
	// deflected stick, so a held stick is resent every poll.
	if (lastMotionCount != motions || hatState != 0)
	{
		lastMotionCount = motions;
		int x = (int)(axisX * 65536), y = (int)(axisY * 65536);
		int z = (int)(axisZ * 65536), rz = (int)(axisRz * 65536);
		int lt = (int)(axisLTrigger * 65536), rt = (int)(axisRTrigger * 65536);

		
		// Axes are 16.16 fixed point; the sticks share a dead zone below 16000 (about 0.24) per
		// pair, the triggers one below 5000.
		if (Math.max(Math.abs(x), Math.abs(y)) < 16000) {x = 0; y = 0;}					// some controls are not perfectly centered: ignore when under 1/4
		if (Math.max(Math.abs(z), Math.abs(rz)) < 16000) {z = 0; rz = 0;}
		if (lt < 5000) lt = 0;
		if (rt < 5000) rt = 0;
		if ((x | y | z | rz | lt | rt | hatState) != 0)
		{
			// hatState becomes the OR of the sent values, so one all-zero update follows a release
			// and then sending stops.
			hatState = x | y | z | rz | lt | rt;
			motionValues[0] = x;
			motionValues[1] = y;
			motionValues[2] = z;
			motionValues[3] = rz;
			motionValues[4] = lt;
			motionValues[5] = rt;
			renderer.handleTouch(motionValues);
		}
	}
	
	if (pendingEvents == 0)
		return;
	pendingEvents = 0;

	// process multi-touch
	int touchMask = touchPointerMask;
	if ((lastTouchMask | touchMask) != 0)
	{
		int prevMask = lastTouchMask;
		int changedMask = prevMask ^ touchMask;
		int touchCount = Integer.bitCount(touchMask | prevMask);
		int scaleX = GameView.scaleX;
		int scaleY = GameView.scaleY;
		// With a single pointer in play: a release sends onPointerDown at its last position; a
		// pointer that is down sends onPointerUp if it was not down on the last poll, otherwise
		// onPointerMove.
		if (touchCount == 1)
		{
			if (touchMask != 0)
			{
				int index = Integer.numberOfTrailingZeros(touchMask);
				// touchX/touchY are multiplied by GameView.scaleX/scaleY as 16.16 factors.
				// Example: 640 * 32768 >> 16 = 320.
				int px = touchX[index] * scaleX >> 16;
				int py = touchY[index] * scaleY >> 16;
				if (prevMask == 0)
					renderer.screen.onPointerUp(px, py);
				else
					renderer.screen.onPointerMove(px, py);
			}
			else
			{
				int index = Integer.numberOfTrailingZeros(changedMask);
				int px = touchX[index] * scaleX >> 16;
				int py = touchY[index] * scaleY >> 16;
				renderer.screen.onPointerDown(px, py);
			}
		}
		else if ((~touchMask & changedMask) != 0)
		{
			if (touchMask == 0)
			{
				int index = Integer.numberOfTrailingZeros(changedMask);
				int px = touchX[index] * scaleX >> 16;
				int py = touchY[index] * scaleY >> 16;
				renderer.screen.onPointerDown(px, py);
			}
			else if (Integer.bitCount(touchMask) == 1)
			{
				int index = Integer.numberOfTrailingZeros(touchMask);
				int px = touchX[index] * scaleX >> 16;
				int py = touchY[index] * scaleY >> 16;
				renderer.screen.onPointerMove(px, py);
			}
		}
		else if ((changedMask & touchMask) != 0)
		{
			int index = Integer.numberOfTrailingZeros(changedMask & touchMask);
			int px = touchX[index] * scaleX >> 16;
			int py = touchY[index] * scaleY >> 16;
			renderer.screen.onPointerMove(px, py);
		}
		lastTouchMask = touchMask;
	}

	// process keyboard
	int head = keyHead;
	if (keyTail != head)
	{
		// Drains from tail up to the head read once at the start; codes added meanwhile wait for
		// the next poll. A code of 0 goes to releaseKey.
		for (int i = keyTail; i != head; i = (i + 1) & 15)
		{
			int code = keyQueue[i];

			if (code > 0)
				renderer.pressKey(code);
			else
				renderer.releaseKey(code & 0x7fffffff);
		}
		keyTail = head;
	}

	head = charHead;
	if (charTail != head)
	{
		for (int i = charTail; i != head; i = (i + 1) & 63)
		{
			char c = charQueue[i];
			renderer.screen.onChar(c);
		}
		charTail = head;
	}
	
	// The accumulators are read once so the sent delta and the saved last values match.
	float x = trackballX, y = trackballY;				// the input thread may keep accumulating while this runs
	float xDiff = x - lastTrackballX,  yDiff = y - lastTrackballY;
	if (xDiff != 0  ||  yDiff != 0)
	{
		lastTrackballX = x;  lastTrackballY = y;

		// Trackball deltas are sent as 16.16 fixed point.
		renderer.screen.onScroll((int)(65536 * xDiff), (int)(65536 * yDiff));
	}
}

}
