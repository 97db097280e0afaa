/* Stand-in for the fingerprint sensor and its SDK library jnifplib, which JFPLib loads through JNI.
 * One sensor model: 260 x 300 pixels, 500 DPI. Its finger images come from the folder named by the
 * environment variable FDX_SENSOR_DIR: each capture takes the first file there by name (raw 8-bit
 * grey, 78000 bytes) and removes it. When FDX_SENSOR_DIR is not a folder there is no device.
 * Templates and matching are the real work of fptemplate.c. */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include "fptemplate.h"

#define WIDTH 260
#define HEIGHT 300
#define DPI 500
#define SERIAL "VT2601000017"
#define VERSION 0x01000300L

/* FDxError codes */
#define ERROR_NONE 0
#define ERROR_FUNCTION_FAILED 2
#define ERROR_INVALID_PARAM 3
#define ERROR_TIME_OUT 54
#define ERROR_DEVICE_NOT_FOUND 55
#define ERROR_WRONG_IMAGE 57
#define ERROR_DEV_ALREADY_OPEN 59
#define ERROR_VERIFY_FAIL 104
#define ERROR_EXTRACT_FAIL 106

static int libraries, opened, led;
static long brightness = 50, contrast = 50, gain = 1, lastError;

#define FN(name) JNICALL Java_ValdaTor_FDxSDK_jni_JFPLib_##name

static jlong result(long error)
{
    lastError = error;
    return error;
}

static jlong deviceSetting(long *setting, jlong value, jlong high)
{
    if (!opened)
        return result(ERROR_DEVICE_NOT_FOUND);
    if (value < 0 || value > high)
        return result(ERROR_INVALID_PARAM);
    *setting = value;
    return result(ERROR_NONE);
}

JNIEXPORT jlong FN(FPMInitLibrary)(JNIEnv *env, jobject self, jlong model)
{
    if (model != 1 && model != 2 && !(model >= 6 && model <= 8))
        return result(ERROR_INVALID_PARAM);
    libraries++;
    return result(ERROR_NONE);
}

JNIEXPORT jlong FN(FPMExitLibrary)(JNIEnv *env, jobject self)
{
    if (libraries == 0)
        return result(ERROR_FUNCTION_FAILED);
    libraries--;
    return result(ERROR_NONE);
}

JNIEXPORT jlong FN(greeting)(JNIEnv *env, jobject self)
{
    return VERSION;
}

JNIEXPORT jlong FN(openDevice)(JNIEnv *env, jobject self, jlong port)
{
    struct stat st;
    const char *dir = getenv("FDX_SENSOR_DIR");
    if (libraries == 0)
        return result(ERROR_FUNCTION_FAILED);
    if (opened)
        return result(ERROR_DEV_ALREADY_OPEN);
    if (!dir || stat(dir, &st) || !S_ISDIR(st.st_mode))
        return result(ERROR_DEVICE_NOT_FOUND);
    opened = 1;
    return result(ERROR_NONE);
}

JNIEXPORT jlong FN(closeDevice)(JNIEnv *env, jobject self)
{
    if (!opened)
        return result(ERROR_DEVICE_NOT_FOUND);
    opened = led = 0;
    return result(ERROR_NONE);
}

JNIEXPORT jlong FN(getError)(JNIEnv *env, jobject self)
{
    return lastError;
}

JNIEXPORT jlong FN(getImage)(JNIEnv *env, jobject self, jbyteArray buffer)
{
    char first[256] = "", path[4352];
    struct dirent *entry;
    struct stat st;
    const char *dir = getenv("FDX_SENSOR_DIR");
    if (!opened)
        return result(ERROR_DEVICE_NOT_FOUND);
    if (!buffer || (*env)->GetArrayLength(env, buffer) < WIDTH * HEIGHT)
        return result(ERROR_INVALID_PARAM);
    DIR *folder = opendir(dir);
    if (!folder)
        return result(ERROR_DEVICE_NOT_FOUND);
    while ((entry = readdir(folder)) != NULL) {
        snprintf(path, sizeof path, "%s/%s", dir, entry->d_name);
        if (!stat(path, &st) && S_ISREG(st.st_mode) && (!first[0] || strcmp(entry->d_name, first) < 0))
            snprintf(first, sizeof first, "%s", entry->d_name);
    }
    closedir(folder);
    if (!first[0])
        return result(ERROR_TIME_OUT);
    snprintf(path, sizeof path, "%s/%s", dir, first);
    FILE *file = fopen(path, "rb");
    if (!file)
        return result(ERROR_WRONG_IMAGE);
    static unsigned char image[WIDTH * HEIGHT + 1];
    size_t size = fread(image, 1, sizeof image, file);
    fclose(file);
    remove(path);
    if (size != WIDTH * HEIGHT)
        return result(ERROR_WRONG_IMAGE);
    (*env)->SetByteArrayRegion(env, buffer, 0, WIDTH * HEIGHT, (jbyte *)image);
    return result(ERROR_NONE);
}

static void setInt(JNIEnv *env, jobject info, const char *name, jint value)
{
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), name, "I");
    (*env)->SetIntField(env, info, field, value);
}

JNIEXPORT jlong FN(getDeviceInfo)(JNIEnv *env, jobject self, jobject info)
{
    if (!opened)
        return result(ERROR_DEVICE_NOT_FOUND);
    if (!info)
        return result(ERROR_INVALID_PARAM);
    setInt(env, info, "deviceID", 0);
    setInt(env, info, "imageWidth", WIDTH);
    setInt(env, info, "imageHeight", HEIGHT);
    setInt(env, info, "imageDPI", DPI);
    setInt(env, info, "brightness", brightness);
    setInt(env, info, "contrast", contrast);
    setInt(env, info, "gain", gain);
    setInt(env, info, "comPort", 0);
    setInt(env, info, "comSpeed", 0);
    setInt(env, info, "FWVersion", 0x0103);
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), "deviceSNbuf", "[B");
    jbyteArray serial = (*env)->GetObjectField(env, info, field);
    (*env)->SetByteArrayRegion(env, serial, 0, sizeof SERIAL, (const jbyte *)SERIAL);
    return result(ERROR_NONE);
}

JNIEXPORT jlong FN(setBrightness)(JNIEnv *env, jobject self, jlong value)
{
    return deviceSetting(&brightness, value, 100);
}

JNIEXPORT jlong FN(setContrast)(JNIEnv *env, jobject self, jlong value)
{
    return deviceSetting(&contrast, value, 100);
}

JNIEXPORT jlong FN(setGain)(JNIEnv *env, jobject self, jlong value)
{
    return deviceSetting(&gain, value, 8);
}

JNIEXPORT jlong FN(setLedOn)(JNIEnv *env, jobject self, jboolean on)
{
    if (!opened)
        return result(ERROR_DEVICE_NOT_FOUND);
    led = on;
    return result(ERROR_NONE);
}

JNIEXPORT jlong FN(configure)(JNIEnv *env, jobject self, jlong value)
{
    return result(opened ? ERROR_NONE : ERROR_DEVICE_NOT_FOUND);
}

JNIEXPORT jlong FN(autoTuning)(JNIEnv *env, jobject self)
{
    if (!opened)
        return result(ERROR_DEVICE_NOT_FOUND);
    brightness = 50;
    contrast = 50;
    gain = 1;
    return result(ERROR_NONE);
}

JNIEXPORT jlong FN(resetMatchingEngine)(JNIEnv *env, jobject self)
{
    return result(ERROR_NONE);
}

JNIEXPORT jlong FN(resetExtractionModule)(JNIEnv *env, jobject self, jlong width, jlong height, jlong dpi)
{
    return result(ERROR_NONE);
}

/* Copies a Java array of at least size bytes; 0 when it is shorter. */
static int copy(JNIEnv *env, jbyteArray array, unsigned char *out, int size)
{
    if (!array || (*env)->GetArrayLength(env, array) < size)
        return 0;
    (*env)->GetByteArrayRegion(env, array, 0, size, (jbyte *)out);
    return 1;
}

JNIEXPORT jlong FN(getMinutiae)(JNIEnv *env, jobject self, jbyteArray fpImage, jbyteArray template)
{
    static unsigned char image[WIDTH * HEIGHT];
    unsigned char tpl[FPT_SIZE];
    if (!copy(env, fpImage, image, WIDTH * HEIGHT) || !template || (*env)->GetArrayLength(env, template) < FPT_SIZE)
        return result(ERROR_INVALID_PARAM);
    if (fpt_extract(image, WIDTH, HEIGHT, tpl))
        return result(ERROR_EXTRACT_FAIL);
    (*env)->SetByteArrayRegion(env, template, 0, FPT_SIZE, (jbyte *)tpl);
    return result(ERROR_NONE);
}

/* Similarity needed at security level 1 (lowest) to 9 (highest) */
static double threshold(jlong level)
{
    return 0.45 + 0.05 * (level < 1 ? 1 : level > 9 ? 9 : level);
}

static jlong match(JNIEnv *env, jbyteArray a, jbyteArray b, jlong level)
{
    unsigned char t1[FPT_SIZE], t2[FPT_SIZE];
    if (!copy(env, a, t1, FPT_SIZE) || !copy(env, b, t2, FPT_SIZE))
        return result(ERROR_INVALID_PARAM);
    return result(fpt_match(t1, t2) >= threshold(level) ? ERROR_NONE : ERROR_VERIFY_FAIL);
}

JNIEXPORT jlong FN(matchForRegister)(JNIEnv *env, jobject self, jbyteArray t1, jbyteArray t2, jlong level)
{
    return match(env, t1, t2, level);
}

JNIEXPORT jlong FN(matchForVerification)(JNIEnv *env, jobject self, jbyteArray t1, jbyteArray t2, jlong level)
{
    return match(env, t1, t2, level);
}

JNIEXPORT jlong FN(matchForVerificationEx)(JNIEnv *env, jobject self, jbyteArray t1, jbyteArray t2, jbyteArray t3, jlong level)
{
    jlong error = match(env, t1, t2, level);
    return error ? error : match(env, t1, t3, level);
}

JNIEXPORT jlong FN(getImageQuality)(JNIEnv *env, jobject self, jlong width, jlong height, jbyteArray fpImage, jintArray quality)
{
    if (width <= 0 || height <= 0 || !quality || (*env)->GetArrayLength(env, quality) < 1)
        return result(ERROR_INVALID_PARAM);
    unsigned char *image = malloc(width * height);
    if (!copy(env, fpImage, image, width * height)) {
        free(image);
        return result(ERROR_INVALID_PARAM);
    }
    jint score = fpt_quality(image, width, height);
    free(image);
    (*env)->SetIntArrayRegion(env, quality, 0, 1, &score);
    return result(ERROR_NONE);
}
