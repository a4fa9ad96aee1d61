/*
 * Reads the store item table as a short count, then for each item a state byte, product id and
 * description.
 */
package net.brinevio.radiant.lite;

import mojo.DataReader;
import mojo.ObjectTable;

public final class ProductLoader extends ObjectTable {
    @Override
    public final void read(DataReader reader) {
        int count = reader.readShort();

        StoreItem[] items = new StoreItem[count];
        for (int i = 0; i < count; ++i) {
            StoreItem item = new StoreItem();
            item.state = (byte) reader.readByte();
            item.productId = reader.readAscii();
            item.description = reader.readAscii();
            // The code is read only when its flag bit is set; otherwise it reuses the product id.
            item.code = (reader.readBit() ? reader.readAscii() : item.productId);
            items[i] = item;
        }
        StoreItem.items = items;
    }

}
