package host;

import android.opengl.GLES10;
import android.opengl.GLES11;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the renderer's OpenGL ES 1.1 (Robolectric shadows, registered in
 * robolectric.properties): it answers the queries the engine makes as a device would, the version and
 * extension strings and fresh texture and buffer names; every other call is accepted and nothing is
 * drawn.
 */
public final class GlesStandIn {
    private static int lastName;

    private static synchronized void generate(int n, int[] names, int offset) {
        for (int i = 0; i < n; i++)
            names[offset + i] = ++lastName;
    }

    @Implements(GLES10.class)
    public static final class Gles10 {
        @Implementation
        protected static String glGetString(int name) {
            switch (name) {
                case GLES10.GL_VENDOR: return "Robolectric host";
                case GLES10.GL_RENDERER: return "No-output renderer";
                case GLES10.GL_VERSION: return "OpenGL ES-CM 1.1";
                case GLES10.GL_EXTENSIONS: return "GL_OES_texture_npot GL_OES_vertex_buffer_object";
                default: return null;
            }
        }

        @Implementation
        protected static void glGenTextures(int n, int[] textures, int offset) {
            generate(n, textures, offset);
        }
    }

    @Implements(GLES11.class)
    public static final class Gles11 {
        @Implementation
        protected static void glGenBuffers(int n, int[] buffers, int offset) {
            generate(n, buffers, offset);
        }
    }
}
