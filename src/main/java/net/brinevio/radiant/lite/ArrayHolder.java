/*
 * Holds one table entry as an array of strings, localizing each string as it is read, and looks
 * such entries up by table id.
 */
package net.brinevio.radiant.lite;

public final class ArrayHolder
    extends mojo.ObjectTable
{
    public String[] values;

    @Override
    public final void read(mojo.DataReader in)
    {
        values = getLocalizedAll(in.readAsciiArray());
    }

    public static String[] getArrayOf(int id)
    {
        // The cast fails if the entry stored at this id is not an ArrayHolder.
        return ((ArrayHolder)mojo.ObjectTable.get(id)).values;
    }
}
