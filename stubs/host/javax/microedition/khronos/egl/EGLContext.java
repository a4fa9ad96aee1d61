package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the renderer's EGL context class, placed ahead of the framework on the test and start
 * class path (see EGL10). getEGL() answers as a device with one RGB888 window config: contexts and
 * surfaces are handed out and made current; nothing is drawn.
 */
public abstract class EGLContext {
    private static final EGL10 EGL = new Egl();

    public static EGL getEGL() {
        return EGL;
    }

    public abstract GL getGL();

    static final class Context extends EGLContext {
        @Override
        public GL getGL() {
            // This stub returns a new GL with no methods on each call, while Android's context
            // returns a GL object that implements GL10 and its related interfaces.
            return new GL() { };
        }
    }

    private static final class Egl implements EGL10 {
        private final EGLDisplay display = new EGLDisplay() { };
        private final EGLConfig config = new EGLConfig() { };
        private boolean initialized;
        private int error = EGL_SUCCESS;

        private boolean check(boolean ok, int failure) {
            error = ok ? EGL_SUCCESS : failure;
            return ok;
        }

        @Override
        public synchronized EGLDisplay eglGetDisplay(Object nativeDisplay) {
            return display;
        }

        @Override
        public synchronized boolean eglInitialize(EGLDisplay d, int[] majorMinor) {
            if (majorMinor != null) {
                majorMinor[0] = 1;
                majorMinor[1] = 4;
            }
            initialized = d == display;
            return check(initialized, 0x3008); // EGL_BAD_DISPLAY
        }

        @Override
        public synchronized boolean eglChooseConfig(EGLDisplay d, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
            if (!check(initialized && d == display, 0x3001)) // EGL_NOT_INITIALIZED
                return false;
            if (configs != null && configSize > 0)
                configs[0] = config;
            // The stub reports one config whatever attribList asks for, while EGL counts only
            // configs that match the attributes.
            numConfig[0] = 1;
            return true;
        }

        @Override
        public synchronized boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int attribute, int[] value) {
            if (!check(initialized && c == config, 0x3005)) // EGL_BAD_CONFIG
                return false;
            switch (attribute) {
                case EGL_RED_SIZE: value[0] = 8; return true;
                case EGL_DEPTH_SIZE: value[0] = 0; return true;
                case EGL_SURFACE_TYPE: value[0] = EGL_WINDOW_BIT; return true;
                case EGL_CONFIG_CAVEAT: value[0] = EGL_NONE; return true;
                case EGL_RENDERABLE_TYPE: value[0] = 1; return true; // EGL_OPENGL_ES_BIT
                default: return check(false, 0x3004); // EGL_BAD_ATTRIBUTE
            }
        }

        @Override
        public synchronized EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext shareContext, int[] attribList) {
            return check(initialized && c == config, 0x3005) ? new Context() : EGL_NO_CONTEXT;
        }

        @Override
        public synchronized EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object nativeWindow, int[] attribList) {
            return check(initialized && c == config && nativeWindow != null, 0x300B) ? new EGLSurface() { } : EGL_NO_SURFACE;
        }

        @Override
        public synchronized boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext context) {
            // The stub ignores the draw and read surfaces and the context, while EGL rejects any
            // that are not valid.
            return check(initialized, 0x3001);
        }

        @Override
        public synchronized boolean eglSwapBuffers(EGLDisplay d, EGLSurface surface) {
            return check(initialized && surface != EGL_NO_SURFACE, 0x300D); // EGL_BAD_SURFACE
        }

        @Override
        public synchronized boolean eglDestroySurface(EGLDisplay d, EGLSurface surface) {
            return check(initialized, 0x3001);
        }

        @Override
        public synchronized boolean eglDestroyContext(EGLDisplay d, EGLContext context) {
            return check(initialized, 0x3001);
        }

        @Override
        public synchronized boolean eglTerminate(EGLDisplay d) {
            initialized = false;
            return check(true, 0);
        }

        @Override
        public synchronized int eglGetError() {
            int e = error;
            error = EGL_SUCCESS;
            return e;
        }
    }
}
