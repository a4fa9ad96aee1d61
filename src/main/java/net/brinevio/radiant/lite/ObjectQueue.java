/*
 * First-in, first-out queue of non-null objects held in a ring array. Indices wrap with a bit mask
 * because the length is a power of two. enqueue doubles the array once tail meets head, so head ==
 * tail only ever means empty. dequeue recognises an empty queue by the null slot at head and
 * returns null.
 */
package net.brinevio.radiant.lite;

import mojo.Platform;

// Ring buffer; the capacity is always a power of two.
public final class ObjectQueue
{
    private int head;
    private int tail;
    private Object[] items;

    public ObjectQueue()
    {
        head = 0;
        tail = 0;
        items = new Object[16];
    }

    public final void enqueue(Object object)
    {
    	if (object == null) {
    		// Null is refused because a null slot is how dequeue detects that the queue is empty.
    		throw new RuntimeException();
    	}

        items[tail] = object;
        // Masking wraps the index: with length 16, tail 15 becomes 0.
        tail = (tail + 1) & (items.length - 1);
        if (tail == head) {
            doubleCapacity();
        }
    }

    public final Object dequeue()
    {
        Object result = null;

        Object[] originItems = items;
        int originHead = head;
        Object element = originItems[originHead];
        if (element != null) {
            // Clearing the slot keeps the null-means-empty rule and releases the reference.
            originItems[originHead] = null;
            head = (originHead + 1) & (originItems.length - 1);
            result = element;
        }

        return result;
    }

    public final boolean isEmpty()
    {
        return head == tail;
    }

    private void doubleCapacity() {
        // Unrolls the full ring so the oldest item lands at index 0. The old array was full, so
        // tail becomes the old length.
        int rightLen = items.length - head;
        int newCapacity = items.length << 1;

        Object[] newItems = new Object [newCapacity];
        Platform.copy(items, head, newItems, 0, rightLen);
        Platform.copy(items, 0, newItems, rightLen, head);
        items = newItems;
        head = 0;
        tail = newCapacity >> 1;
    }
}
