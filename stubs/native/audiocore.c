/*
 * Stand-in for the native audio engine library (libaudiocore) behind
 * com.baidu.util.audiocore.AudioPlayer. The engine itself cannot be had; this plain
 * stand-in lets the player run: it opens the file set as data source, reports its real
 * duration, decodes MP3 to 16-bit PCM with libmpg123 and hands it out through
 * getRenderBuffer at the pace of playback, posts the prepared, seek-complete, completion
 * and error events back through AudioPlayer.postEventFromNative, and keeps the effect and
 * EQ values it is given. Of the effects only volume and balance act on the samples.
 */
#include <jni.h>
#include <mpg123.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>
#include <fcntl.h>
#include <unistd.h>
#include <sys/stat.h>

/* Event codes of AudioPlayer.EventHandler. */
#define MEDIA_PREPARED 1
#define MEDIA_PLAYBACK_COMPLETE 2
#define MEDIA_SEEK_COMPLETE 4
#define MEDIA_ERROR 100
#define MEDIA_ERROR_UNKNOWN 1

/* Effect and parameter ids of AudioPlayer. */
#define EFFECT_VOLUME 1
#define EFFECT_EQ 2
#define EFFECT_BALANCE 3
#define EFFECT_VIRTUALIZER 4
#define EFFECT_BASSBOOST 5
#define EFFECT_PRESETREVERB 6
#define EFFECT_REPLAYGAIN 9
#define EFFECT_COUNT 10

#define PARAM_NUM_INDEXS 0
#define PARAM_LEVEL_RANGE 1
#define PARAM_LEVEL 2
#define PARAM_CENTER_FREQ 3
#define PARAM_CURRENT_PRESET 6
#define PARAM_GET_NUM_OF_PRESETS 7
#define PARAM_PREAMP_LEVEL 8

#define DEFAULT_PRESET 99
#define EQ_BANDS 10
#define EQ_MIN_LEVEL (-1200)
#define EQ_MAX_LEVEL 1200
#define EQ_PRESETS 10
#define REVERB_PRESETS 7
/* Frequency values handed to getFreqData lie in 0..FREQ_MAX. */
#define FREQ_MAX 100

/* How far ahead of the playback clock the PCM handed out may run. */
#define LEAD_MS 500
#define VIS_SAMPLES 256
#define MAX_PLAYERS 256

static const short EQ_CENTER_FREQ[EQ_BANDS] = {
    31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000
};

/* The part of the data source the player reads: [offset, offset + length) of fd. */
typedef struct {
    int fd;
    off_t offset;
    off_t length;
    off_t pos;
} Source;

typedef struct {
    int handle;
    jobject weakThis;           /* global ref to the WeakReference given to native_setup */

    Source src;
    int hasSource;
    mpg123_handle *mh;
    int prepared;
    long rate;
    int channels;
    int durationMs;

    int playing;
    int completed;
    int looping;
    long long paceStartMs;      /* playback clock start of the current run */
    long long paceBytes;        /* bytes handed out since paceStartMs */

    int visualBufferSize;
    short vis[VIS_SAMPLES];
    int visPos;

    int enabled[EFFECT_COUNT];
    int bypass;
    short level[EFFECT_COUNT];
    short eqLevels[EQ_BANDS];
    short eqPreset;
    short eqPreamp;
    short reverbPreset;
} Player;

static pthread_mutex_t gLock = PTHREAD_MUTEX_INITIALIZER;
static Player *gPlayers[MAX_PLAYERS];
static int gNextHandle = 1;
static int gPlayerFlag = 0;

static jfieldID gNativeContext;
static jfieldID gListenerContext;
static jmethodID gPostEvent;
static jclass gPlayerClass;
static jclass gClockClass;
static jmethodID gUptimeMillis;

/*
 * The playback clock is android.os.SystemClock.uptimeMillis(), the clock the Java render loop
 * schedules itself by, so that PCM is handed out as the player's own time goes on.
 */
static jlong nowMs(JNIEnv *env)
{
    return (*env)->CallStaticLongMethod(env, gClockClass, gUptimeMillis);
}

static void throwNew(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL) {
        (*env)->ThrowNew(env, c, msg);
    }
}

/* Looks the player of thiz up; the caller holds gLock. */
static Player *getPlayer(JNIEnv *env, jobject thiz)
{
    int handle = (*env)->GetIntField(env, thiz, gNativeContext);
    int i;
    if (handle == 0) {
        return NULL;
    }
    for (i = 0; i < MAX_PLAYERS; i++) {
        if (gPlayers[i] != NULL && gPlayers[i]->handle == handle) {
            return gPlayers[i];
        }
    }
    return NULL;
}

static void postEvent(JNIEnv *env, Player *p, int what, int arg1, int arg2)
{
    if (p->weakThis != NULL && gPostEvent != NULL) {
        (*env)->CallStaticVoidMethod(env, gPlayerClass, gPostEvent, p->weakThis,
                what, arg1, arg2, NULL);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
        }
    }
}

static mpg123_ssize_t sourceRead(void *handle, void *buf, size_t count)
{
    Source *s = (Source *) handle;
    ssize_t n;
    if (s->pos >= s->length) {
        return 0;
    }
    if ((off_t) count > s->length - s->pos) {
        count = (size_t) (s->length - s->pos);
    }
    n = pread(s->fd, buf, count, s->offset + s->pos);
    if (n > 0) {
        s->pos += n;
    }
    return n;
}

static off_t sourceSeek(void *handle, off_t offset, int whence)
{
    Source *s = (Source *) handle;
    off_t pos;
    switch (whence) {
    case SEEK_SET:
        pos = offset;
        break;
    case SEEK_CUR:
        pos = s->pos + offset;
        break;
    case SEEK_END:
        pos = s->length + offset;
        break;
    default:
        return -1;
    }
    if (pos < 0) {
        return -1;
    }
    s->pos = pos;
    return pos;
}

static void closeDecoder(Player *p)
{
    if (p->mh != NULL) {
        mpg123_close(p->mh);
        mpg123_delete(p->mh);
        p->mh = NULL;
    }
    p->prepared = 0;
    p->playing = 0;
    p->completed = 0;
    p->durationMs = 0;
    p->visPos = 0;
    memset(p->vis, 0, sizeof(p->vis));
}

static void closeSource(Player *p)
{
    closeDecoder(p);
    if (p->hasSource) {
        close(p->src.fd);
        p->hasSource = 0;
    }
}

static void freePlayer(JNIEnv *env, Player *p)
{
    int i;
    closeSource(p);
    if (p->weakThis != NULL) {
        (*env)->DeleteGlobalRef(env, p->weakThis);
    }
    for (i = 0; i < MAX_PLAYERS; i++) {
        if (gPlayers[i] == p) {
            gPlayers[i] = NULL;
        }
    }
    free(p);
}

/* Takes fd (already owned by the player) as the data source. */
static void setSource(JNIEnv *env, Player *p, int fd, jlong offset, jlong length)
{
    struct stat st;
    if (fstat(fd, &st) != 0) {
        close(fd);
        throwNew(env, "java/io/IOException", "setDataSource failed: cannot stat");
        return;
    }
    if (offset < 0 || offset > st.st_size) {
        close(fd);
        throwNew(env, "java/lang/IllegalArgumentException", "offset out of the file");
        return;
    }
    /* A length beyond the file, as setDataSource(fd) passes, means up to its end. */
    if (length < 0 || offset + length > st.st_size) {
        length = st.st_size - offset;
    }
    closeSource(p);
    p->src.fd = fd;
    p->src.offset = offset;
    p->src.length = length;
    p->src.pos = 0;
    p->hasSource = 1;
}

/* Opens the decoder on the data source and reads its format and real duration. */
static int openDecoder(Player *p)
{
    const long *rates;
    size_t nrates, i;
    int err = MPG123_OK;
    int encoding;
    off_t samples;

    closeDecoder(p);
    p->src.pos = 0;
    p->mh = mpg123_new(NULL, &err);
    if (p->mh == NULL) {
        return -1;
    }
    mpg123_param(p->mh, MPG123_ADD_FLAGS, MPG123_QUIET, 0);
    /* Every rate, always signed 16-bit PCM, as the AudioTrack is opened. */
    mpg123_format_none(p->mh);
    mpg123_rates(&rates, &nrates);
    for (i = 0; i < nrates; i++) {
        mpg123_format(p->mh, rates[i], MPG123_MONO | MPG123_STEREO, MPG123_ENC_SIGNED_16);
    }
    if (mpg123_replace_reader_handle(p->mh, sourceRead, sourceSeek, NULL) != MPG123_OK
            || mpg123_open_handle(p->mh, &p->src) != MPG123_OK
            || mpg123_getformat(p->mh, &p->rate, &p->channels, &encoding) != MPG123_OK
            || p->rate <= 0 || p->channels <= 0) {
        closeDecoder(p);
        return -1;
    }
    mpg123_scan(p->mh);
    samples = mpg123_length(p->mh);
    p->durationMs = samples > 0 ? (int) ((long long) samples * 1000 / p->rate) : 0;
    p->prepared = 1;
    p->completed = 0;
    p->playing = 0;
    return 0;
}

static void doPrepare(JNIEnv *env, jobject thiz, int async)
{
    Player *p;
    pthread_mutex_lock(&gLock);
    p = getPlayer(env, thiz);
    if (p == NULL || !p->hasSource) {
        pthread_mutex_unlock(&gLock);
        throwNew(env, "java/lang/IllegalStateException", "no data source");
        return;
    }
    if (openDecoder(p) != 0) {
        if (async) {
            postEvent(env, p, MEDIA_ERROR, MEDIA_ERROR_UNKNOWN, 0);
            pthread_mutex_unlock(&gLock);
        } else {
            pthread_mutex_unlock(&gLock);
            throwNew(env, "java/io/IOException", "prepare failed: not a decodable MP3 stream");
        }
        return;
    }
    postEvent(env, p, MEDIA_PREPARED, 0, 0);
    pthread_mutex_unlock(&gLock);
}

static int clampShort(int v, int lo, int hi)
{
    return v < lo ? lo : (v > hi ? hi : v);
}

/* Volume (hundredths) and balance (-100 left .. 100 right) on 16-bit samples. */
static void applyVolume(Player *p, unsigned char *buf, int bytes)
{
    int volume = p->level[EFFECT_VOLUME];
    int balance = p->level[EFFECT_BALANCE];
    int left = volume, right = volume;
    short *s = (short *) buf;
    int n = bytes / 2, i;

    if (balance > 0) {
        left = volume * (100 - balance) / 100;
    } else if (balance < 0) {
        right = volume * (100 + balance) / 100;
    }
    if (left == 100 && right == 100) {
        return;
    }
    for (i = 0; i < n; i++) {
        int gain = (p->channels == 2 && (i & 1)) ? right : left;
        if (p->channels == 1) {
            gain = volume;
        }
        s[i] = (short) clampShort(s[i] * gain / 100, -32768, 32767);
    }
}

/* Keeps the last VIS_SAMPLES mono samples for getFreqData. */
static void keepVisual(Player *p, const unsigned char *buf, int bytes)
{
    const short *s = (const short *) buf;
    int frames = bytes / (2 * p->channels), i;
    for (i = 0; i < frames; i++) {
        int v = s[i * p->channels];
        if (p->channels == 2) {
            v = (v + s[i * 2 + 1]) / 2;
        }
        p->vis[p->visPos] = (short) v;
        p->visPos = (p->visPos + 1) % VIS_SAMPLES;
    }
}

JNIEXPORT void JNICALL Java_com_baidu_util_audiocore_AudioPlayer_native_1init(JNIEnv *env, jclass clazz)
{
    mpg123_init();
    gPlayerClass = (*env)->NewGlobalRef(env, clazz);
    gNativeContext = (*env)->GetFieldID(env, clazz, "mNativeContext", "I");
    gListenerContext = (*env)->GetFieldID(env, clazz, "mListenerContext", "I");
    gPostEvent = (*env)->GetStaticMethodID(env, clazz, "postEventFromNative",
            "(Ljava/lang/Object;IIILjava/lang/Object;)V");
    gClockClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "android/os/SystemClock"));
    gUptimeMillis = (*env)->GetStaticMethodID(env, gClockClass, "uptimeMillis", "()J");
}

JNIEXPORT void JNICALL Java_com_baidu_util_audiocore_AudioPlayer_native_1setup(JNIEnv *env, jobject thiz, jobject weakThis)
{
    Player *p;
    int i, slot = -1;

    pthread_mutex_lock(&gLock);
    for (i = 0; i < MAX_PLAYERS; i++) {
        if (gPlayers[i] == NULL) {
            slot = i;
            break;
        }
    }
    if (slot < 0) {
        pthread_mutex_unlock(&gLock);
        throwNew(env, "java/lang/RuntimeException", "too many players");
        return;
    }
    p = (Player *) calloc(1, sizeof(Player));
    if (p == NULL) {
        pthread_mutex_unlock(&gLock);
        throwNew(env, "java/lang/OutOfMemoryError", "player");
        return;
    }
    p->handle = gNextHandle++;
    p->weakThis = (*env)->NewGlobalRef(env, weakThis);
    p->level[EFFECT_VOLUME] = 100;
    p->eqPreset = DEFAULT_PRESET;
    gPlayers[slot] = p;
    (*env)->SetIntField(env, thiz, gNativeContext, p->handle);
    (*env)->SetIntField(env, thiz, gListenerContext, p->handle);
    pthread_mutex_unlock(&gLock);
}

static void releasePlayer(JNIEnv *env, jobject thiz)
{
    Player *p;
    pthread_mutex_lock(&gLock);
    p = getPlayer(env, thiz);
    if (p != NULL) {
        freePlayer(env, p);
    }
    (*env)->SetIntField(env, thiz, gNativeContext, 0);
    (*env)->SetIntField(env, thiz, gListenerContext, 0);
    pthread_mutex_unlock(&gLock);
}

JNIEXPORT void JNICALL Java_com_baidu_util_audiocore_AudioPlayer_native_1finalize(JNIEnv *env, jobject thiz)
{
    releasePlayer(env, thiz);
}

JNIEXPORT void JNICALL Java_com_baidu_util_audiocore_AudioPlayer__1release(JNIEnv *env, jobject thiz)
{
    releasePlayer(env, thiz);
}

JNIEXPORT void JNICALL Java_com_baidu_util_audiocore_AudioPlayer__1reset(JNIEnv *env, jobject thiz)
{
    Player *p;
    pthread_mutex_lock(&gLock);
    p = getPlayer(env, thiz);
    if (p != NULL) {
        closeSource(p);
    }
    pthread_mutex_unlock(&gLock);
}

JNIEXPORT void JNICALL Java_com_baidu_util_audiocore_AudioPlayer_setDataSource__Ljava_lang_String_2(JNIEnv *env, jobject thiz, jstring path)
{
    const char *cpath;
    int fd;
    Player *p;

    if (path == NULL) {
        throwNew(env, "java/lang/IllegalArgumentException", "path is null");
        return;
    }
    cpath = (*env)->GetStringUTFChars(env, path, NULL);
    if (cpath == NULL) {
        return;
    }
    fd = open(cpath, O_RDONLY);
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    if (fd < 0) {
        throwNew(env, "java/io/IOException", "setDataSource failed: cannot open the file");
        return;
    }
    pthread_mutex_lock(&gLock);
    p = getPlayer(env, thiz);
    if (p == NULL) {
        pthread_mutex_unlock(&gLock);
        close(fd);
        throwNew(env, "java/lang/IllegalStateException", "player released");
        return;
    }
    setSource(env, p, fd, 0, -1);
    pthread_mutex_unlock(&gLock);
}

JNIEXPORT void JNICALL Java_com_baidu_util_audiocore_AudioPlayer_setDataSource__Ljava_io_FileDescriptor_2JJ(JNIEnv *env, jobject thiz, jobject fileDescriptor, jlong offset, jlong length)
{
    jclass fdClass;
    jfieldID fdField;
    int fd;
    Player *p;

    if (fileDescriptor == NULL) {
        throwNew(env, "java/lang/IllegalArgumentException", "fd is null");
        return;
    }
    /* Android's FileDescriptor keeps the number in "descriptor", the JDK's in "fd". */
    fdClass = (*env)->GetObjectClass(env, fileDescriptor);
    fdField = (*env)->GetFieldID(env, fdClass, "descriptor", "I");
    if (fdField == NULL) {
        (*env)->ExceptionClear(env);
        fdField = (*env)->GetFieldID(env, fdClass, "fd", "I");
        if (fdField == NULL) {
            return;
        }
    }
    fd = dup((*env)->GetIntField(env, fileDescriptor, fdField));
    if (fd < 0) {
        throwNew(env, "java/lang/IllegalArgumentException", "not a valid FileDescriptor");
        return;
    }
    pthread_mutex_lock(&gLock);
    p = getPlayer(env, thiz);
    if (p == NULL) {
        pthread_mutex_unlock(&gLock);
        close(fd);
        throwNew(env, "java/lang/IllegalStateException", "player released");
        return;
    }
    setSource(env, p, fd, offset, length);
    pthread_mutex_unlock(&gLock);
}

JNIEXPORT void JNICALL Java_com_baidu_util_audiocore_AudioPlayer__1prepare(JNIEnv *env, jobject thiz)
{
    doPrepare(env, thiz, 0);
}

JNIEXPORT void JNICALL Java_com_baidu_util_audiocore_AudioPlayer__1prepareAsync(JNIEnv *env, jobject thiz)
{
    doPrepare(env, thiz, 1);
}

JNIEXPORT jint JNICALL Java_com_baidu_util_audiocore_AudioPlayer_getDuration(JNIEnv *env, jobject thiz)
{
    Player *p;
    int duration = 0;
    pthread_mutex_lock(&gLock);
    p = getPlayer(env, thiz);
    if (p != NULL && p->prepared) {
        duration = p->durationMs;
    }
    pthread_mutex_unlock(&gLock);
    return duration;
}

JNIEXPORT jboolean JNICALL Java_com_baidu_util_audiocore_AudioPlayer_isLooping(JNIEnv *env, jobject thiz)
{
    Player *p;
    jboolean looping = JNI_FALSE;
    pthread_mutex_lock(&gLock);
    p = getPlayer(env, thiz);
    if (p != NULL) {
        looping = p->looping ? JNI_TRUE : JNI_FALSE;
    }
    pthread_mutex_unlock(&gLock);
    return looping;
}

JNIEXPORT void JNICALL Java_com_baidu_util_audiocore_AudioPlayer_setLooping(JNIEnv *env, jobject thiz, jboolean looping)
{
    Player *p;
    pthread_mutex_lock(&gLock);
    p = getPlayer(env, thiz);
    if (p != NULL) {
        p->looping = looping ? 1 : 0;
    }
    pthread_mutex_unlock(&gLock);
}

JNIEXPORT jboolean JNICALL Java_com_baidu_util_audiocore_AudioPlayer__1isPlaying(JNIEnv *env, jobject thiz)
{
    Player *p;
    jboolean playing = JNI_FALSE;
    pthread_mutex_lock(&gLock);
    p = getPlayer(env, thiz);
    if (p != NULL && p->playing && !p->completed) {
        playing = JNI_TRUE;
    }
    pthread_mutex_unlock(&gLock);
    return playing;
}

JNIEXPORT void JNICALL Java_com_baidu_util_audiocore_AudioPlayer__1start(JNIEnv *env, jobject thiz)
{
    Player *p;
    pthread_mutex_lock(&gLock);
    p = getPlayer(env, thiz);
    if (p == NULL || !p->prepared) {
        pthread_mutex_unlock(&gLock);
        throwNew(env, "java/lang/IllegalStateException", "start called before prepare");
        return;
    }
    /* Starting again after completion plays from the beginning. */
    if (p->completed) {
        mpg123_seek(p->mh, 0, SEEK_SET);
        p->completed = 0;
    }
    if (!p->playing) {
        p->playing = 1;
        p->paceStartMs = nowMs(env);
        p->paceBytes = 0;
    }
    pthread_mutex_unlock(&gLock);
}

JNIEXPORT void JNICALL Java_com_baidu_util_audiocore_AudioPlayer__1pause(JNIEnv *env, jobject thiz)
{
    Player *p;
    pthread_mutex_lock(&gLock);
    p = getPlayer(env, thiz);
    if (p == NULL) {
        pthread_mutex_unlock(&gLock);
        throwNew(env, "java/lang/IllegalStateException", "player released");
        return;
    }
    p->playing = 0;
    pthread_mutex_unlock(&gLock);
}

JNIEXPORT void JNICALL Java_com_baidu_util_audiocore_AudioPlayer__1stop(JNIEnv *env, jobject thiz)
{
    Player *p;
    pthread_mutex_lock(&gLock);
    p = getPlayer(env, thiz);
    if (p == NULL) {
        pthread_mutex_unlock(&gLock);
        throwNew(env, "java/lang/IllegalStateException", "player released");
        return;
    }
    /* A stopped player needs prepare again before it starts. */
    closeDecoder(p);
    pthread_mutex_unlock(&gLock);
}

JNIEXPORT void JNICALL Java_com_baidu_util_audiocore_AudioPlayer__1seekTo(JNIEnv *env, jobject thiz, jint msec)
{
    Player *p;
    pthread_mutex_lock(&gLock);
    p = getPlayer(env, thiz);
    if (p == NULL || !p->prepared) {
        pthread_mutex_unlock(&gLock);
        throwNew(env, "java/lang/IllegalStateException", "seekTo called before prepare");
        return;
    }
    if (msec > p->durationMs) {
        msec = p->durationMs;
    }
    mpg123_seek(p->mh, (off_t) ((long long) msec * p->rate / 1000), SEEK_SET);
    p->completed = 0;
    p->paceStartMs = nowMs(env);
    p->paceBytes = 0;
    postEvent(env, p, MEDIA_SEEK_COMPLETE, 0, 0);
    pthread_mutex_unlock(&gLock);
}

JNIEXPORT jint JNICALL Java_com_baidu_util_audiocore_AudioPlayer_getRenderSampleRate(JNIEnv *env, jobject thiz)
{
    Player *p;
    int rate = 44100;
    pthread_mutex_lock(&gLock);
    p = getPlayer(env, thiz);
    if (p != NULL && p->prepared) {
        rate = (int) p->rate;
    }
    pthread_mutex_unlock(&gLock);
    return rate;
}

JNIEXPORT jint JNICALL Java_com_baidu_util_audiocore_AudioPlayer_getRenderChannels(JNIEnv *env, jobject thiz)
{
    Player *p;
    int channels = 2;
    pthread_mutex_lock(&gLock);
    p = getPlayer(env, thiz);
    if (p != NULL && p->prepared) {
        channels = p->channels;
    }
    pthread_mutex_unlock(&gLock);
    return channels;
}

JNIEXPORT jint JNICALL Java_com_baidu_util_audiocore_AudioPlayer_getRenderBitsPerSample(JNIEnv *env, jobject thiz)
{
    return 16;
}

/*
 * Hands out up to sizeInBytes of decoded PCM, no further ahead of the playback clock than
 * LEAD_MS. Returns 0 when nothing is due yet, when paused, or after the end; the end of the
 * stream posts completion once (or starts over when looping).
 */
JNIEXPORT jint JNICALL Java_com_baidu_util_audiocore_AudioPlayer_getRenderBuffer(JNIEnv *env, jobject thiz, jint sizeInBytes, jbyteArray buffer)
{
    Player *p;
    unsigned char chunk[16384];
    size_t done = 0;
    int frameBytes, ret;
    long long bytesPerSec, allowed;

    if (buffer == NULL || sizeInBytes <= 0) {
        return 0;
    }
    pthread_mutex_lock(&gLock);
    p = getPlayer(env, thiz);
    if (p == NULL || !p->prepared || !p->playing || p->completed) {
        pthread_mutex_unlock(&gLock);
        return 0;
    }
    frameBytes = 2 * p->channels;
    bytesPerSec = (long long) p->rate * frameBytes;
    allowed = bytesPerSec * (nowMs(env) - p->paceStartMs + LEAD_MS) / 1000 - p->paceBytes;
    if (sizeInBytes > (jint) sizeof(chunk)) {
        sizeInBytes = sizeof(chunk);
    }
    if (sizeInBytes > (*env)->GetArrayLength(env, buffer)) {
        sizeInBytes = (*env)->GetArrayLength(env, buffer);
    }
    if (allowed < sizeInBytes) {
        sizeInBytes = (jint) (allowed > 0 ? allowed : 0);
    }
    sizeInBytes -= sizeInBytes % frameBytes;
    if (sizeInBytes <= 0) {
        pthread_mutex_unlock(&gLock);
        return 0;
    }

    do {
        ret = mpg123_read(p->mh, chunk, (size_t) sizeInBytes, &done);
    } while (ret == MPG123_NEW_FORMAT && done == 0);

    if (done == 0) {
        /* MPG123_OK with nothing decoded (a skipped frame) just tries again next time. */
        if (ret != MPG123_OK) {
            /* NEED_MORE only comes from a file cut short: its end is the end of the song. */
            int end = (ret == MPG123_DONE || ret == MPG123_NEED_MORE);
            if (end && p->looping) {
                mpg123_seek(p->mh, 0, SEEK_SET);
            } else {
                p->completed = 1;
                p->playing = 0;
                if (end) {
                    postEvent(env, p, MEDIA_PLAYBACK_COMPLETE, 0, 0);
                } else {
                    postEvent(env, p, MEDIA_ERROR, MEDIA_ERROR_UNKNOWN, ret);
                }
            }
        }
        pthread_mutex_unlock(&gLock);
        return 0;
    }

    applyVolume(p, chunk, (int) done);
    keepVisual(p, chunk, (int) done);
    p->paceBytes += done;
    pthread_mutex_unlock(&gLock);
    (*env)->SetByteArrayRegion(env, buffer, 0, (jsize) done, (const jbyte *) chunk);
    return (jint) done;
}

JNIEXPORT void JNICALL Java_com_baidu_util_audiocore_AudioPlayer__1setVisualBuffer(JNIEnv *env, jobject thiz, jint sizeInBytes)
{
    Player *p;
    pthread_mutex_lock(&gLock);
    p = getPlayer(env, thiz);
    if (p != NULL) {
        p->visualBufferSize = sizeInBytes;
    }
    pthread_mutex_unlock(&gLock);
}

/*
 * Fills data[0..datacount) with the level, 0..FREQ_MAX, of datacount frequency bands (linearly
 * spaced up to half the sample rate) of the PCM handed out last: the largest DFT magnitude of
 * the bins in each band.
 */
JNIEXPORT void JNICALL Java_com_baidu_util_audiocore_AudioPlayer__1getFreqData(JNIEnv *env, jobject thiz, jint sizeInBytes, jint datacount, jintArray data)
{
    Player *p;
    jint *values;
    double spectrum[VIS_SAMPLES / 2];
    int count, band, bin, n;

    if (data == NULL || datacount <= 0) {
        return;
    }
    count = (*env)->GetArrayLength(env, data);
    if (datacount < count) {
        count = datacount;
    }
    values = (jint *) calloc((size_t) count, sizeof(jint));
    if (values == NULL) {
        return;
    }
    pthread_mutex_lock(&gLock);
    p = getPlayer(env, thiz);
    if (p != NULL && p->prepared && p->playing) {
        for (bin = 1; bin < VIS_SAMPLES / 2; bin++) {
            double re = 0, im = 0;
            for (n = 0; n < VIS_SAMPLES; n++) {
                double s = p->vis[(p->visPos + n) % VIS_SAMPLES] / 32768.0;
                double angle = 2 * M_PI * bin * n / VIS_SAMPLES;
                re += s * cos(angle);
                im -= s * sin(angle);
            }
            spectrum[bin] = sqrt(re * re + im * im) / (VIS_SAMPLES / 2);
        }
        for (band = 0; band < count; band++) {
            int first = 1 + band * (VIS_SAMPLES / 2 - 1) / count;
            int last = 1 + (band + 1) * (VIS_SAMPLES / 2 - 1) / count;
            double level = 0;
            for (bin = first; bin < last; bin++) {
                if (spectrum[bin] > level) {
                    level = spectrum[bin];
                }
            }
            values[band] = clampShort((int) (level * FREQ_MAX * 4), 0, FREQ_MAX);
        }
    }
    pthread_mutex_unlock(&gLock);
    (*env)->SetIntArrayRegion(env, data, 0, count, values);
    free(values);
}

JNIEXPORT void JNICALL Java_com_baidu_util_audiocore_AudioPlayer_getFreqValueRange(JNIEnv *env, jobject thiz, jintArray range)
{
    jint values[2] = { 0, FREQ_MAX };
    int n;
    if (range == NULL) {
        return;
    }
    n = (*env)->GetArrayLength(env, range);
    (*env)->SetIntArrayRegion(env, range, 0, n < 2 ? n : 2, values);
}

JNIEXPORT void JNICALL Java_com_baidu_util_audiocore_AudioPlayer_bypassResumeAllEffects(JNIEnv *env, jobject thiz, jboolean bypass)
{
    Player *p;
    pthread_mutex_lock(&gLock);
    p = getPlayer(env, thiz);
    if (p != NULL) {
        p->bypass = bypass ? 1 : 0;
    }
    pthread_mutex_unlock(&gLock);
}

JNIEXPORT void JNICALL Java_com_baidu_util_audiocore_AudioPlayer_enableEffect(JNIEnv *env, jobject thiz, jint effect, jboolean enable)
{
    Player *p;
    pthread_mutex_lock(&gLock);
    p = getPlayer(env, thiz);
    if (p != NULL && effect >= 0 && effect < EFFECT_COUNT) {
        p->enabled[effect] = enable ? 1 : 0;
    }
    pthread_mutex_unlock(&gLock);
}

JNIEXPORT jshort JNICALL Java_com_baidu_util_audiocore_AudioPlayer_getEffectParam(JNIEnv *env, jobject thiz, jint effect, jint id, jshort index)
{
    Player *p;
    /* index is the band for the per-band EQ values, otherwise the default to return */
    jshort value = index;
    pthread_mutex_lock(&gLock);
    p = getPlayer(env, thiz);
    if (p != NULL && effect >= 0 && effect < EFFECT_COUNT) {
        if (effect == EFFECT_EQ) {
            switch (id) {
            case PARAM_NUM_INDEXS:
                value = EQ_BANDS;
                break;
            case PARAM_LEVEL:
                if (index >= 0 && index < EQ_BANDS) {
                    value = p->eqLevels[index];
                }
                break;
            case PARAM_CENTER_FREQ:
                if (index >= 0 && index < EQ_BANDS) {
                    value = EQ_CENTER_FREQ[index];
                }
                break;
            case PARAM_CURRENT_PRESET:
                value = p->eqPreset;
                break;
            case PARAM_GET_NUM_OF_PRESETS:
                value = EQ_PRESETS;
                break;
            case PARAM_PREAMP_LEVEL:
                value = p->eqPreamp;
                break;
            default:
                break;
            }
        } else if (effect == EFFECT_PRESETREVERB) {
            if (id == PARAM_CURRENT_PRESET) {
                value = p->reverbPreset;
            } else if (id == PARAM_GET_NUM_OF_PRESETS) {
                value = REVERB_PRESETS;
            }
        } else if (id == PARAM_LEVEL) {
            value = p->level[effect];
        }
    }
    pthread_mutex_unlock(&gLock);
    return value;
}

JNIEXPORT void JNICALL Java_com_baidu_util_audiocore_AudioPlayer_setEffectParam(JNIEnv *env, jobject thiz, jint effect, jint id, jshort index, jshort value)
{
    Player *p;
    pthread_mutex_lock(&gLock);
    p = getPlayer(env, thiz);
    if (p != NULL && effect >= 0 && effect < EFFECT_COUNT) {
        if (effect == EFFECT_EQ) {
            if (id == PARAM_LEVEL && index >= 0 && index < EQ_BANDS) {
                p->eqLevels[index] = (short) clampShort(value, EQ_MIN_LEVEL, EQ_MAX_LEVEL);
            } else if (id == PARAM_CURRENT_PRESET) {
                p->eqPreset = value;
            } else if (id == PARAM_PREAMP_LEVEL) {
                p->eqPreamp = value;
            }
        } else if (effect == EFFECT_PRESETREVERB) {
            if (id == PARAM_CURRENT_PRESET) {
                p->reverbPreset = value;
            }
        } else if (id == PARAM_LEVEL) {
            if (effect == EFFECT_VOLUME) {
                value = (jshort) clampShort(value, 0, 100);
            } else if (effect == EFFECT_BALANCE) {
                value = (jshort) clampShort(value, -100, 100);
            }
            p->level[effect] = value;
        }
    }
    pthread_mutex_unlock(&gLock);
}

JNIEXPORT void JNICALL Java_com_baidu_util_audiocore_AudioPlayer_getEffectParamRange(JNIEnv *env, jobject thiz, jint effect, jint id, jintArray range)
{
    /* min, max and the default level */
    jint values[3] = { 0, 0, 0 };
    int n;
    if (range == NULL || id != PARAM_LEVEL_RANGE) {
        return;
    }
    switch (effect) {
    case EFFECT_VOLUME:
        values[1] = 100;
        values[2] = 100;
        break;
    case EFFECT_EQ:
        values[0] = EQ_MIN_LEVEL;
        values[1] = EQ_MAX_LEVEL;
        break;
    case EFFECT_BALANCE:
        values[0] = -100;
        values[1] = 100;
        break;
    case EFFECT_VIRTUALIZER:
    case EFFECT_BASSBOOST:
    case EFFECT_REPLAYGAIN:
        values[1] = 1000;
        break;
    default:
        return;
    }
    n = (*env)->GetArrayLength(env, range);
    (*env)->SetIntArrayRegion(env, range, 0, n < 3 ? n : 3, values);
}

JNIEXPORT void JNICALL Java_com_baidu_util_audiocore_AudioPlayer_getEQLevels(JNIEnv *env, jobject thiz, jintArray levels)
{
    Player *p;
    jint values[EQ_BANDS];
    int i, n;
    if (levels == NULL) {
        return;
    }
    pthread_mutex_lock(&gLock);
    p = getPlayer(env, thiz);
    for (i = 0; i < EQ_BANDS; i++) {
        values[i] = p != NULL ? p->eqLevels[i] : 0;
    }
    pthread_mutex_unlock(&gLock);
    n = (*env)->GetArrayLength(env, levels);
    (*env)->SetIntArrayRegion(env, levels, 0, n < EQ_BANDS ? n : EQ_BANDS, values);
}

JNIEXPORT void JNICALL Java_com_baidu_util_audiocore_AudioPlayer_setEQLevels(JNIEnv *env, jobject thiz, jintArray levels)
{
    Player *p;
    jint values[EQ_BANDS];
    int i, n;
    if (levels == NULL) {
        return;
    }
    n = (*env)->GetArrayLength(env, levels);
    if (n > EQ_BANDS) {
        n = EQ_BANDS;
    }
    (*env)->GetIntArrayRegion(env, levels, 0, n, values);
    pthread_mutex_lock(&gLock);
    p = getPlayer(env, thiz);
    if (p != NULL) {
        for (i = 0; i < n; i++) {
            p->eqLevels[i] = (short) clampShort(values[i], EQ_MIN_LEVEL, EQ_MAX_LEVEL);
        }
    }
    pthread_mutex_unlock(&gLock);
}

JNIEXPORT void JNICALL Java_com_baidu_util_audiocore_AudioPlayer_SetPlayerFlag(JNIEnv *env, jclass clazz, jint flag)
{
    gPlayerFlag = flag;
}

JNIEXPORT jstring JNICALL Java_com_baidu_util_audiocore_AudioPlayer_getVersion(JNIEnv *env, jclass clazz)
{
    char version[64];
    snprintf(version, sizeof(version), "stand-in (mpg123 %d, flag %d)", MPG123_API_VERSION, gPlayerFlag);
    return (*env)->NewStringUTF(env, version);
}
