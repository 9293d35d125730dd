/*
 * Stand-in for libearth, the app's native 3D engine (a renderer), which is not rebuilt here.
 * It implements the native methods that com.sybevia.earth3d.AppThread declares with plain state
 * and draws nothing: a table of named parameters, an attached surface, a camera moved by the
 * input calls, a frame counter and a log of what it did.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_PARAMETERS 64
#define MAX_NAME 64
#define MAX_LOG 256

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static struct { char name[MAX_NAME]; float value; } parameters[MAX_PARAMETERS] = {
    /* The engine's own defaults, read by the app before it ever writes them. */
    {"LightingEnabledByDefault", 1}, {"LightingAllowed", 1}, {"ScatteringEnabled", 0},
    {"BumpEnabled", 1}, {"StarsCount", 2}, {"DetailedSun", 1},
};
static int parameterCount = 6;

static char *logLines[MAX_LOG];
static int logCount = 0;

static int attached = 0;
static int loaded = 0;

/* The camera. Pending moves and rotations are folded in by handleEvents. */
static float offsetX, offsetY, angle, tilt[3];
static float pendingX, pendingY, pendingAngle;
static int rotating, stopped;
static long frames;
static double seconds, lastTime;

static double now(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static __attribute__((format(printf, 1, 2))) void logLine(const char *format, ...)
{
    char line[256];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    if (logCount == MAX_LOG) {
        free(logLines[0]);
        memmove(logLines, logLines + 1, (MAX_LOG - 1) * sizeof *logLines);
        logCount--;
    }
    logLines[logCount++] = strdup(line);
}

static float *findParameter(const char *name)
{
    for (int i = 0; i < parameterCount; i++) {
        if (strcmp(parameters[i].name, name) == 0) {
            return &parameters[i].value;
        }
    }
    return NULL;
}

JNIEXPORT void JNICALL Java_com_sybevia_earth3d_AppThread_setSurface(JNIEnv *env, jobject self, jobject surface, jobject assets)
{
    pthread_mutex_lock(&lock);
    attached = surface != NULL;
    logLine(attached ? "Surface attached" : "Surface detached");
    if (attached && !loaded) {
        loaded = 1;
        logLine("Earth loaded");
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_sybevia_earth3d_AppThread_isEarthLoaded(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    jboolean result = loaded;
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jfloat JNICALL Java_com_sybevia_earth3d_AppThread_getParameter(JNIEnv *env, jobject self, jstring name)
{
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    pthread_mutex_lock(&lock);
    float *value = findParameter(chars);
    jfloat result = value ? *value : 0;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, name, chars);
    return result;
}

JNIEXPORT void JNICALL Java_com_sybevia_earth3d_AppThread_setParameter(JNIEnv *env, jobject self, jstring name, jfloat value)
{
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    pthread_mutex_lock(&lock);
    float *slot = findParameter(chars);
    if (!slot && parameterCount < MAX_PARAMETERS && strlen(chars) < MAX_NAME) {
        strcpy(parameters[parameterCount].name, chars);
        slot = &parameters[parameterCount++].value;
    }
    if (slot) {
        *slot = value;
        logLine("Parameter %s = %g", chars, value);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, name, chars);
}

JNIEXPORT void JNICALL Java_com_sybevia_earth3d_AppThread_move(JNIEnv *env, jobject self, jfloat x, jfloat y)
{
    pthread_mutex_lock(&lock);
    pendingX += x;
    pendingY += y;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_sybevia_earth3d_AppThread_rotate(JNIEnv *env, jobject self, jfloat a)
{
    pthread_mutex_lock(&lock);
    pendingAngle += a;
    rotating = 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_sybevia_earth3d_AppThread_rotateFinished(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    rotating = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_sybevia_earth3d_AppThread_gyroscopeEvent(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z, jfloat dt)
{
    pthread_mutex_lock(&lock);
    tilt[0] += x * dt;
    tilt[1] += y * dt;
    tilt[2] += z * dt;
    pthread_mutex_unlock(&lock);
}

/* The app hands over the previous and the current reading; the tilt follows their difference. */
JNIEXPORT void JNICALL Java_com_sybevia_earth3d_AppThread_accelerometerEvent(JNIEnv *env, jobject self, jfloatArray previous, jfloatArray current, jfloat time)
{
    jfloat a[3], b[3];
    (*env)->GetFloatArrayRegion(env, previous, 0, 3, a);
    (*env)->GetFloatArrayRegion(env, current, 0, 3, b);
    pthread_mutex_lock(&lock);
    for (int i = 0; i < 3; i++) {
        tilt[i] += b[i] - a[i];
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_sybevia_earth3d_AppThread_stopCamera(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    stopped = 1;
    rotating = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_sybevia_earth3d_AppThread_isCameraStopped(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    jboolean result = stopped;
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT void JNICALL Java_com_sybevia_earth3d_AppThread_handleEvents(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    offsetX += pendingX;
    offsetY += pendingY;
    angle += pendingAngle;
    pendingX = pendingY = pendingAngle = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_sybevia_earth3d_AppThread_updateTimer(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    lastTime = now();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_sybevia_earth3d_AppThread_renderOneFrame(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    double t = now();
    if (lastTime > 0) {
        seconds += t - lastTime;
    }
    lastTime = t;
    frames++;
    pthread_mutex_unlock(&lock);
}

#define STATE_FORMAT "offset=%g,%g angle=%g rotating=%d tilt=%g,%g,%g stopped=%d frames=%ld"

JNIEXPORT jstring JNICALL Java_com_sybevia_earth3d_AppThread_getAppState(JNIEnv *env, jobject self)
{
    char state[256];
    pthread_mutex_lock(&lock);
    snprintf(state, sizeof state, STATE_FORMAT, offsetX, offsetY, angle, rotating, tilt[0], tilt[1], tilt[2], stopped, frames);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, state);
}

JNIEXPORT void JNICALL Java_com_sybevia_earth3d_AppThread_restoreAppState(JNIEnv *env, jobject self, jstring text)
{
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    float x, y, a, t0, t1, t2;
    int r, s;
    long f;
    pthread_mutex_lock(&lock);
    if (sscanf(chars, STATE_FORMAT, &x, &y, &a, &r, &t0, &t1, &t2, &s, &f) == 9) {
        offsetX = x, offsetY = y, angle = a, rotating = r;
        tilt[0] = t0, tilt[1] = t1, tilt[2] = t2;
        stopped = s, frames = f;
        logLine("State restored");
    } else {
        logLine("State not understood: %s", chars);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, text, chars);
}

JNIEXPORT jobjectArray JNICALL Java_com_sybevia_earth3d_AppThread_getOgreLogMessages(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    jobjectArray result = (*env)->NewObjectArray(env, logCount, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < logCount; i++) {
        (*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, logLines[i]));
    }
    pthread_mutex_unlock(&lock);
    return result;
}
