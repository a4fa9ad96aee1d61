/*
 * Stores objects in slots and returns each slot index as a handle. add links the new slot in at
 * the tail, so the list keeps insertion order. remove unlinks by index, and clear and copyTo walk
 * the list from the head. freeIndices works as a stack: positions below usedCount hold indices
 * handed out, and positions from usedCount upward hold free ones. All four arrays double together
 * when full.
 */
package net.brinevio.radiant.lite;

import mojo.CacheUtils;
import mojo.Platform;

/**
 * A free list and a doubly linked list share their slot indices. Entries below usedCount are in
 * use, and the entries above it are free. Returned indices stay valid until remove.
 */
public final class LinkedSlotPool {
    private int usedCount;
    private Object[] values;
    private int[] nextLinks;
    private int[] freeIndices;
    private int[] prevLinks;

    public LinkedSlotPool(int capacity) {
        // The pool starts with 256 slots.
        int size = Math.max(16, 256);
        this.allocate(size);
        // Slots 0 and 1 are the head and tail sentinels of the linked list
        this.usedCount = 2;
        this.nextLinks[0] = 1;
        this.prevLinks[1] = 0;
    }

    private void allocate(int size) {
        this.freeIndices = new int[size];

        for (int i = 0; i < freeIndices.length; ++i)
            this.freeIndices[i] = i;
        this.nextLinks = new int[size];
        this.prevLinks = new int[size];
        this.values = new Object[size];
    }

    /**
     * Pushes the index back onto the free stack.
     */
    private void releaseIndex(int index) {
        this.freeIndices[--this.usedCount] = index;
    }

    public final int size() {
        return this.usedCount - 2;
    }

    public final int add(Object obj) {
        // When full, the pool doubles. Example: at 256 used it grows to 512, the new stack
        // positions get indices 256 to 511, and the existing entries are kept.
        if (this.usedCount == this.freeIndices.length) {
            int newLength = this.usedCount * 2;
            int[] freeIndices = new int[newLength];
            Platform.copy(this.freeIndices, 0, freeIndices, 0, this.freeIndices.length);

            for (int i = this.freeIndices.length; i < freeIndices.length; ++i)
                freeIndices[i] = i;
            this.freeIndices = freeIndices;
            this.nextLinks = CacheUtils.resizeArray(this.nextLinks, newLength);
            this.prevLinks = CacheUtils.resizeArray(this.prevLinks, newLength);
            Object[] values = this.values;
            this.values = new Object[newLength];
            Platform.copy(values, 0, this.values, 0, values.length);
        }

        // Pops the next free index off the stack.
        int freeIndex = this.freeIndices[this.usedCount++];
        this.values[freeIndex] = obj;
        // prevLinks[1] is the last real node, or the head 0 when the list is empty. The new node
        // goes between it and the tail sentinel. On an empty list this makes nextLinks[0] and
        // prevLinks[1] both point to the new index.
        int index = this.prevLinks[1];
        this.nextLinks[freeIndex] = this.nextLinks[index];
        this.prevLinks[freeIndex] = index;
        this.nextLinks[index] = freeIndex;
        this.prevLinks[this.nextLinks[freeIndex]] = freeIndex;
        return freeIndex;
    }

    /**
     * index must come from add and not have been removed already. Anything else puts a wrong index
     * on the free stack and breaks the links.
     */
    public final Object remove(int index) {
        this.releaseIndex(index);
        Object removed = this.values[index];
        this.values[index] = null;
        this.prevLinks[this.nextLinks[index]] = this.prevLinks[index];
        this.nextLinks[this.prevLinks[index]] = this.nextLinks[index];
        return removed;
    }

    public final void clear() {
        int next;

        // Frees every node from head to tail. The sentinels stay, so usedCount ends at 2 and
        // size() at 0.
        for (int i = this.nextLinks[0]; i != 1; i = next) {
            next = this.nextLinks[i];
            this.releaseIndex(i);
            this.values[i] = null;
        }

        this.nextLinks[0] = 1;
        this.prevLinks[1] = 0;
    }

    /**
     * Copies min(to, size()) values in insertion order, starting at obj[0].
     */
    public final void copyTo(Object[] obj, int from, int to) {
        int count = Math.min(to, this.usedCount - 2);
        int index = this.nextLinks[0];

        for (int i = 0; i < count; ++i) {
            obj[i + 0] = this.values[index];
            index = this.nextLinks[index];
        }

    }
}
