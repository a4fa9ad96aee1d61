/*
 * Finds colliding pairs of objects with a multi-level hashed grid. insert files an object in the
 * list for a level chosen from its bounding-box size and records that level and its list slot on
 * the object, and remove undoes this by swapping in the last entry. collidePairs first runs
 * sweepAndPrune, which rebuilds the cell buckets for a new frame and gathers candidate pairs with
 * matching collision groups. It then tests each pair's boxes and polygons and notifies listeners.
 * Bucket nodes are recycled through a static pool shared by every grid.
 */
package net.brinevio.radiant.lite;

final class SpatialGrid {


    /**
     * Coordinates are shifted right by the level, so levels 5 to 8 give cells 32 to 256 units
     * wide.
     */
    private static final int MIN_LEVEL = 5;
    private static final int MAX_LEVEL = 8;
    private static final int TABLE_SIZE = 256;
    /**
     * Free list of nodes; it is static, so all SpatialGrid instances take from and return to the
     * same pool.
     */
    private static Bucket bucketPool = new Bucket();
    private final Bucket[] buckets = new Bucket[TABLE_SIZE];
    /**
     * Flat list of candidate pairs, each stored as two consecutive entries.
     */
    private GameObject[] pairs = new GameObject[32];
    private int pairCount;
    private int[] levelCounts = new int[MAX_LEVEL + 1];
    private GameObject[][] levelLists = new GameObject[MAX_LEVEL + 1][];
    /**
     * Bumped on every sweep; buckets whose stamp differs are treated as empty.
     */
    private int frame;
    private int minLevel, maxLevel;

    SpatialGrid() {
        for (int i = 0; i < levelLists.length; i++) {
            levelLists[i] = new GameObject[16];
        }
    }

    public final void insert(GameObject o) {
        // animTick and animFrame act as the box's minimum corner and vx and vy as its maximum, as
        // the tests in collidePairs read them; side is the larger extent.
        int side = Math.max(o.vx - o.animTick, o.vy - o.animFrame);
        // Example: side 100 rounds up to 128, giving level 7; side 10 gives 16 and level 4,
        // clamped to 5; side 300 gives 512 and level 9, clamped to 8.
        int level = (side == 0) ? -1
                                : mojo.CacheUtils.clamp(Integer.numberOfTrailingZeros(
                                                        mojo.CacheUtils.nextPowerOfTwo(side)),
                                                    MIN_LEVEL, MAX_LEVEL);
        // Zero-size objects are not listed; cooldown -1 tells remove to do nothing.
        if (level == -1) { o.cooldown = -1; return; }

        // age holds the level and cooldown the index in that level's list; remove needs both.
        o.age = level;
        minLevel = Math.min(minLevel, level);
        maxLevel = Math.max(maxLevel, level);

        int n = levelCounts[level];
        GameObject[] arr = levelLists[level];
        // A full list doubles its capacity.
        if (n == arr.length) {
            GameObject[] grown = new GameObject[n * 2];
            mojo.Platform.copy(arr, 0, grown, 0, n);
            arr = grown;
            levelLists[level] = arr;
        }
        o.cooldown = n;
        arr[n] = o;
        levelCounts[level] = n + 1;
    }

    public final void remove(GameObject o) {
        if (o.cooldown == -1) return;

        // swap the last entry of the level list into the freed slot
        int lvl = o.age;
        int n = levelCounts[lvl];
        GameObject[] arr = levelLists[lvl];
        int pos = o.cooldown;
        // When o is itself the last entry, tail is o, so the writes land on o and the slot is then
        // cleared.
        GameObject tail = arr[n - 1];
        tail.cooldown = pos;
        arr[pos] = tail;
        arr[n - 1] = null;
        o.cooldown = -1;
        levelCounts[lvl] = n - 1;
    }

    public final void collidePairs() {
        sweepAndPrune();
        int n = pairCount / 2;
        int cursor = 0;
        for (int i = 0; i < n; ++i) {
            GameObject a = pairs[cursor++];
            GameObject b = pairs[cursor++];
            // An object whose alive value is 0 takes part in no collisions.
            if (a.alive == 0 || b.alive == 0) continue;

            boolean hit;
            // Box rejection uses strict comparisons, so boxes that only touch at an edge go on to
            // the polygon test.
            if (b.animTick > a.vx) hit = false;
            else if (b.vx < a.animTick) hit = false;
            else if (b.animFrame > a.vy) hit = false;
            else if (b.vy < a.animFrame) hit = false;
            else {
                mojo.Polygon pa = a.getTexture();
                mojo.Polygon pb = b.getTexture();
                // A missing polygon on either side counts as no hit.
                hit = pa != null && pb != null ? mojo.Polygon.overlaps(pa, pb) : false;
            }
            if (!hit) continue;

            // low 16 bits: own collision groups, high 16 bits: groups it reacts to
            int la = a.collisionFlags & 0xFFFF;
            int lb = b.collisionFlags & 0xFFFF;
            int ha = (a.collisionFlags >> 16) & 0xFFFF;
            int hb = (b.collisionFlags >> 16) & 0xFFFF;
            // Each side is notified on its own; example: a flags 0x00020001 and b flags 0x00000002
            // give lb & ha = 2, so a is told, and la & hb = 0, so b is not.
            if ((lb & ha) != 0) a.notifyListeners(1, b);
            if ((la & hb) != 0) b.notifyListeners(1, a);
        }
    }

    private void sweepAndPrune() {
        // Advancing frame marks every bucket stale, so bucketFor clears each one lazily on first
        // touch instead of the whole table being emptied.
        ++frame;
        pairCount = 0;

        // Coarsest level first, so when an object later queries coarser levels those objects are
        // already in their buckets.
        for (int lvl = MAX_LEVEL; lvl >= MIN_LEVEL; --lvl) {
            int n = levelCounts[lvl];
            GameObject[] list = levelLists[lvl];
            for (int i = 0; i < n; ++i) {
                GameObject o = list[i];
                // Clears the stamp that collectPairs writes on objects it pairs with.
                o.layer = -1;
                int shift = o.age;
                // Example: a box from 70 to 130 at level 6 covers cells 1 to 2 on that axis.
                int x0 = o.animTick >> shift, y0 = o.animFrame >> shift;
                int x1 = o.vx    >> shift, y1 = o.vy    >> shift;

                int curLevel = o.age;
                for (int y = y0; y <= y1; ++y) {
                    for (int x = x0; x <= x1; ++x) {
                        Bucket bkt = bucketFor(buckets, x, y, curLevel);
                        // The query comes before the append, so o never meets itself, and a
                        // same-level pair is found once, by whichever object is processed later.
                        collectPairs(o, bkt, x, y, curLevel);

                        BucketNode node;
                        // Reuses a pooled node when one exists, unlinking it from the pool's head.
                        if (bucketPool.first == null) {
                            node = new BucketNode();
                        } else {
                            Bucket bp = bucketPool;
                            node = bp.first;
                            if (bp.first == bp.last) {
                                bp.last = null; bp.first = null;
                            } else {
                                bp.first = node.next;
                            }
                            node.next = null;
                        }
                        node.cellX = x; node.cellY = y;
                        node.cellLevel = curLevel; node.item = o;
                        if (bkt.first == null) { bkt.last = node; bkt.first = node; }
                        else { bkt.last.next = node; bkt.last = node; }
                    }
                }

                // Coarser levels are only queried, not filled; halving the cell range gives the
                // parent cells, e.g. 1..2 at level 6 becomes 0..1 at level 7 and 0..0 at level 8.
                for (int up = curLevel + 1; up <= MAX_LEVEL; ++up) {
                    x0 >>= 1;
                    y0 >>= 1;
                    x1 >>= 1;
                    y1 >>= 1;
                    for (int y = y0; y <= y1; ++y) {
                        for (int x = x0; x <= x1; ++x) {
                            collectPairs(o, bucketFor(buckets, x, y, up), x, y, up);
                        }
                    }
                }
            }
        }
    }

    private Bucket bucketFor(Bucket[] tbl, int x, int y, int lvl) {
        // lvl << 24 only sets bits at 24 and above, so h % 256 depends on x ^ y alone and cells at
        // different levels share slots. The mask keeps h non-negative for negative coordinates.
        int h = (x ^ y ^ (lvl << 24)) & 0x7FFFFFFF;
        Bucket bkt = tbl[h % TABLE_SIZE];
        if (bkt == null) { bkt = new Bucket(); tbl[h % TABLE_SIZE] = bkt; }
        // buckets from an earlier frame hand their nodes back to the pool
        if (bkt.stamp != frame) {
            Bucket bp = bucketPool;
            if (bkt.first != null) {
                if (bp.first == null) {
                    // Splices the whole stale list onto the pool in constant time.
                    bp.first = bkt.first; bp.last = bkt.last;
                } else {
                    bp.last.next = bkt.first; bp.last = bkt.last;
                }
            }
            bkt.stamp = frame; bkt.first = null; bkt.last = null;
        }
        return bkt;
    }

    private void collectPairs(GameObject obj, Bucket bkt, int x, int y, int lvl) {
        for (BucketNode n = bkt.first; n != null; n = n.next) {
            // A slot is shared by many cells, so nodes for other cells or levels are skipped.
            if (n.cellX != x || n.cellY != y || n.cellLevel != lvl) continue;
            GameObject other = n.item;
            // Swapping obj's halves matches obj's own groups against other's reacted groups and
            // obj's reacted groups against other's own groups; layer stamped with obj.alive keeps
            // other from being added twice across obj's cells.
            if (obj.alive != other.layer
                && (((obj.collisionFlags << 16) | ((obj.collisionFlags >> 16) & 0xFFFF))
                    & other.collisionFlags) != 0) {
                other.layer = obj.alive;
                // The pair list doubles when full.
                if (pairCount == pairs.length) {
                    GameObject[] grown = new GameObject[pairCount * 2];
                    mojo.Platform.copy(pairs, 0, grown, 0, pairCount);
                    pairs = grown;
                }
                pairs[pairCount + 0] = obj;
                pairs[pairCount + 1] = other;
                pairCount += 2;
            }
        }
    }
}
