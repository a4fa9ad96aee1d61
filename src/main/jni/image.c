/*
 * libmojo: image decoding for mojo.ImageLoader, with libpng.
 *
 * decodeFile reads an image stored at an offset inside a file (an asset inside the package),
 * decodeBuffer one held in memory. Both return 0 on success, and set the loader's width, height,
 * format (0 alpha, 1 luminance, 2 luminance-alpha, 3 RGB, 4 RGBA: GlState.pixelFormats' order) and
 * data, a direct buffer over the 8-bit pixels, rows top to bottom, that releaseData frees.
 * Colour is premultiplied by alpha, as the engine blends (ONE, ONE_MINUS_SRC_ALPHA). Without
 * non-power-of-two textures (nativeInit's flag false) ImageLoader.uploadTo uploads one more column
 * and row where the power-of-two texture has room, so the pixels then carry a copy of the last
 * column and row. Anything that is not a PNG image libpng can read is a failure (non-zero).
 */
#include <jni.h>
#include <png.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static jboolean npotTextures;

static unsigned nextPowerOfTwo(unsigned n) {
    unsigned p = 1;
    while (p < n) p <<= 1;
    return p;
}

JNIEXPORT void JNICALL Java_mojo_ImageLoader_nativeInit(JNIEnv *env, jclass cls, jboolean enable) {
    npotTextures = enable;
}

static int decode(JNIEnv *env, jobject loader, const unsigned char *bytes, size_t length) {
    png_image image;
    memset(&image, 0, sizeof image);
    image.version = PNG_IMAGE_VERSION;
    if (!png_image_begin_read_from_memory(&image, bytes, length)) return 1;

    int format;
    if (image.format & PNG_FORMAT_FLAG_COLOR) {
        format = (image.format & PNG_FORMAT_FLAG_ALPHA) ? 4 : 3;
        image.format = format == 4 ? PNG_FORMAT_RGBA : PNG_FORMAT_RGB;
    } else {
        format = (image.format & PNG_FORMAT_FLAG_ALPHA) ? 2 : 1;
        image.format = format == 2 ? PNG_FORMAT_GA : PNG_FORMAT_GRAY;
    }

    int channels = PNG_IMAGE_PIXEL_CHANNELS(image.format);
    unsigned width = image.width, height = image.height;
    unsigned outWidth = width, outHeight = height;
    if (!npotTextures) {
        outWidth = width + 1 < nextPowerOfTwo(width) ? width + 1 : nextPowerOfTwo(width);
        outHeight = height + 1 < nextPowerOfTwo(height) ? height + 1 : nextPowerOfTwo(height);
    }
    size_t stride = (size_t)outWidth * channels;
    size_t size = stride * outHeight;
    unsigned char *pixels = malloc(size);
    if (pixels == NULL) {
        png_image_free(&image);
        return 2;
    }
    if (!png_image_finish_read(&image, NULL, pixels, (png_int_32)stride, NULL)) {
        free(pixels);
        return 3;
    }
    if (image.format & PNG_FORMAT_FLAG_ALPHA) {
        for (unsigned y = 0; y < height; y++) {
            unsigned char *px = pixels + y * stride;
            for (unsigned x = 0; x < width; x++, px += channels)
                for (int c = 0; c < channels - 1; c++)
                    px[c] = (unsigned char)((px[c] * px[channels - 1] + 127) / 255);
        }
    }
    for (unsigned y = 0; y < height && outWidth > width; y++)
        memcpy(pixels + y * stride + width * channels, pixels + y * stride + (width - 1) * channels, channels);
    if (outHeight > height) memcpy(pixels + height * stride, pixels + (height - 1) * stride, stride);

    jclass cls = (*env)->GetObjectClass(env, loader);
    jobject data = (*env)->NewDirectByteBuffer(env, pixels, (jlong)size);
    if (data == NULL) {
        free(pixels);
        return 4;
    }
    (*env)->SetIntField(env, loader, (*env)->GetFieldID(env, cls, "width", "I"), (jint)image.width);
    (*env)->SetIntField(env, loader, (*env)->GetFieldID(env, cls, "height", "I"), (jint)image.height);
    (*env)->SetIntField(env, loader, (*env)->GetFieldID(env, cls, "format", "I"), format);
    (*env)->SetObjectField(env, loader, (*env)->GetFieldID(env, cls, "data", "Ljava/nio/ByteBuffer;"), data);
    return 0;
}

JNIEXPORT jint JNICALL Java_mojo_ImageLoader_decodeBuffer(JNIEnv *env, jobject loader, jbyteArray bytes, jint offset, jint length) {
    if (bytes == NULL || offset < 0 || length <= 0 || offset + length > (*env)->GetArrayLength(env, bytes)) return -1;
    jbyte *all = (*env)->GetByteArrayElements(env, bytes, NULL);
    if (all == NULL) return -1;
    int result = decode(env, loader, (const unsigned char *)all + offset, (size_t)length);
    (*env)->ReleaseByteArrayElements(env, bytes, all, JNI_ABORT);
    return result;
}

JNIEXPORT jint JNICALL Java_mojo_ImageLoader_decodeFile(JNIEnv *env, jobject loader, jstring path, jint offset, jint length) {
    if (path == NULL || offset < 0 || length <= 0) return -1;
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    if (name == NULL) return -1;
    FILE *f = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (f == NULL) return -1;

    unsigned char *bytes = malloc((size_t)length);
    int ok = bytes != NULL && fseek(f, offset, SEEK_SET) == 0 && fread(bytes, 1, (size_t)length, f) == (size_t)length;
    fclose(f);
    int result = ok ? decode(env, loader, bytes, (size_t)length) : -1;
    free(bytes);
    return result;
}

JNIEXPORT void JNICALL Java_mojo_ImageLoader_releaseData(JNIEnv *env, jobject loader, jobject buffer) {
    if (buffer != NULL) free((*env)->GetDirectBufferAddress(env, buffer));
}
