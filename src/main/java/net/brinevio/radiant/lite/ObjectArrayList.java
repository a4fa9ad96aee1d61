/*
 * Growable list that compares by identity (==), not equals. Neither get nor last checks the index
 * against count, so last on an empty list throws ArrayIndexOutOfBoundsException.
 */
package net.brinevio.radiant.lite;

import mojo.Platform;

public final class ObjectArrayList {
    private int count;
    private Object[] items;

    public ObjectArrayList() {
        this(16);
    }

    public ObjectArrayList(int capacity) {
        this.items = new Object[capacity];
    }

    public final int size() {
        return this.count;
    }

    public final void clear() {
        // Nulls the used slots so the list drops its references, and keeps the array size.
        for (int i = 0; i < this.count; ++i) {
            this.items[i] = null;
        }
        this.count = 0;
    }

    public final boolean contains(Object obj) {
        boolean found = false;
        for (int i = 0; i < this.count; ++i) {
            if (this.items[i] == obj) {
                found = true;
                break;
            }
        }
        return found;
    }

    public final int indexOf(Object obj) {
        int index = -1;
        for (int i = 0; i < this.count; ++i) {
            if (obj == this.items[i]) {
                index = i;
                break;
            }
        }
        return index;
    }

    public final Object get(int index) {
        return this.items[index];
    }

    public final Object last() {
        return this.items[this.count - 1];
    }

    public final void add(Object obj) {
        // Grows once adding would fill the last slot, to max(count+1, 2*count+4). Example:
        // capacity 16 with count 15 grows to 34. A list created with capacity 0 grows to 4 on its
        // first add.
        if (this.count + 1 >= this.items.length) {
            Object[] newItems = new Object[Math.max(this.count + 1, this.count * 2 + 4)];
            Platform.copy(this.items, 0, newItems, 0, this.count);
            this.items = newItems;
        }

        this.items[this.count++] = obj;
    }
}
