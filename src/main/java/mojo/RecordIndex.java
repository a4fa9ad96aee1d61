/*
 * One locale's table mapping byte codes to fonts in the TextWrapper registry, read as a
 * locale-name array followed by a count of (id, code) pairs.
 */
package mojo;

public final class RecordIndex
  extends ObjectTable
{
  private short[] ids;
  private byte[] codes;
  private String[] names;
  
  @Override
  public final void read(DataReader rd)
  {
    names = rd.readAsciiArray();
    int count = rd.readShort();
    ids = new short[count];
    codes = new byte[count];
    for (int i = 0; i < count; i++)
    {
      ids[i] = ((short)rd.readShort());
      codes[i] = ((byte)rd.readByte());
    }
  }
  
  public final TextWrapper findByCode(int code)
  {
    int i = 0;
    for (int len = ids.length; i < len; i++) {
      // The first match wins; codes are stored as signed bytes, so a stored 0xC8 matches code -56,
      // not 200.
      if (codes[i] == code) {
        return TextWrapper.getFont(ids[i]);
      }
    }
    return null;
  }
  
  public final boolean matchesLocale(String locale)
  {
    boolean result = false;
    // A table with no locale names matches any locale.
    if (names.length == 0)
    {
      result = true;
    }
    else
    {
      for (int i = 0; i < names.length; i++) {
        if (locale.equals(names[i]))
        {
          result = true;
          break;
        }
      }
    }
    return result;
  }
}
