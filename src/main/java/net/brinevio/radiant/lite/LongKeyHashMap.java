/*
 * Open-addressing map with long keys. Key 0 marks an empty slot, so 0 cannot act as a real key.
 * Lookups start at hashKey and step by probeStep modulo slotCount. findSlot returns a found index
 * as is, or an empty slot encoded as -(slot)-1, which put decodes to insert there.
 */
package net.brinevio.radiant.lite;

public final class LongKeyHashMap extends HashTableBase {
    private long[] keys;
    private Object[] values;

    public LongKeyHashMap() {
        this(16, 30);
    }

    public LongKeyHashMap(int initialCapacity, int loadLimit) {
        super(initialCapacity, loadLimit);
        this.keys = new long[this.slotCount];
        this.values = new Object[this.slotCount];
    }

    @Override
    protected final void rehash(int oldCapacity, int newCapacity) {
        long[] keys = this.keys;
        Object[] values = this.values;
        this.keys = new long[newCapacity];
        this.values = new Object[newCapacity];

        for (int i = 0; i < oldCapacity; ++i) {
            if (keys[i] != 0L) {
                long key = keys[i];
                Object value = values[i];

                int newIndex;
                // Probing uses the already updated slotCount and probeStep, so entries land where
                // findSlot will look for them.
                for (newIndex = hashKey(key); this.keys[newIndex] != 0L; newIndex = (newIndex + this.probeStep) % this.slotCount) {
                }

                this.keys[newIndex] = key;
                this.values[newIndex] = value;
            }
        }

    }

    /**
     * Growing before findSlot means the slot found is in the current arrays. Returns the value
     * replaced, or null if the key is new.
     */
    public final Object put(long key, Object value) {
        this.ensureCapacity(this.size + 1);
        int index = this.findSlot(key);
        Object previous;
        if (index >= 0) {
            previous = this.values[index];
            this.values[index] = value;
        } else {
            ++this.size;
            // Decodes the empty slot. For example, a findSlot result of -8 means slot 7.
            this.keys[-index - 1] = key;
            this.values[-index - 1] = value;
            previous = null;
        }

        return previous;
    }

    public final Object get(long key) {
        int index = this.findSlot(key);
        return index >= 0 ? this.values[index] : null;
    }

    private int findSlot(long key) {
        int index;
        // Ends at the key or at an empty slot. Load stays at or below 80%, so an empty slot always
        // exists.
        for (index = this.hashKey(key); this.keys[index] != 0L; index = (index + this.probeStep) % this.slotCount)
            if (this.keys[index] == key)
                return index;

        index = -index - 1;
        return index;
    }

    private int hashKey(long key) {
        // Folds the high 32 bits into the low ones and clears the sign bit before taking the
        // modulus. Example: key 0x100000005 becomes 4, and 4 % 53 = 4.
        return ((int) (key >> 32 ^ key) & 0x7fffffff) % this.slotCount;
    }
}
