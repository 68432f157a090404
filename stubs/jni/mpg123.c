/*
 * Stand-in for the app's JNI library "mpg123" (libmpg123.so), which the app ships prebuilt: the
 * native methods of com.miderel.libs.mpg.Decoder (MP3 decoding, on Debian's libmpg123),
 * com.miderel.libs.sndfile.SndFile (sound files, on libsndfile) and
 * com.miderel.libs.resample.Resampler (on libresample). Java holds handles as ints, so the
 * native objects sit in a table and Java gets index + 1 (0 means failure).
 * Built by pom.xml (gcc) into ${nativeDir}, which must come first on java.library.path: Debian's
 * own libmpg123.so has the same file name.
 */
#include <jni.h>
#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <mpg123.h>
#include <sndfile.h>
#include <libresample.h>

#define MAX_HANDLES 1024

typedef struct {
    pthread_mutex_t m; /* held while a call uses the entry */
    void *ptr;
    /* resampler settings, to open it again after the end of an input */
    int hq;
    double minFactor, maxFactor;
    /* a sound file's channels */
    int channels;
} entry;

static entry table[MAX_HANDLES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int next; /* handles go round the table, so a stale one rarely names a new object */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    for (int i = 0; i < MAX_HANDLES; i++) {
        pthread_mutex_init(&table[i].m, NULL);
    }
    return JNI_VERSION_1_6;
}

/* A free entry for ptr, locked, its handle in *h; NULL when the table is full. */
static entry *claim(void *ptr, jint *h) {
    pthread_mutex_lock(&lock);
    for (int k = 0; k < MAX_HANDLES; k++) {
        int i = (next + k) % MAX_HANDLES;
        entry *e = &table[i];
        if (pthread_mutex_trylock(&e->m) == 0) {
            if (e->ptr == NULL) {
                e->ptr = ptr;
                next = i + 1;
                *h = i + 1;
                pthread_mutex_unlock(&lock);
                return e;
            }
            pthread_mutex_unlock(&e->m);
        }
    }
    pthread_mutex_unlock(&lock);
    return NULL;
}

/* The entry of handle h, locked; NULL for a bad or closed handle. */
static entry *acquire(jint h) {
    if (h < 1 || h > MAX_HANDLES) return NULL;
    entry *e = &table[h - 1];
    pthread_mutex_lock(&e->m);
    if (e->ptr == NULL) {
        pthread_mutex_unlock(&e->m);
        return NULL;
    }
    return e;
}

static void release(entry *e) {
    pthread_mutex_unlock(&e->m);
}

/* Frees handle h and hands back its object. */
static void *take(jint h) {
    entry *e = acquire(h);
    if (e == NULL) return NULL;
    void *ptr = e->ptr;
    e->ptr = NULL;
    release(e);
    return ptr;
}

/* ---- com.miderel.libs.mpg.Decoder ---- */

JNIEXPORT jint JNICALL Java_com_miderel_libs_mpg_Decoder_nativeInitializeLibrary(JNIEnv *env, jclass c) {
    return mpg123_init();
}

JNIEXPORT void JNICALL Java_com_miderel_libs_mpg_Decoder_nativeExitLibrary(JNIEnv *env, jclass c) {
    mpg123_exit();
}

JNIEXPORT jint JNICALL Java_com_miderel_libs_mpg_Decoder_nativeCreateHandle(JNIEnv *env, jclass c, jintArray error) {
    int err = MPG123_OK;
    mpg123_handle *mh = mpg123_new(NULL, &err);
    jint h = 0;
    if (mh != NULL) {
        mpg123_param(mh, MPG123_ADD_FLAGS, MPG123_QUIET, 0);
        entry *e = claim(mh, &h);
        if (e != NULL) {
            release(e);
        } else {
            mpg123_delete(mh);
            err = MPG123_OUT_OF_MEM;
        }
    }
    jint out = err;
    (*env)->SetIntArrayRegion(env, error, 0, 1, &out);
    return h;
}

JNIEXPORT jint JNICALL Java_com_miderel_libs_mpg_Decoder_nativeSetFormat(JNIEnv *env, jclass c, jint h, jint rate, jboolean stereo) {
    entry *e = acquire(h);
    if (e == NULL) return MPG123_BAD_HANDLE;
    int err = mpg123_format_none(e->ptr);
    if (err == MPG123_OK) {
        err = mpg123_format(e->ptr, rate, stereo ? MPG123_STEREO : MPG123_MONO, MPG123_ENC_SIGNED_16);
    }
    release(e);
    return err;
}

JNIEXPORT jint JNICALL Java_com_miderel_libs_mpg_Decoder_nativeOpenFd(JNIEnv *env, jclass c, jint h, jint fd) {
    entry *e = acquire(h);
    if (e == NULL) return MPG123_BAD_HANDLE;
    int err = mpg123_open_fd(e->ptr, fd);
    release(e);
    return err;
}

JNIEXPORT jint JNICALL Java_com_miderel_libs_mpg_Decoder_nativeGetFormat(JNIEnv *env, jclass c, jint h, jint rate, jboolean stereo) {
    entry *e = acquire(h);
    if (e == NULL) return MPG123_BAD_HANDLE;
    long r;
    int ch, enc;
    int err = mpg123_getformat(e->ptr, &r, &ch, &enc);
    release(e);
    return err;
}

JNIEXPORT jlong JNICALL Java_com_miderel_libs_mpg_Decoder_nativeSeek(JNIEnv *env, jclass c, jint h, jlong frames, jint whence) {
    entry *e = acquire(h);
    if (e == NULL) return MPG123_BAD_HANDLE;
    jlong offset = mpg123_seek(e->ptr, (off_t) frames, whence);
    release(e);
    return offset;
}

JNIEXPORT jint JNICALL Java_com_miderel_libs_mpg_Decoder_nativeRead(JNIEnv *env, jclass c, jint h, jbyteArray buffer, jintArray bytesRead) {
    jbyte *buf = (*env)->GetByteArrayElements(env, buffer, NULL);
    if (buf == NULL) return MPG123_OUT_OF_MEM;
    size_t done = 0;
    int err = MPG123_BAD_HANDLE;
    entry *e = acquire(h);
    if (e != NULL) {
        err = mpg123_read(e->ptr, (unsigned char *) buf, (size_t) (*env)->GetArrayLength(env, buffer), &done);
        release(e);
    }
    (*env)->ReleaseByteArrayElements(env, buffer, buf, 0);
    jint n = (jint) done;
    (*env)->SetIntArrayRegion(env, bytesRead, 0, 1, &n);
    return err;
}

JNIEXPORT void JNICALL Java_com_miderel_libs_mpg_Decoder_nativeDeleteHandle(JNIEnv *env, jclass c, jint h) {
    mpg123_handle *mh = take(h);
    if (mh != NULL) {
        mpg123_close(mh);
        mpg123_delete(mh);
    }
}

/* ---- com.miderel.libs.resample.Resampler ---- */

JNIEXPORT jint JNICALL Java_com_miderel_libs_resample_Resampler_nativeCreateHandle(JNIEnv *env, jclass c, jboolean hq, jdouble minFactor, jdouble maxFactor) {
    void *r = resample_open(hq, minFactor, maxFactor);
    if (r == NULL) return 0;
    jint h = 0;
    entry *e = claim(r, &h);
    if (e == NULL) {
        resample_close(r);
        return 0;
    }
    e->hq = hq;
    e->minFactor = minFactor;
    e->maxFactor = maxFactor;
    release(e);
    return h;
}

JNIEXPORT jint JNICALL Java_com_miderel_libs_resample_Resampler_nativeResample(JNIEnv *env, jclass c, jint h, jdouble factor,
        jfloatArray samplesIn, jint offset, jint count, jboolean endOfInput, jintArray navail, jfloatArray samplesOut, jint outCount) {
    if (offset < 0 || count < 0 || offset + count > (*env)->GetArrayLength(env, samplesIn)
            || outCount < 0 || outCount > (*env)->GetArrayLength(env, samplesOut)) return -1;
    entry *e = acquire(h);
    if (e == NULL) return -1;
    jfloat *in = (*env)->GetFloatArrayElements(env, samplesIn, NULL);
    jfloat *out = (*env)->GetFloatArrayElements(env, samplesOut, NULL);
    int used = 0;
    int n = resample_process(e->ptr, factor, in + offset, count, endOfInput, &used, out, outCount);
    (*env)->ReleaseFloatArrayElements(env, samplesIn, in, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, samplesOut, out, 0);
    if (endOfInput && used == count) {
        /* Java keeps one handle for every sound: start the next one with a clean filter state */
        void *fresh = resample_open(e->hq, e->minFactor, e->maxFactor);
        if (fresh != NULL) {
            resample_close(e->ptr);
            e->ptr = fresh;
        }
    }
    release(e);
    jint u = used;
    (*env)->SetIntArrayRegion(env, navail, 0, 1, &u);
    return n;
}

JNIEXPORT jint JNICALL Java_com_miderel_libs_resample_Resampler_nativeDestroyHandle(JNIEnv *env, jclass c, jint h) {
    void *r = take(h);
    if (r == NULL) return -1;
    resample_close(r);
    return 0;
}

/* ---- com.miderel.libs.sndfile.SndFile ---- */

JNIEXPORT jint JNICALL Java_com_miderel_libs_sndfile_SndFile_open(JNIEnv *env, jclass c, jstring path, jlongArray sfinfo) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL) return 0;
    SF_INFO info = {0};
    SNDFILE *sf = sf_open(p, SFM_READ, &info);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (sf == NULL) return 0;
    jint h = 0;
    entry *e = claim(sf, &h);
    if (e == NULL) {
        sf_close(sf);
        return 0;
    }
    e->channels = info.channels;
    release(e);
    jlong values[6] = { info.frames, info.samplerate, info.channels, info.format, info.sections, info.seekable };
    (*env)->SetLongArrayRegion(env, sfinfo, 0, 6, values);
    return h;
}

JNIEXPORT jint JNICALL Java_com_miderel_libs_sndfile_SndFile_readShort(JNIEnv *env, jclass c, jint h, jshortArray buffer, jint max) {
    if (max < 0 || max > (*env)->GetArrayLength(env, buffer)) return -1;
    jshort *buf = (*env)->GetShortArrayElements(env, buffer, NULL);
    if (buf == NULL) return -1;
    sf_count_t n = -1;
    entry *e = acquire(h);
    if (e != NULL) {
        n = sf_read_short(e->ptr, buf, max - max % e->channels); /* whole frames only */
        release(e);
    }
    (*env)->ReleaseShortArrayElements(env, buffer, buf, 0);
    return (jint) n;
}

JNIEXPORT jint JNICALL Java_com_miderel_libs_sndfile_SndFile_seek(JNIEnv *env, jclass c, jint h, jlong frames) {
    entry *e = acquire(h);
    if (e == NULL) return -1;
    sf_count_t r = sf_seek(e->ptr, frames, SEEK_SET);
    release(e);
    return r < 0 ? -1 : (jint) (r > INT_MAX ? INT_MAX : r);
}

JNIEXPORT void JNICALL Java_com_miderel_libs_sndfile_SndFile_close(JNIEnv *env, jclass c, jint h) {
    SNDFILE *sf = take(h);
    if (sf != NULL) sf_close(sf);
}
