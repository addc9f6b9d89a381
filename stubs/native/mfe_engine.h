/*
 * Stand-in speech front end shared by the stand-ins tmfe30.c and BDmfemusic_V1.c (the maker's
 * front-end libraries cannot be had). It does plain work on the PCM it is given: energy-based
 * voice activity detection over 20 ms frames, and output of the detected speech either as the
 * PCM itself or as per-frame features. It recognizes nothing; the server does that.
 *
 * Include after defining MFE_JNI(name), which makes the JNI function name of a native method,
 * and, for a music front end, MFE_SOUND_ONLY (sound above an absolute floor counts as "speech",
 * since music gives no quiet background to measure against).
 *
 * Parameters (mfeSetParam), counted in 20 ms frames unless said otherwise:
 *   1 longest wait for speech before "no speech"       (default 250)
 *   2 longest speech                                     (default 400)
 *   3 pause that ends speech in mode 0                   (default 15)
 *   4 loud frames in a row that start speech             (default 5)
 *   5 seconds of silence that end mode 1                 (default 60)
 *   8 frames kept from before the start of speech        (default 8)
 *   9 pause that ends a sentence in mode 1               (default 100)
 *  10 mode: 0 one utterance, 1 several sentences        (default 0)
 *  11 dB added to the threshold that starts speech      (default 0)
 *  12 dB added to the threshold that ends speech        (default 0)
 * Output format (mfeInit): 0 and 4 give 16-bit little-endian PCM; any other value gives, for each
 * frame, its log energy in 1/100 dB and its zero-crossing count, both as 16-bit little-endian.
 * Detection states (mfeDetect): 0 no speech yet, 1 in speech, 2 speech ended, 3 no speech within
 * the wait, 5 speech too long; -1 when the engine is not started.
 */
#ifndef MFE_ENGINE_H
#define MFE_ENGINE_H

#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define MFE_MAX_PARAM 16
#define MFE_MIN_SPEECH_DB 30.0   /* no frame quieter than this (rms about 32) counts as speech */

enum { MFE_NOT_STARTED = 0, MFE_IN_SPEECH = 1, MFE_ENDED = 2, MFE_NO_SPEECH = 3, MFE_TOO_LONG = 5 };
enum { MFE_CLOSED = 0, MFE_INITED = 1, MFE_OPENED = 2, MFE_RUNNING = 3 };

typedef struct {
    pthread_mutex_t lock;
    int paramsSet;           /* the defaults have been filled in */
    int params[MFE_MAX_PARAM];
    int sampleRate;
    int format;
    int phase;
    int frameLen;            /* samples per frame */
    short *frame;            /* the frame being filled */
    int frameFill;
    short *history;          /* ring of the last params[8] frames before speech */
    int historyFrames, historyCount, historyHead;
    unsigned char *out;      /* output not yet taken */
    int outLen, outCap;
    int state;
    long framesSeen, framesWaited, speechFrames;
    int loudRun, quietRun;
    double noiseDb;           /* background level in dB */
} MfeEngine;

static MfeEngine g_mfe = { .lock = PTHREAD_MUTEX_INITIALIZER };

static void mfe_default_params(void)
{
    memset(g_mfe.params, 0, sizeof(g_mfe.params));
    g_mfe.params[1] = 250;
    g_mfe.params[2] = 400;
    g_mfe.params[3] = 15;
    g_mfe.params[4] = 5;
    g_mfe.params[5] = 60;
    g_mfe.params[8] = 8;
    g_mfe.params[9] = 100;
    g_mfe.params[10] = 0;
    g_mfe.paramsSet = 1;
}

static void mfe_free_buffers(void)
{
    free(g_mfe.frame);
    free(g_mfe.history);
    free(g_mfe.out);
    g_mfe.frame = NULL;
    g_mfe.history = NULL;
    g_mfe.out = NULL;
    g_mfe.outLen = g_mfe.outCap = 0;
}

static void mfe_out_append(const unsigned char *bytes, int len)
{
    if (g_mfe.outLen + len > g_mfe.outCap) {
        int cap = g_mfe.outCap == 0 ? 16384 : g_mfe.outCap;
        while (cap < g_mfe.outLen + len) {
            cap *= 2;
        }
        unsigned char *grown = realloc(g_mfe.out, cap);
        if (grown == NULL) {
            return;
        }
        g_mfe.out = grown;
        g_mfe.outCap = cap;
    }
    memcpy(g_mfe.out + g_mfe.outLen, bytes, len);
    g_mfe.outLen += len;
}

static double mfe_frame_db(const short *f, int n, int *zeroCrossings)
{
    double sum = 0;
    int zc = 0;
    for (int i = 0; i < n; i++) {
        sum += (double) f[i] * f[i];
        if (i > 0 && ((f[i - 1] < 0) != (f[i] < 0))) {
            zc++;
        }
    }
    if (zeroCrossings != NULL) {
        *zeroCrossings = zc;
    }
    return 10.0 * log10(sum / n + 1.0);
}

/* Appends one frame to the output in the configured format. */
static void mfe_emit_frame(const short *f)
{
    int n = g_mfe.frameLen;
    if (g_mfe.format == 0 || g_mfe.format == 4) {
        for (int i = 0; i < n; i++) {
            unsigned char b[2] = { (unsigned char) (f[i] & 0xff), (unsigned char) ((f[i] >> 8) & 0xff) };
            mfe_out_append(b, 2);
        }
    } else {
        int zc;
        int energy = (int) (mfe_frame_db(f, n, &zc) * 100.0);
        unsigned char b[4] = {
            (unsigned char) (energy & 0xff), (unsigned char) ((energy >> 8) & 0xff),
            (unsigned char) (zc & 0xff), (unsigned char) ((zc >> 8) & 0xff)
        };
        mfe_out_append(b, 4);
    }
}

static void mfe_history_push(const short *f)
{
    if (g_mfe.historyFrames <= 0) {
        return;
    }
    memcpy(g_mfe.history + (size_t) g_mfe.historyHead * g_mfe.frameLen, f, sizeof(short) * g_mfe.frameLen);
    g_mfe.historyHead = (g_mfe.historyHead + 1) % g_mfe.historyFrames;
    if (g_mfe.historyCount < g_mfe.historyFrames) {
        g_mfe.historyCount++;
    }
}

/* Emits the kept frames from before the start of speech, oldest first. */
static void mfe_history_flush(void)
{
    int start = (g_mfe.historyHead - g_mfe.historyCount + g_mfe.historyFrames) % (g_mfe.historyFrames > 0 ? g_mfe.historyFrames : 1);
    for (int i = 0; i < g_mfe.historyCount; i++) {
        int idx = (start + i) % g_mfe.historyFrames;
        mfe_emit_frame(g_mfe.history + (size_t) idx * g_mfe.frameLen);
    }
    g_mfe.historyCount = 0;
    g_mfe.historyHead = 0;
}

static void mfe_process_frame(const short *f)
{
    int multiple = g_mfe.params[10] == 1;
    double db = mfe_frame_db(f, g_mfe.frameLen, NULL);
    g_mfe.framesSeen++;

    if (g_mfe.state != MFE_NOT_STARTED && g_mfe.state != MFE_IN_SPEECH) {
        return;   /* a final state stays until the next start */
    }

    /*
     * The background level follows the quietest frames: it drops at once to a quieter frame and
     * rises slowly while no speech is under way. With MFE_SOUND_ONLY (a music front end) any
     * frame above the absolute floor counts, whatever the background.
     */
    if (g_mfe.framesSeen == 1 || db < g_mfe.noiseDb) {
        g_mfe.noiseDb = db;
    } else if (g_mfe.state == MFE_NOT_STARTED) {
        g_mfe.noiseDb += 0.05;
    }
#ifdef MFE_SOUND_ONLY
    double inThreshold = MFE_MIN_SPEECH_DB + g_mfe.params[11];
    double outThreshold = MFE_MIN_SPEECH_DB - 6.0 + g_mfe.params[12];
#else
    double inThreshold = g_mfe.noiseDb + 12.0 + g_mfe.params[11];
    double outThreshold = g_mfe.noiseDb + 6.0 + g_mfe.params[12];
    if (inThreshold < MFE_MIN_SPEECH_DB) {
        inThreshold = MFE_MIN_SPEECH_DB;
    }
    if (outThreshold < MFE_MIN_SPEECH_DB - 6.0) {
        outThreshold = MFE_MIN_SPEECH_DB - 6.0;
    }
#endif

    if (g_mfe.state == MFE_NOT_STARTED) {
        g_mfe.framesWaited++;
        if (db >= inThreshold) {
            g_mfe.loudRun++;
        } else {
            g_mfe.loudRun = 0;
        }
        mfe_history_push(f);
        if (g_mfe.loudRun >= (g_mfe.params[4] > 0 ? g_mfe.params[4] : 1)) {
            g_mfe.state = MFE_IN_SPEECH;
            g_mfe.quietRun = 0;
            g_mfe.speechFrames = g_mfe.loudRun;
            mfe_history_flush();
        } else {
            long limit = multiple ? (long) g_mfe.params[5] * 50 : g_mfe.params[1];
            if (limit > 0 && g_mfe.framesWaited >= limit) {
                g_mfe.state = MFE_NO_SPEECH;
            }
        }
        return;
    }

    /* in speech */
    mfe_emit_frame(f);
    g_mfe.speechFrames++;
    if (db < outThreshold) {
        g_mfe.quietRun++;
    } else {
        g_mfe.quietRun = 0;
    }
    int pause = multiple ? g_mfe.params[9] : g_mfe.params[3];
    if (g_mfe.params[2] > 0 && g_mfe.speechFrames >= g_mfe.params[2]) {
        g_mfe.state = MFE_TOO_LONG;
    } else if (pause > 0 && g_mfe.quietRun >= pause) {
        if (multiple) {
            /* the sentence ends; wait for the next one */
            g_mfe.state = MFE_NOT_STARTED;
            g_mfe.framesWaited = 0;
            g_mfe.loudRun = 0;
        } else {
            g_mfe.state = MFE_ENDED;
        }
    }
}

static void mfe_reset_detection(void)
{
    g_mfe.state = MFE_NOT_STARTED;
    g_mfe.frameFill = 0;
    g_mfe.historyCount = g_mfe.historyHead = 0;
    g_mfe.outLen = 0;
    g_mfe.framesSeen = g_mfe.framesWaited = g_mfe.speechFrames = 0;
    g_mfe.loudRun = g_mfe.quietRun = 0;
    g_mfe.noiseDb = 0;
}

JNIEXPORT jint JNICALL MFE_JNI(mfeSetParam)(JNIEnv *env, jobject thiz, jint type, jint value)
{
    if (type < 0 || type >= MFE_MAX_PARAM) {
        return -1;
    }
    pthread_mutex_lock(&g_mfe.lock);
    if (!g_mfe.paramsSet) {
        mfe_default_params();
    }
    g_mfe.params[type] = value;
    pthread_mutex_unlock(&g_mfe.lock);
    return 0;
}

JNIEXPORT jint JNICALL MFE_JNI(mfeInit)(JNIEnv *env, jobject thiz, jint sampleRate, jint format)
{
    int ret = 0;
    pthread_mutex_lock(&g_mfe.lock);
    if (sampleRate < 1000) {
        ret = -1;
    } else {
        if (!g_mfe.paramsSet) {
            mfe_default_params();
        }
        mfe_free_buffers();
        g_mfe.sampleRate = sampleRate;
        g_mfe.format = format;
        g_mfe.frameLen = sampleRate / 50;
        g_mfe.historyFrames = g_mfe.params[8] > 0 ? g_mfe.params[8] : 0;
        g_mfe.frame = malloc(sizeof(short) * g_mfe.frameLen);
        g_mfe.history = malloc(sizeof(short) * g_mfe.frameLen * (g_mfe.historyFrames > 0 ? g_mfe.historyFrames : 1));
        if (g_mfe.frame == NULL || g_mfe.history == NULL) {
            mfe_free_buffers();
            ret = -1;
        } else {
            mfe_reset_detection();
            g_mfe.phase = MFE_INITED;
        }
    }
    pthread_mutex_unlock(&g_mfe.lock);
    return ret;
}

JNIEXPORT jint JNICALL MFE_JNI(mfeOpen)(JNIEnv *env, jobject thiz)
{
    int ret = -1;
    pthread_mutex_lock(&g_mfe.lock);
    if (g_mfe.phase >= MFE_INITED) {
        if (g_mfe.phase == MFE_INITED) {
            g_mfe.phase = MFE_OPENED;
        }
        ret = 0;
    }
    pthread_mutex_unlock(&g_mfe.lock);
    return ret;
}

JNIEXPORT jint JNICALL MFE_JNI(mfeStart)(JNIEnv *env, jobject thiz)
{
    int ret = -1;
    pthread_mutex_lock(&g_mfe.lock);
    if (g_mfe.phase >= MFE_OPENED) {
        mfe_reset_detection();
        g_mfe.phase = MFE_RUNNING;
        ret = 0;
    }
    pthread_mutex_unlock(&g_mfe.lock);
    return ret;
}

JNIEXPORT jint JNICALL MFE_JNI(mfeSendData)(JNIEnv *env, jobject thiz, jshortArray data, jint size)
{
    pthread_mutex_lock(&g_mfe.lock);
    if (g_mfe.phase != MFE_RUNNING) {
        pthread_mutex_unlock(&g_mfe.lock);
        return -1;
    }
    if (data == NULL || size <= 0) {
        /* end of input: speech under way ends here */
        if (g_mfe.state == MFE_IN_SPEECH) {
            g_mfe.state = MFE_ENDED;
        } else if (g_mfe.state == MFE_NOT_STARTED) {
            g_mfe.state = MFE_NO_SPEECH;
        }
        pthread_mutex_unlock(&g_mfe.lock);
        return 0;
    }
    jsize length = (*env)->GetArrayLength(env, data);
    if (size > length) {
        size = length;
    }
    jshort *samples = (*env)->GetShortArrayElements(env, data, NULL);
    if (samples == NULL) {
        pthread_mutex_unlock(&g_mfe.lock);
        return -1;
    }
    for (int i = 0; i < size; i++) {
        g_mfe.frame[g_mfe.frameFill++] = samples[i];
        if (g_mfe.frameFill == g_mfe.frameLen) {
            mfe_process_frame(g_mfe.frame);
            g_mfe.frameFill = 0;
        }
    }
    (*env)->ReleaseShortArrayElements(env, data, samples, JNI_ABORT);
    pthread_mutex_unlock(&g_mfe.lock);
    return 0;
}

JNIEXPORT jint JNICALL MFE_JNI(mfeDetect)(JNIEnv *env, jobject thiz)
{
    int state;
    pthread_mutex_lock(&g_mfe.lock);
    state = g_mfe.phase == MFE_RUNNING ? g_mfe.state : -1;
    pthread_mutex_unlock(&g_mfe.lock);
    return state;
}

JNIEXPORT jint JNICALL MFE_JNI(mfeGetCallbackData)(JNIEnv *env, jobject thiz, jbyteArray buffer, jint size)
{
    int n = 0;
    if (buffer == NULL) {
        return -1;
    }
    pthread_mutex_lock(&g_mfe.lock);
    jsize length = (*env)->GetArrayLength(env, buffer);
    if (size > length) {
        size = length;
    }
    n = g_mfe.outLen < size ? g_mfe.outLen : size;
    if (n > 0) {
        (*env)->SetByteArrayRegion(env, buffer, 0, n, (const jbyte *) g_mfe.out);
        memmove(g_mfe.out, g_mfe.out + n, g_mfe.outLen - n);
        g_mfe.outLen -= n;
    }
    pthread_mutex_unlock(&g_mfe.lock);
    return n;
}

JNIEXPORT jint JNICALL MFE_JNI(mfeStop)(JNIEnv *env, jobject thiz)
{
    int ret = -1;
    pthread_mutex_lock(&g_mfe.lock);
    if (g_mfe.phase >= MFE_OPENED) {
        g_mfe.phase = MFE_OPENED;
        ret = 0;
    }
    pthread_mutex_unlock(&g_mfe.lock);
    return ret;
}

JNIEXPORT jint JNICALL MFE_JNI(mfeClose)(JNIEnv *env, jobject thiz)
{
    int ret = -1;
    pthread_mutex_lock(&g_mfe.lock);
    if (g_mfe.phase >= MFE_INITED) {
        g_mfe.phase = MFE_INITED;
        ret = 0;
    }
    pthread_mutex_unlock(&g_mfe.lock);
    return ret;
}

JNIEXPORT jint JNICALL MFE_JNI(mfeExit)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&g_mfe.lock);
    mfe_free_buffers();
    g_mfe.phase = MFE_CLOSED;
    mfe_default_params();
    pthread_mutex_unlock(&g_mfe.lock);
    return 0;
}

#endif
