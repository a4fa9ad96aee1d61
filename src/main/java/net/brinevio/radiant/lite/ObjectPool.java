/*
 * Keeps recycled objects in a singly linked free list threaded through nextFree. release clears an
 * object's state and pushes it on the head. acquire pops the head, or asks the prototype to create
 * one when the list is empty, then copies the prototype data into it.
 */
package net.brinevio.radiant.lite;

public final class ObjectPool {
    private GameObject head;    // Head of the free list
    public final GameObject acquireHead() {
        GameObject temp = head;
        if (temp != null) {
            head = temp.nextFree;
        }
        return temp;
    }
    public final GameObject acquire(GameObject prototype) {
        GameObject obj = head;
        if (obj != null) {
            head = obj.nextFree;
        }
        else {
            obj = prototype.create();
        }
        prototype.copyTo(obj);
        return obj;
    }
    public final void release(GameObject obj) {
        obj.clearState();
        obj.nextFree = head;
        head = obj;
    }
}
