/*
 * Holds one localized string read from the data stream and returns it by table id.
 */
package net.brinevio.radiant.lite;

public final class TextHolder
    extends mojo.ObjectTable
{
    private String text;

    @Override
    public final void read(mojo.DataReader in)
    {
        text = getLocalized(in.readAscii());
    }

    public static String getTextOf(int id)
    {
        return ((TextHolder)mojo.ObjectTable.get(id)).text;
    }
}
