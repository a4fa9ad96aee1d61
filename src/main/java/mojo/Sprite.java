/*
 * Loads sprite definitions from a packed asset and draws them from one shared vertex buffer.
 * loadAll parses each Sprite with read, which stores six shorts per entry (position, sheet rect
 * index, anchor offset, part index), optional vertex parts in hitBoxes and named anchors, and
 * computes bounds. loadAll then writes one textured quad per entry into GeometryData, using the
 * sheet's rects and texture sizes, and uploads it. draw binds the texture of the current entry and
 * draws its four vertices at the sprite's vertexOffset, and transformPoints maps one part through
 * a FixedTransform into a Polygon.
 */
package mojo;

import net.brinevio.radiant.lite.FixedTransform;
import net.brinevio.radiant.lite.Box;

public final class Sprite extends ObjectTable {
    private static SpriteSheet spriteSheet;
    private static Sprite[] sprites;
    private static VertexBuffer spriteBuffer;
    /**
     * Index of this sprite's first vertex in spriteBuffer, with four vertices per quad.
     */
    private int vertexOffset;
    private int index;
    private int currentFrame;
    private short[] frames;
    private short[] anchors;
    private String[] names;
    private short[] hitBoxes;
    /**
     * Start vertex of each part plus a final entry for the total, so part p spans partStarts[p] up
     * to partStarts[p + 1].
     */
    private int[] partStarts;
    /**
     * Vertex count of the largest part; 0 when the sprite has no parts.
     */
    private int maxPartLength;
    /**
     * -1 is the default color passed to GlState.setColor in draw.
     */
    private int color = -1;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int localLeft;
    public int localRight;
    public int localTop;
    public int localBottom;
    public int radius;

    @Override
    public final void read(DataReader in) {
        // The name string is read only to move past it.
        in.readAscii();
        int frameCount = in.readShort();
        int quadCount = in.readShort();
        int frameLength = quadCount * 6;
        frames = new short[frameLength]; // [frame], [x, y, texIndex, ax, ay, subIndex]

        in.readShorts(frames, 0, frameLength);
        int frameLength2 = in.readShort();

        if (frameLength2 > 0) {
            hitBoxes = new short[frameCount * 2];
            // One extra slot holds the end of the last part.
            partStarts = new int[frameLength2 + 1];
            int index = 0;
            int maxSubLen = 0;

            for (int i = 0; i < frameLength2; i++) {
                int subLen = in.readShort();
                in.readShorts(hitBoxes, index, subLen);
                // index counts shorts, two per vertex, so halving it gives a vertex index: parts
                // of 8 and 6 shorts give partStarts 0, 4, 7 and maxPartLength 4.
                partStarts[i] = index / 2;
                index += subLen;
                maxSubLen = Math.max(maxSubLen, subLen);
            }

            maxPartLength = maxSubLen / 2;
            partStarts[frameLength2] = index / 2;
        }

        int anchorCount = in.readShort();
        anchors = new short[anchorCount * 3];
        names = new String[anchorCount];

        for (int i = 0; i < anchorCount; i++) {
            names[i] = in.readAscii();
            in.readShorts(anchors, i * 3, 3);
        }

        int quadCount2 = frames.length / 6;
        // spriteSheet must already be set, as loadAll does before reading.
        short[] rects = spriteSheet.getRects();
        int minFrameX = 0x7FFFFFFF;
        int maxFrameX = 0x80000000;
        int minFrameY = 0x7FFFFFFF;
        int maxFrameY = 0x80000000;

        for (int i = 0; i < quadCount2; i++) {
            int base = i * 6;
            short qx = frames[base + 0];
            short qy = frames[base + 1];
            short sprIdx = frames[base + 2];
            // Each sheet rect is four shorts: u, v, width, height.
            short spriteW = rects[sprIdx * 4 + 2];
            short spriteH = rects[sprIdx * 4 + 3];
            minFrameX = Math.min(minFrameX, qx);
            minFrameY = Math.min(minFrameY, qy);
            maxFrameX = Math.max(maxFrameX, qx + spriteW);
            maxFrameY = Math.max(maxFrameY, qy + spriteH);
        }

        // Bounds are shifted left by 16 bits, the same scale as radius.
        left = minFrameX << 16;
        right = maxFrameX << 16;
        top = minFrameY << 16;
        bottom = maxFrameY << 16;
        // Quads at (0, 0) sized 10 by 20 and at (5, -4) sized 8 by 8 span x from 0 to 13 and y
        // from -4 to 20, giving half extents 6 and 12 before FixedMath.isqrt.
        int halfWidth = (maxFrameX - minFrameX) / 2;
        int halfHeight = (maxFrameY - minFrameY) / 2;
        radius = FixedMath.isqrt(halfWidth * halfWidth + halfHeight * halfHeight) << 16;

        // Local bounds are the raw, unshifted extremes over every vertex slot in hitBoxes.
        if (maxPartLength > 0) {
            int partCount = hitBoxes.length / 2;
            int minLocalX = 0x7FFFFFFF;
            int maxLocalX = 0x80000000;
            int minLocalY = 0x7FFFFFFF;
            int maxLocalY = 0x80000000;
            int readPos = 0;

            for (int i = 0; i < partCount; i++) {
                short localX = this.hitBoxes[readPos++];
                short localY = this.hitBoxes[readPos++];
                minLocalX = Math.min(minLocalX, localX);
                minLocalY = Math.min(minLocalY, localY);
                maxLocalX = Math.max(maxLocalX, localX);
                maxLocalY = Math.max(maxLocalY, localY);
            }

            localLeft = minLocalX;
            localRight = maxLocalX;
            localTop = minLocalY;
            localBottom = maxLocalY;
            int localHalfWidth = (maxLocalX - minLocalX) / 2;
            int localHalfHeight = (maxLocalY - minLocalY) / 2;
            FixedMath.isqrt(localHalfWidth * localHalfWidth + localHalfHeight * localHalfHeight);
        }
    }

    public final int getIndex() {
        return index;
    }

    public final void markParts(boolean[] usedSpriteIndices) {
        // Sets one flag per quad's sheet index, so usedSpriteIndices must be longer than the
        // largest index.
        int frameCount = frames.length / 6;
        for (int i = 0; i < frameCount; i++)
            usedSpriteIndices[frames[i * 6 + 2]] = true;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final void setColor(int color, int mask) {
        // Stores the color that ShapeDraw.applyAlpha produces from color and mask.
        this.color = ShapeDraw.applyAlpha(color, mask);
    }

    public final void setCurrentFrame(int frame) {
        currentFrame = frame;
    }

    public final int getAnchorCount() {
        // Anchors are stored as x, y, flag triples.
        return anchors.length / 3;
    }

    public final int getAnchorX(int index) {
        return anchors[index * 3 + 0];
    }

    public final int getAnchorY(int index) {
        return anchors[index * 3 + 1];
    }

    public final int getAnchorFlag(int index) {
        return anchors[index * 3 + 2];
    }

    public final boolean hasParts() {
        return maxPartLength > 0;
    }

    public final boolean hasSubFrame(int frame) {
        // Slot 5 holds a part index, where -1 means the entry has no part.
        return frames[frame * 6 + 5] != -1;
    }

    public final boolean transformPoints(Polygon polygon, int frameIndex, FixedTransform affine) {
        // Callers must check hasSubFrame first: a slot value of -1 would index partStarts at -1
        // and throw.
        short subFrame = frames[frameIndex * 6 + 5];
        int startVertex = partStarts[subFrame];
        int endVertex = partStarts[subFrame + 1];

        int vertexSrcIndex = startVertex * 2;
        int vertexCount = endVertex - startVertex;
        polygon.vertexCount = vertexCount;

        int coordCount = maxPartLength * 2;
        // The array is sized for the largest part, so one Polygon can be reused across parts
        // without reallocating; vertexCount tells how many pairs are valid.
        if (polygon.vertices == null || polygon.vertices.length < coordCount)
            polygon.vertices = new int[coordCount];

        int[] polyVerts = polygon.vertices;
        int dstIndex = 0;
        int minX = 0x7FFFFFFF;
        int maxX = 0x80000000;
        int minY = 0x7FFFFFFF;
        int maxY = 0x80000000;

        for (int i = 0; i < vertexCount; i++) {
            int localX = hitBoxes[vertexSrcIndex++];
            int localY = hitBoxes[vertexSrcIndex++];

            // Local coordinates are shifted left by 16 to match the transform, and the sum is
            // shifted right by 12 into the polygon's coordinates.
            int lx = localX << 16;
            int ly = localY << 16;
            int worldX = (FixedMath.mul(affine.m00, lx) + FixedMath.mul(affine.m01, ly) + affine.translateX) >> 12;
            int worldY = (FixedMath.mul(affine.m10, lx) + FixedMath.mul(affine.m11, ly) + affine.translateY) >> 12;

            polyVerts[dstIndex++] = worldX;
            polyVerts[dstIndex++] = worldY;
            minX = Math.min(minX, worldX);
            minY = Math.min(minY, worldY);
            maxX = Math.max(maxX, worldX);
            maxY = Math.max(maxY, worldY);
        }

        polygon.minX = minX;
        polygon.minY = minY;
        polygon.maxX = maxX;
        polygon.maxY = maxY;
        // The result is always true.
        return true;
    }

    public final void translate(int dx, int dy) {
        // Reuses one static matrix shared by every sprite.
        scratchMatrix.setTranslation(dx << 16, dy << 16);
        draw(scratchMatrix);
    }

    public final void draw(FixedTransform affine) {
        int baseFrame = currentFrame;
        short spriteIndex = frames[baseFrame * 6 + 2];
        QuadSprite quad = spriteSheet.getFrame(spriteIndex);
        GlState.setColor(color);
        GlState.setAffineFixed(affine);
        GlState.bindTexture(quad.texture);
        GlState.bindVertexBuffer(spriteBuffer, 0);
        // 5: triangle strip, four vertices per quad
        GlState.drawArrays(5, vertexOffset + baseFrame * 4, 4);
    }

    static {
        // Creates a Box once when Sprite is initialized; the instance is not kept.
        new Box();
    }

    private static final FixedTransform scratchMatrix = new FixedTransform();

    public static SpriteSheet getSpriteSheet() {
        return spriteSheet;
    }

    public static Sprite getSprite(int index) {
        return sprites[index];
    }

    public static void loadAll(String bytesAssetPath) {
        // A missing asset leaves sprites and the buffer unset.
        DataReader in = Platform.readAsset(bytesAssetPath);
        if (in != null) {
            spriteSheet = SpriteSheet.findSheet("sprite");
            int len = in.readShort();
            sprites = new Sprite[len];

            // Skips a table of len shorts plus one more short: len 10 skips 22 bytes.
            in.skip(len * 2 + 2);

            for (int i = 0; i < sprites.length; i++) {
                Sprite sprite = new Sprite();
                sprite.index = i;
                sprite.read(in);
                sprites[i] = sprite;
            }

            int totalQuads = 0;
            int maxFramesPerSprite = 0;
            for (Sprite sprite : sprites) {
                // Each entry of six shorts becomes one quad of four vertices.
                int frames = sprite.frames.length / 6;
                maxFramesPerSprite = Math.max(maxFramesPerSprite, frames);
                totalQuads += frames;
            }

            int writeIndex = 0;
            GeometryData resource = new GeometryData();
            // The vertex capacity is four per quad across all sprites.
            resource.allocate(totalQuads * 4, 514);

            for (Sprite sprite : sprites) {
                short[] frames = sprite.frames;
                short[] textureDims = spriteSheet.getTextureSizes();
                short[] subIndices = spriteSheet.getFrameMap();
                short[] rectTable = spriteSheet.getRects();

                int frameCount = frames.length / 6;
                int vertexCount = 0;

                for (int i = 0; i < frameCount; i++) {
                    int base = i * 6;
                    short qx = frames[base + 0];
                    short qy = frames[base + 1];
                    short sprIdx = frames[base + 2];
                    short ax = frames[base + 3];
                    short ay = frames[base + 4];

                    // The frame map picks the texture a sheet rect lies on, and that texture's
                    // size normalizes the UVs: u 32 and w 16 on a 256-wide texture give 0.125 to
                    // 0.1875.
                    int subIdx = subIndices[sprIdx];
                    short texW = textureDims[subIdx * 2];
                    short texH = textureDims[subIdx * 2 + 1];
                    short u = rectTable[sprIdx * 4 + 0];
                    short v = rectTable[sprIdx * 4 + 1];
                    short w = rectTable[sprIdx * 4 + 2];
                    short h = rectTable[sprIdx * 4 + 3];

                    // The quad starts at the position minus the anchor offset and extends by the
                    // rect's width and height.
                    resource.putQuad(
                            writeIndex + vertexCount, qx - ax, qy - ay,
                            qx - ax + w, qy - ay + h,
                            (float) u / (float) texW, (float) v / (float) texH, (float) (u + w) / (float) texW, (float) (v + h) / (float) texH);
                    vertexCount += 4;
                }

                // vertexOffset records the sprite's first vertex before writeIndex advances by
                // four per quad.
                sprite.vertexOffset = writeIndex;
                sprite.currentFrame = 0;
                writeIndex += (sprite.frames.length / 6) * 4;
            }

            spriteBuffer = GlState.createBuffer(totalQuads * 4, 514, false);
            // Uploads all writeIndex vertices, which equals totalQuads * 4, then frees the staging
            // geometry and the reader.
            spriteBuffer.upload(resource, 0, 0, writeIndex);
            resource.release();

            in.release();
        }
    }
}
