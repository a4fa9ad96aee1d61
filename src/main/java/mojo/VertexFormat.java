/*
 * Decodes packed vertex formats, where each 4-bit field is a component count.
 */
package mojo;

public class VertexFormat
{
  VertexFormat() {}
  
  public static int extractNibble(int value, int index)
  {
    return value >> index * 4 & 0xF;
  }
  
  /**
   * Nibble 1 counts bytes and nibbles 0 and 2–5 count 4-byte values, so 0x0402 gives 2·4 + 4·4 =
   * 24; format 0 gives a 2-byte stride.
   */
  public static int getVertexSize(int format)
  {
    int size = 2;
    if (format != 0) {
      size = extractNibble(format, 0) * 4 + extractNibble(format, 1) 
        + extractNibble(format, 2) * 4 + extractNibble(format, 3) * 4 
        + extractNibble(format, 4) * 4 + extractNibble(format, 5) * 4;
    }
    return size;
  }
}
