/*
 * Deletes the GL buffer named by glName, using GlState.textureIds as scratch, then zeroes the name
 * so a repeat call does nothing.
 */
package mojo;

import android.opengl.GLES11;

final class GlBufferHandle
  extends Updatable
{
  int glName;
  
  @Override
  public final void update()
  {
    if (glName != 0)
    {
      GlState.textureIds[0] = glName;
      GLES11.glDeleteBuffers(1, GlState.textureIds, 0);
      glName = 0;
    }
  }
}
