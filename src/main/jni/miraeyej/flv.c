/* FLV header coding for sdk.miraeye.flv (FLV spec v10, big-endian fields). */
#include <jni.h>

static jbyteArray bytes(JNIEnv *env, const unsigned char *b, int n) {
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) b);
    return a;
}

/* 'F','L','V', version, flags, header size 9, then PreviousTagSize0 = 0. */
JNIEXPORT jbyteArray JNICALL Java_sdk_miraeye_flv_JNIHeader_encode(JNIEnv *env, jobject o, jint version, jboolean audio, jboolean video) {
    unsigned char b[13] = {'F', 'L', 'V', version, (audio ? 4 : 0) | (video ? 1 : 0), 0, 0, 0, 9, 0, 0, 0, 0};
    return bytes(env, b, 13);
}

JNIEXPORT jbyteArray JNICALL Java_sdk_miraeye_flv_JNITagHeader_encode(JNIEnv *env, jobject o, jboolean filtered, jint type, jlong ts, jint size) {
    unsigned char b[11] = {(filtered ? 0x20 : 0) | type, size >> 16, size >> 8, size, ts >> 16, ts >> 8, ts, ts >> 24, 0, 0, 0};
    return bytes(env, b, 11);
}

JNIEXPORT jbyteArray JNICALL Java_sdk_miraeye_flv_JNITagHeader_encodeTagSize(JNIEnv *env, jobject o, jboolean filtered, jint type, jlong ts, jint size) {
    unsigned int n = 11 + size;
    unsigned char b[4] = {n >> 24, n >> 16, n >> 8, n};
    return bytes(env, b, 4);
}

JNIEXPORT jbyteArray JNICALL Java_sdk_miraeye_flv_JNIAudioDataHeader_encode(JNIEnv *env, jobject o, jint format, jint rate, jint size, jint type, jint aacType) {
    unsigned char b[2] = {(format << 4) | (rate << 2) | (size << 1) | type, aacType};
    return bytes(env, b, 2);
}

JNIEXPORT jbyteArray JNICALL Java_sdk_miraeye_flv_JNIVideoDataHeader_encode(JNIEnv *env, jobject o, jint frameType, jint codec, jint avcType, jlong cts) {
    unsigned char b[5] = {(frameType << 4) | codec, avcType, cts >> 16, cts >> 8, cts};
    return bytes(env, b, 5);
}
