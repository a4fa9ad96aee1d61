/*
 * Reads one level record: a localized name, tier, locked flag and reward, then a counted list of
 * ScriptTrigger objects in stream order.
 */
package net.brinevio.radiant.lite;

import mojo.DataReader;
import mojo.ObjectTable;

// 当前处于那个关卡
public final class Level extends ObjectTable {

    public String name;
    public int tier;
    public boolean locked;
    public int reward;
    public ScriptTrigger items[];

    public Level() {
    }

    @Override
    public void read(DataReader fin) {
        name = getLocalized(fin.readAscii());
        tier = fin.readShort();
        locked = fin.readBoolean();
        reward = fin.readShort();
        // A count of 0 gives an empty items array.
        int i = fin.readShort();
        items = new ScriptTrigger[i];
        for(int j = 0; j < i; j++)
        {
            items[j] = (ScriptTrigger)fin.readObject();
        }
    }
}
