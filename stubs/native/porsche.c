/* Stand-in for libporsche (native cipher of com.zalneto.porscheutil.EncryptionUtil): a symmetric
 * RC4 stream cipher over the key that getKey returns. encrypt and decrypt invert each other,
 * md5Decrypt decrypts with that key, getVersion is a fixed version number. */
#include <jni.h>
#include <string.h>

static const unsigned char KEY[16] = {
    0x3a, 0x91, 0x5c, 0x07, 0xe2, 0x48, 0xb6, 0x1f, 0x74, 0xcd, 0x20, 0x9e, 0x53, 0x8b, 0xf1, 0x66};
#define VERSION 1

static void rc4(const unsigned char *key, int keylen, unsigned char *buf, int len) {
    unsigned char s[256];
    int i, j = 0;
    for (i = 0; i < 256; i++) s[i] = (unsigned char) i;
    for (i = 0; i < 256; i++) {
        unsigned char t;
        j = (j + s[i] + key[i % keylen]) & 0xff;
        t = s[i]; s[i] = s[j]; s[j] = t;
    }
    i = j = 0;
    for (int k = 0; k < len; k++) {
        unsigned char t;
        i = (i + 1) & 0xff;
        j = (j + s[i]) & 0xff;
        t = s[i]; s[i] = s[j]; s[j] = t;
        buf[k] ^= s[(s[i] + s[j]) & 0xff];
    }
}

static jbyteArray crypt(JNIEnv *env, jbyteArray src, const unsigned char *key, int keylen, jint size) {
    if (src == NULL || keylen <= 0) return NULL;
    jsize len = (*env)->GetArrayLength(env, src);
    if (size < 0 || size > len) size = len;
    jbyteArray out = (*env)->NewByteArray(env, size);
    jbyte *buf = (*env)->GetByteArrayElements(env, out, NULL);
    (*env)->GetByteArrayRegion(env, src, 0, size, buf);
    rc4(key, keylen, (unsigned char *) buf, size);
    (*env)->ReleaseByteArrayElements(env, out, buf, 0);
    return out;
}

static jbyteArray crypt_with(JNIEnv *env, jbyteArray src, jbyteArray keyArr, jint size) {
    if (keyArr == NULL) return NULL;
    jsize keylen = (*env)->GetArrayLength(env, keyArr);
    unsigned char key[256];
    if (keylen > 256) keylen = 256;
    (*env)->GetByteArrayRegion(env, keyArr, 0, keylen, (jbyte *) key);
    return crypt(env, src, key, keylen, size);
}

JNIEXPORT jbyteArray JNICALL Java_com_zalneto_porscheutil_EncryptionUtil_encrypt(
        JNIEnv *env, jclass cls, jbyteArray src, jbyteArray keyArr, jint size) {
    return crypt_with(env, src, keyArr, size);
}

JNIEXPORT jbyteArray JNICALL Java_com_zalneto_porscheutil_EncryptionUtil_decrypt(
        JNIEnv *env, jclass cls, jbyteArray src, jbyteArray keyArr, jint size) {
    return crypt_with(env, src, keyArr, size);
}

JNIEXPORT jbyteArray JNICALL Java_com_zalneto_porscheutil_EncryptionUtil_md5Decrypt(
        JNIEnv *env, jclass cls, jbyteArray bytes) {
    return crypt(env, bytes, KEY, sizeof KEY, -1);
}

JNIEXPORT jint JNICALL Java_com_zalneto_porscheutil_EncryptionUtil_getVersion(JNIEnv *env, jclass cls) {
    return VERSION;
}

JNIEXPORT jbyteArray JNICALL Java_com_zalneto_porscheutil_EncryptionUtil_getKey(JNIEnv *env, jclass cls) {
    jbyteArray out = (*env)->NewByteArray(env, sizeof KEY);
    (*env)->SetByteArrayRegion(env, out, 0, sizeof KEY, (const jbyte *) KEY);
    return out;
}
