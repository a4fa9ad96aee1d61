/*
 * Owns one GL buffer object: allocate creates and sizes it, upload fills a range and release
 * deletes it. The GlBufferHandle holding the same name is passed to Platform.registerCleanup, and
 * it zeroes the name on delete, so a second delete does nothing.
 */
package mojo;

import android.opengl.GLES11;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class VertexBuffer
  extends VertexFormat
{
  private final GlBufferHandle bufferHandle = new GlBufferHandle();
  
  int handle;
  
  private int target;
  
  int stride;
  
  int type;
  
  int normalized;
  
  VertexBuffer()
  {
    Platform.registerCleanup(this, bufferHandle);
  }
  
  @Override
  public final int hashCode()
  {
    return handle;
  }
  
  public final void release()
  {
    handle = 0;
    bufferHandle.update();
  }
  
  final void allocate(int initialCapacity, int format, boolean dynamic)
  {
    type = format;
    stride = getVertexSize(format);
    // Format 0 is an index buffer; any other format holds vertices.
    target = (format == 0 ? GLES11.GL_ELEMENT_ARRAY_BUFFER : GLES11.GL_ARRAY_BUFFER);
    normalized = (extractNibble(format, 1) > 0 ? 1 : 0);
    
    int[] tmp = GlState.textureIds;
    GLES11.glGenBuffers(1, tmp, 0);
    handle = tmp[0];
    bufferHandle.glName = handle;
    
    GLES11.glBindBuffer(target, handle);
    
    int usage = dynamic ? GLES11.GL_DYNAMIC_DRAW : GLES11.GL_STATIC_DRAW;
    // Reserves initialCapacity·stride bytes with undefined contents.
    GLES11.glBufferData(target, initialCapacity * stride, null, usage);
  }
  
  public final void upload(GeometryData src, int dataOffset, int bufferOffset, int vertexCount)
  {
    // Offsets and counts are in vertices, scaled by stride; this moves the position of the source
    // buffer.
    ByteBuffer data = src.getBuffer();
    ((Buffer) data).position(stride * dataOffset);
    
    GLES11.glBindBuffer(target, handle);
    GLES11.glBufferSubData(target, stride * bufferOffset, 
      stride * vertexCount, data);
  }
}
