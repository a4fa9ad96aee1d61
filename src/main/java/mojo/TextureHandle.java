package mojo;

import android.opengl.GLES11;

final class TextureHandle extends Updatable
{
    int glId;

    //
    // Deletes the GL texture, if one is held.
    //
    @Override
    public final void update()
    {
        // Zero marks no texture held, so repeat calls do nothing.
        if (this.glId != 0) {
            GlState.textureIds[0] = this.glId;
            GLES11.glDeleteTextures(1, GlState.textureIds, 0);
            this.glId = 0;
        }
    }

}
