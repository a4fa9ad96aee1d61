/*
 * libmojo: native vertex blocks for mojo.GeometryData.
 *
 * A block is a malloc'ed byte array addressed by an int handle (0 is no block). Vertices are
 * packed as the Java side's stride says: VertexP writes the x,y floats of one vertex (format 2,
 * 8 bytes), QuadPT the four x,y,u,v vertices of a quad (format 0x202, 16 bytes) in triangle-strip
 * order (x1,y1), (x2,y1), (x1,y2), (x2,y2), and Quads the 16-bit index list that draws each quad
 * of four such vertices as two triangles.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

static void **blocks;
static int blockCount;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void *block(int handle) {
    void *p = NULL;
    pthread_mutex_lock(&lock);
    if (handle > 0 && handle < blockCount) p = blocks[handle];
    pthread_mutex_unlock(&lock);
    return p;
}

JNIEXPORT jint JNICALL Java_mojo_GeometryData_Alloc(JNIEnv *env, jclass cls, jint size) {
    void *p = calloc(1, size > 0 ? size : 1);
    if (p == NULL) return 0;
    pthread_mutex_lock(&lock);
    int handle = 1;
    while (handle < blockCount && blocks[handle] != NULL) handle++;
    if (handle >= blockCount) {
        int count = blockCount < 16 ? 16 : blockCount * 2;
        void **grown = realloc(blocks, count * sizeof(void *));
        if (grown == NULL) {
            pthread_mutex_unlock(&lock);
            free(p);
            return 0;
        }
        memset(grown + blockCount, 0, (count - blockCount) * sizeof(void *));
        blocks = grown;
        blockCount = count;
    }
    blocks[handle] = p;
    pthread_mutex_unlock(&lock);
    return handle;
}

JNIEXPORT void JNICALL Java_mojo_GeometryData_Release(JNIEnv *env, jclass cls, jint handle) {
    pthread_mutex_lock(&lock);
    if (handle > 0 && handle < blockCount) {
        free(blocks[handle]);
        blocks[handle] = NULL;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_mojo_GeometryData_Realloc(JNIEnv *env, jclass cls, jint handle, jint size) {
    pthread_mutex_lock(&lock);
    if (handle > 0 && handle < blockCount && blocks[handle] != NULL) {
        void *p = realloc(blocks[handle], size > 0 ? size : 1);
        if (p != NULL) blocks[handle] = p;
        pthread_mutex_unlock(&lock);
        return p != NULL ? handle : 0;
    }
    pthread_mutex_unlock(&lock);
    return Java_mojo_GeometryData_Alloc(env, cls, size);
}

JNIEXPORT jobject JNICALL Java_mojo_GeometryData_Buffer(JNIEnv *env, jclass cls, jint handle, jint size) {
    void *p = block(handle);
    return p != NULL ? (*env)->NewDirectByteBuffer(env, p, size) : NULL;
}

JNIEXPORT void JNICALL Java_mojo_GeometryData_VertexP(JNIEnv *env, jclass cls, jint handle, jint index, jfloat x, jfloat y) {
    float *v = block(handle);
    if (v == NULL) return;
    v += index * 2;
    v[0] = x;
    v[1] = y;
}

JNIEXPORT void JNICALL Java_mojo_GeometryData_QuadPT(JNIEnv *env, jclass cls, jint handle, jint index,
        jfloat x1, jfloat y1, jfloat x2, jfloat y2, jfloat u1, jfloat v1, jfloat u2, jfloat v2) {
    float *v = block(handle);
    if (v == NULL) return;
    v += index * 4;
    const float quad[16] = {
        x1, y1, u1, v1,
        x2, y1, u2, v1,
        x1, y2, u1, v2,
        x2, y2, u2, v2,
    };
    memcpy(v, quad, sizeof quad);
}

JNIEXPORT void JNICALL Java_mojo_GeometryData_Quads(JNIEnv *env, jclass cls, jint handle, jint start, jint count) {
    static const unsigned short corner[6] = { 0, 1, 2, 2, 1, 3 };
    unsigned short *indices = block(handle);
    if (indices == NULL) return;
    for (int i = start; i < start + count; i++)
        indices[i] = (unsigned short)((i / 6) * 4 + corner[i % 6]);
}
