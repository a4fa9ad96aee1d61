/*
 * Hash-table slot holding a linked list of grid nodes and the frame it was last reset in.
 */
package net.brinevio.radiant.lite;

final class Bucket {
    int stamp; BucketNode first, last;
}
