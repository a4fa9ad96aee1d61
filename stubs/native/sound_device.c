/*
 * Stand-in for the audio device (OpenSL ES), part of libmojo: the natives of mojo.SoundEngineSL.
 *
 * The host here has no audio output, so nothing is played. The state a device would hold is kept
 * for real: effects are loaded from the package's assets (an effect that is not there gets id 0),
 * each play gets a fresh non-zero id with its looping flag and volume, the music track and its
 * volume, and the paused and shut-down states.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define MAX_EFFECTS 256
#define MAX_PLAYS 64

typedef struct { int id; int effect; int loop; int volume; } Play;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject assets;
static char *effects[MAX_EFFECTS];
static int effectCount;
static Play plays[MAX_PLAYS];
static int nextPlayId = 1;
static char *music;
static int musicVolume;
static int paused, running;

JNIEXPORT void JNICALL Java_mojo_SoundEngineSL_startup(JNIEnv *env, jobject engine, jobject assetManager, jstring path) {
    pthread_mutex_lock(&lock);
    if (assets != NULL) (*env)->DeleteGlobalRef(env, assets);
    assets = assetManager != NULL ? (*env)->NewGlobalRef(env, assetManager) : NULL;
    running = 1;
    paused = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_mojo_SoundEngineSL_shutdown(JNIEnv *env, jobject engine) {
    pthread_mutex_lock(&lock);
    memset(plays, 0, sizeof plays);
    free(music);
    music = NULL;
    running = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_mojo_SoundEngineSL_pause(JNIEnv *env, jobject engine) {
    paused = 1;
}

JNIEXPORT void JNICALL Java_mojo_SoundEngineSL_resume(JNIEnv *env, jobject engine) {
    paused = 0;
}

JNIEXPORT void JNICALL Java_mojo_SoundEngineSL_MusicPlay(JNIEnv *env, jclass cls, jstring fileName, jint volume) {
    const char *name = fileName != NULL ? (*env)->GetStringUTFChars(env, fileName, NULL) : NULL;
    pthread_mutex_lock(&lock);
    free(music);
    music = name != NULL ? strdup(name) : NULL;
    musicVolume = volume;
    pthread_mutex_unlock(&lock);
    if (name != NULL) (*env)->ReleaseStringUTFChars(env, fileName, name);
}

JNIEXPORT void JNICALL Java_mojo_SoundEngineSL_MusicStop(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    free(music);
    music = NULL;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_mojo_SoundEngineSL_MusicVolume(JNIEnv *env, jclass cls, jint volume) {
    musicVolume = volume;
}

/* An effect exists when the package's AssetManager opens it. */
static int assetExists(JNIEnv *env, jstring name) {
    if (assets == NULL || name == NULL) return 0;
    jclass cls = (*env)->GetObjectClass(env, assets);
    jmethodID open = (*env)->GetMethodID(env, cls, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    jobject in = (*env)->CallObjectMethod(env, assets, open, name);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    jclass inCls = (*env)->GetObjectClass(env, in);
    (*env)->CallVoidMethod(env, in, (*env)->GetMethodID(env, inCls, "close", "()V"));
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    return 1;
}

JNIEXPORT jint JNICALL Java_mojo_SoundEngineSL_EffectLoad(JNIEnv *env, jclass cls, jstring assetName) {
    if (!assetExists(env, assetName)) return 0;
    const char *name = (*env)->GetStringUTFChars(env, assetName, NULL);
    if (name == NULL) return 0;
    int id = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < effectCount; i++)
        if (strcmp(effects[i], name) == 0) id = i + 1;
    if (id == 0 && effectCount < MAX_EFFECTS) {
        effects[effectCount++] = strdup(name);
        id = effectCount;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, assetName, name);
    return id;
}

JNIEXPORT jint JNICALL Java_mojo_SoundEngineSL_EffectPlay(JNIEnv *env, jclass cls, jint effect, jboolean loop, jint volume) {
    pthread_mutex_lock(&lock);
    int slot = 0;
    /* A slot is free when its play ended: one-shot plays end at once here, loops when stopped. */
    while (slot < MAX_PLAYS - 1 && plays[slot].id != 0 && plays[slot].loop) slot++;
    int id = nextPlayId++;
    if (nextPlayId <= 0) nextPlayId = 1;
    plays[slot].id = id;
    plays[slot].effect = effect;
    plays[slot].loop = loop;
    plays[slot].volume = volume;
    pthread_mutex_unlock(&lock);
    return id;
}

JNIEXPORT void JNICALL Java_mojo_SoundEngineSL_EffectStop(JNIEnv *env, jclass cls, jint id) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_PLAYS; i++)
        if (plays[i].id == id) memset(&plays[i], 0, sizeof plays[i]);
    pthread_mutex_unlock(&lock);
}
