/*
 * Open-addressing map with object keys. Keys are hashed by Platform.hashOf and matched by
 * Platform.equalsNullSafe, and a null key marks an empty slot. Probing, the -(slot)-1 encoding of
 * empty slots and growth before insert all work as in LongKeyHashMap.
 */
package net.brinevio.radiant.lite;

import mojo.Platform;

public final class ObjectKeyHashMap extends HashTableBase {
    private Object[] keys;
    private Object[] values;

    public ObjectKeyHashMap() {
        this(16, 30);
    }

    private ObjectKeyHashMap(int initialCapacity, int loadLimit) {
        super(16, 30);
        this.keys = new Object[this.slotCount];
        this.values = new Object[this.slotCount];
    }

    /**
     * Empties the map in place, keeping the grown slot arrays.
     */
    public final void clear() {
        for (int i = 0; i < this.slotCount; ++i) {
            this.keys[i] = null;
            this.values[i] = null;
        }
        this.size = 0;
    }

    public final boolean isEmpty() {
        return this.size == 0;
    }

    @Override
    protected final void rehash(int oldCapacity, int newCapacity) {
        Object[] keys = this.keys;
        Object[] values = this.values;
        this.keys = new Object[newCapacity];
        this.values = new Object[newCapacity];

        for (int i = 0; i < oldCapacity; ++i) {
            if (keys[i] != null) {
                Object key = keys[i];
                Object value = values[i];

                int newIndex;
                // Probes with the slotCount and probeStep already updated by ensureCapacity, which
                // are the values findSlot will use later.
                for (newIndex = this.hashKey(key); this.keys[newIndex] != null; newIndex = this.nextProbe(newIndex)) {
                }

                this.keys[newIndex] = key;
                this.values[newIndex] = value;
            }
        }

    }

    public final Object get(Object key) {
        int index = this.findSlot(key);
        return index >= 0 ? this.values[index] : null;
    }

    /**
     * Returns the value replaced, or null when the key was absent.
     */
    public final Object put(Object key, Object value) {
        this.ensureCapacity(this.size + 1);
        int index = this.findSlot(key);
        Object previous;
        if (index >= 0) {
            previous = this.values[index];
            this.values[index] = value;
        } else {
            ++this.size;
            this.keys[-index - 1] = key;
            this.values[-index - 1] = value;
            previous = null;
        }

        return previous;
    }

    private int nextProbe(int index) {
        return (this.probeStep + index) % this.slotCount;
    }

    private int hashKey(Object key) {
        return (Platform.hashOf(key) & 0x7fffffff) % this.slotCount;
    }

    /**
     * Returns the index holding an equal key, or -(first empty slot)-1 when there is none.
     */
    private int findSlot(Object key) {
        int index;
        for (index = this.hashKey(key); this.keys[index] != null; index = this.nextProbe(index))
            if (Platform.equalsNullSafe(this.keys[index], key))
                return index;
        index = -index - 1;
        return index;
    }

    /**
     * Returns exactly size keys in slot order, which is not insertion order.
     */
    public final Object[] keyArray() {
        Object[] keyArray = new Object[this.size];
        int index = 0;

        for (int i = 0; i < this.keys.length; ++i) {
            if (this.keys[i] != null) {
                keyArray[index] = this.keys[i];
                ++index;
            }
        }
        return keyArray;
    }
}
