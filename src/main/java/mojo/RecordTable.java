/*
 * Reads every locale table, then makes the first one matching LocaleStrings.language the static
 * active table used by findRecord; language must be set by initLocale first, and if nothing
 * matches, active keeps its previous value.
 */
package mojo;

public final class RecordTable
  extends ObjectTable
{
  private static RecordIndex active;
  private RecordIndex[] tables;
  
  @Override
  public final void read(DataReader rd)
  {
    int num = rd.readShort();
    tables = new RecordIndex[num];
    for (int i = 0; i < num; i++)
    {
      RecordIndex index = new RecordIndex();
      index.read(rd);
      tables[i] = index;
    }
    String locale = LocaleStrings.language;
    for (int i = 0; i < tables.length; i++)
    {
      RecordIndex index = tables[i];
      if (index.matchesLocale(locale))
      {
        active = index;
        break;
      }
    }
  }
  
  public static TextWrapper findRecord(int code)
  {
    return active == null ? null : active.findByCode(code);
  }
}
