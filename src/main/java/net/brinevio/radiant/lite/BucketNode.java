/*
 * Linked-list node that places one object in one grid cell at one level.
 */
package net.brinevio.radiant.lite;

final class BucketNode {
    BucketNode next; GameObject item; int cellX, cellY, cellLevel;
}
