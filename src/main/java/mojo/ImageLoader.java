/*
 * Decodes an image through native code into the public width, height, format and data fields,
 * either from an asset inside the package file or from a byte array; the native decoders report
 * success as 0. uploadTo then copies the pixels into a new GL texture, hands the pixel buffer back
 * to native code and points a QuadSprite at the texture.
 */
package mojo;

import android.content.res.AssetFileDescriptor;
import android.opengl.GLES11;

import java.nio.ByteBuffer;

public final class ImageLoader {
    public int width;
    public int height;
    public int format;

    public ByteBuffer data;

    private static final int[] FORMAT_MAP = { 0, 1, 2, 3, 4 };

    public final boolean loadAsset(String name) {
        int length;
        int offset;
        try {
            // Only the asset's offset and length inside the package are read; the native decoder
            // then reads the package at Platform.apkPath itself, and any asset openFd cannot open,
            // such as a compressed one, makes this return false.
            AssetFileDescriptor fd = Platform.assets.openFd(name);
            length = (int) fd.getLength();
            offset = (int) fd.getStartOffset();
            fd.close();
        } catch (Exception e) {
            return false;
        }
        return decodeFile(Platform.apkPath, offset, length) == 0;
    }

    public final boolean decodeBytes(byte[] bytes, int offset, int length) {
        return decodeBuffer(bytes, offset, length) == 0;
    }

    public final void uploadTo(QuadSprite sprite) {
        int width = this.width, height = this.height;
        int format = this.format;
        ByteBuffer data = this.data;

        // With flag 1 clear, each texture side is rounded up to a power of two, e.g. a 100x60
        // image gets a 128x64 texture.
        boolean usePow2 = !GlState.isFlagSet(1);
        int texWidth, texHeight;
        int regionWidth, regionHeight;
        if (usePow2) {
            texWidth = CacheUtils.nextPowerOfTwo(width);
            texHeight = CacheUtils.nextPowerOfTwo(height);
            regionWidth = Math.min(width + 1, texWidth);
            regionHeight = Math.min(height + 1, texHeight);
        } else {
            regionWidth = width;
            regionHeight = height;
            texWidth = width;
            texHeight = height;
        }

        // format picks the texture format through FORMAT_MAP and, through GlState.pixelFormats,
        // the GL pixel format used for the upload.
        int mapped = FORMAT_MAP[format];
        int gl = GlState.pixelFormats[mapped];

        Texture texture = GlState.createTexture(texWidth, texHeight, mapped);
        texture.bind();
        GLES11.glTexSubImage2D(GLES11.GL_TEXTURE_2D, 0, 0, 0, regionWidth, regionHeight, gl, GLES11.GL_UNSIGNED_BYTE, data);
        Texture.unbind();

        // Pixel data goes back to native code after upload, so uploadTo can run only once per
        // decode.
        if (this.data != null) {
            releaseData(this.data);
            this.data = null;
        }

        // The sprite region keeps the image's own size, not the padded texture size.
        sprite.setRegion(0, 0, width, height, texture);
    }

    static native void nativeInit(boolean enable);
    private native int decodeBuffer(byte[] bytes, int offset, int length);
    private native int decodeFile(String path, int offset, int length);
    private native void releaseData(ByteBuffer buffer);
}
