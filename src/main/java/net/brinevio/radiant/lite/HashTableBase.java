/*
 * Sizes open-addressing tables. capacity is how many entries fit before growth, slotCount is
 * capacity*100/maxLoad made odd, and probeStep is half of slotCount. Because slotCount is odd,
 * probeStep is coprime with it, so probing visits every slot. ensureCapacity updates all three
 * fields before calling rehash, so subclasses rehash with the new values.
 */
package net.brinevio.radiant.lite;

/**
 * Base for open-addressing tables. slotCount is the slot-array length, and it is forced odd by the
 * |1.
 */
public abstract class HashTableBase {
    protected int size;
    private int maxLoad;
    private int capacity;
    protected int slotCount;
    protected int probeStep;

    public HashTableBase(int initialCapacity, int loadLimit) {
        // The load limit is capped at 80%. A loadLimit of 0 makes the divisions throw
        // ArithmeticException. With the defaults 16 and 30, slotCount is 1600/30 = 53 and
        // probeStep is 26.
        this.maxLoad = Math.min(loadLimit, 80);
        int adjustedSize = Math.max(initialCapacity, 16);
        this.capacity = adjustedSize;
        this.slotCount = adjustedSize * 100 / this.maxLoad | 1;
        this.probeStep = this.slotCount / 2;
    }

    public final void ensureCapacity(int requiredCapacity) {
        if (requiredCapacity > this.capacity) {
            // Capacity at least doubles. Example: a required capacity of 17 over 16 gives 32, and
            // 3200/30|1 = 107 slots.
            int newCapacity = Math.max(requiredCapacity, this.capacity * 2);
            int newSlotCount = newCapacity * 100 / this.maxLoad | 1;
            int oldSlotCount = this.slotCount;
            this.capacity = newCapacity;
            this.slotCount = newSlotCount;
            this.probeStep = newSlotCount / 2;
            this.rehash(oldSlotCount, newSlotCount);
        }

    }

    protected abstract void rehash(int oldSlotCount, int newSlotCount);
}
