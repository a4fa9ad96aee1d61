package mojo;

import android.opengl.GLES11;

/**
 * A GL texture whose id lives in a separately registered handle.
 */
public final class Texture extends TextureBase
{
    int width;
    int height;

    final TextureHandle handle;
    private int wrapS;
    private int wrapT;

    Texture()
    {
        this.handle = new TextureHandle();
        Platform.registerCleanup(this, handle);

        // Use GL_CLAMP_TO_EDGE as the default S/T wrap modes.
        this.wrapS = GLES11.GL_CLAMP_TO_EDGE;
        this.wrapT = GLES11.GL_CLAMP_TO_EDGE;
    }

    @Override
    public final int hashCode()
    {
        // Hash equals the GL id, which becomes 0 after deletion.
        return this.handle.glId;
    }

    //
    // Returns the texture width.
    //
    public final int getWidth()
    {
        return this.width;
    }

    //
    // Returns the texture height.
    //
    public final int getHeight()
    {
        return this.height;
    }

    //
    // Binds the texture.
    //
    final void bind()
    {
        // Binds on unit 1 so unit 0 bindings stay undisturbed.
        GLES11.glActiveTexture(GLES11.GL_TEXTURE1);
        GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, this.handle.glId);
    }

    //
    // Unbinds the texture and restores texture unit 0.
    //
    static void unbind()
    {
        GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, 0);
        GLES11.glActiveTexture(GLES11.GL_TEXTURE0);
    }

    //
    // Switches the S wrapping mode to GL_REPEAT.
    //
    public final void setWrapS(final int wrapS)
    {
        // The argument is ignored; the mode is always set to GL_REPEAT, and the GL call is skipped
        // when already set.
        if (this.wrapS != GLES11.GL_REPEAT) {
            this.wrapS = GLES11.GL_REPEAT;
            bind();
            GLES11.glTexParameteri(
                GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S,
                GLES11.GL_REPEAT);
            unbind();
        }
    }

    //
    // Switches the T wrapping mode to GL_REPEAT.
    //
    public final void setWrapT(final int wrapT)
    {
        // The argument is ignored as in setWrapS.
        if (this.wrapT != GLES11.GL_REPEAT) {
            this.wrapT = GLES11.GL_REPEAT;
            bind();
            GLES11.glTexParameteri(
                GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T,
                GLES11.GL_REPEAT);
            unbind();
        }
    }
}
