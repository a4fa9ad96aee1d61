package javax.microedition.khronos.egl;

/**
 * Stand-in for the renderer's EGL 1.0 interface, placed ahead of the framework on the test and start
 * class path: the framework's EGL loads outside Robolectric's sandbox and fails natively. It holds
 * the members and constants GameSurfaceView uses; EGLContext.getEGL() hands out the implementation.
 */
public interface EGL10 extends EGL {
    Object EGL_DEFAULT_DISPLAY = null;
    EGLDisplay EGL_NO_DISPLAY = new EGLDisplay() { };
    EGLContext EGL_NO_CONTEXT = new EGLContext.Context();
    EGLSurface EGL_NO_SURFACE = new EGLSurface() { };

    int EGL_SUCCESS = 0x3000;
    int EGL_NONE = 0x3038;
    int EGL_SLOW_CONFIG = 0x3050;
    int EGL_CONFIG_CAVEAT = 0x3027;
    int EGL_RED_SIZE = 0x3024;
    int EGL_DEPTH_SIZE = 0x3025;
    int EGL_SURFACE_TYPE = 0x3033;
    int EGL_RENDERABLE_TYPE = 0x3040;
    int EGL_WINDOW_BIT = 0x0004;

    boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig);
    EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList);
    EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList);
    boolean eglDestroyContext(EGLDisplay display, EGLContext context);
    boolean eglDestroySurface(EGLDisplay display, EGLSurface surface);
    boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value);
    EGLDisplay eglGetDisplay(Object nativeDisplay);
    int eglGetError();
    boolean eglInitialize(EGLDisplay display, int[] majorMinor);
    boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context);
    boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface);
    boolean eglTerminate(EGLDisplay display);
}
