/*
 * Tests whether two polygons intersect, each stored as a flat x,y vertex array with a bounding
 * box. overlaps first rejects by bounding boxes. It then checks each edge of one polygon against
 * every edge of the other through crossesEdges and segmentsCross. Last, containsPolygon checks by
 * ray casting whether either polygon lies wholly inside the other. The box fields must already
 * hold the vertices' extremes, and each polygon needs at least one vertex.
 */
package mojo;

public final class Polygon extends Task
{
    public int minX, maxX, minY, maxY;
    public int vertexCount;
    /**
     * Interleaved coordinates: vertex i sits at indices 2i and 2i+1.
     */
    public int[] vertices;

    public static boolean overlaps(Polygon a, Polygon b)
    {
        if (b.minX > a.maxX ||
            b.maxX < a.minX ||
            b.minY > a.maxY ||
            b.maxY < a.minY) {
            return false;
        }

        final int count = a.vertexCount;
        final int[] src = a.vertices;

        final int firstX = src[0];
        final int firstY = src[1];
        int prevX = firstX;
        int prevY = firstY;
        int index = 2;
        for (int i = 1; i < count; i++) {
            final int x = src[index++];
            final int y = src[index++];
            if (b.crossesEdges(prevX, prevY, x, y)) {
                return true;
            }

            prevX = x;
            prevY = y;
        }

        // Closing edge from the last vertex back to the first.
        if (b.crossesEdges(prevX, prevY, firstX, firstY)) {
            return true;
        }

        // With no edges crossing, the polygons are either nested or apart, so the containment
        // checks settle the result.
        if (a.containsPolygon(b)) {
            return true;
        }

        if (b.containsPolygon(a)) {
            return true;
        }

        return false;
    }

    private boolean containsPolygon(final Polygon other)
    {
        final int[] src = other.vertices;
        final int count = other.vertexCount;
        int index = 0;
        int x = 0;
        int y = 0;
        for (int i = 0; i < count; i++) {
            x = src[index++];
            y = src[index++];
            if (x < this.minX || x > this.maxX || y < this.minY || y > this.maxY) {
                return false;
            }
        }

        // Cast a horizontal ray from the last vertex and count the edges it crosses.
        final int rayEndX = x + 16000;
        // The ray is a segment 16000 units long, so only edges within that distance to the right
        // are counted; an odd count means inside. Testing a single vertex is enough only because
        // overlaps has already ruled out edge crossings.
        int crossings = 0;
        final int edgeCount = this.vertexCount;
        final int[] verts = this.vertices;
        int prevX = verts[0];
        int prevY = verts[1];
        int vertexIndex = 2;

        for (int i = 1; i < edgeCount; i++) {
            final int curX = verts[vertexIndex++];
            final int curY = verts[vertexIndex++];
            if (segmentsCross(x, y, rayEndX, y, prevX, prevY, curX, curY)) {
                ++crossings;
            }

            prevX = curX;
            prevY = curY;
        }

        if (segmentsCross(x, y, rayEndX, y, prevX, prevY, verts[0], verts[1])) {
            ++crossings;
        }

        return (crossings & 1) != 0;
    }

    private boolean crossesEdges(int dx, int dy, int ex, int ey)
    {
        final int count = this.vertexCount;
        final int[] verts = this.vertices;
        int prevX = verts[0];
        int prevY = verts[1];
        int index = 2;

        for (int i = 1; i < count; i++) {
            final int x = verts[index++];
            final int y = verts[index++];
            if (segmentsCross(dx, dy, ex, ey, prevX, prevY, x, y)) {
                return true;
            }

            prevX = x;
            prevY = y;
        }

        return segmentsCross(dx, dy, ex, ey, prevX, prevY, verts[0], verts[1]);
    }

    private static boolean segmentsCross(int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3)
    {
        final int dx1 = x1 - x0;
        final int dx2 = x2 - x3;
        final int dy1 = y1 - y0;
        final int dy2 = y2 - y3;
        final int ox = x0 - x2;
        final int oy = y0 - y2;
        // Solves both segment parameters over one shared denominator without division. Parallel or
        // collinear segments (denominator 0) never count as crossing.
        final int denom = dy1 * dx2 - dx1 * dy2;
        boolean result;
        if (denom == 0) {
            result = false;
        } else {
            // sign is 0 or -1, and (v ^ sign) - sign gives the absolute value.
            final int sign = denom >> 31;
            final int absDenom = (denom ^ sign) - sign;
            final int t = dy2 * ox - dx2 * oy;
            final int tSign = t >> 31;
            // Each parameter must share the denominator's sign and be no larger in size, which
            // puts its ratio in 0 to 1. Example: (0,0)-(10,0) against (5,-5)-(5,5) gives
            // denominator 100 and t = u = 50, a crossing at both midpoints.
            if (tSign == sign && (t ^ tSign) - tSign <= absDenom) {
                final int u = dx1 * oy - dy1 * ox;
                final int uSign = u >> 31;
                result = uSign == sign && (u ^ uSign) - uSign <= absDenom;
            }
            else {
                result = false;
            }
        }
        return result;
    }
}
