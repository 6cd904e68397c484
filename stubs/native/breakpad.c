/* Stand-in for libbreakpad (native crash capture of com.evsafen.sdk.errors.CrashHandler): capturing
 * native crashes is a device feature, so initBreakPad installs nothing; getKeyStore returns an
 * empty, loaded KeyStore of the platform's default type (no client certificate here). */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_evsafen_sdk_errors_CrashHandler_initBreakPad(JNIEnv *env, jobject self, jstring path) {
}

JNIEXPORT jobject JNICALL Java_com_evsafen_sdk_errors_CrashHandler_getKeyStore(JNIEnv *env, jclass cls) {
    jclass ks = (*env)->FindClass(env, "java/security/KeyStore");
    jmethodID getDefaultType = (*env)->GetStaticMethodID(env, ks, "getDefaultType", "()Ljava/lang/String;");
    jmethodID getInstance = (*env)->GetStaticMethodID(env, ks, "getInstance", "(Ljava/lang/String;)Ljava/security/KeyStore;");
    jmethodID load = (*env)->GetMethodID(env, ks, "load", "(Ljava/io/InputStream;[C)V");
    jobject type = (*env)->CallStaticObjectMethod(env, ks, getDefaultType);
    jobject store = (*env)->CallStaticObjectMethod(env, ks, getInstance, type);
    if ((*env)->ExceptionCheck(env)) return NULL;
    (*env)->CallVoidMethod(env, store, load, NULL, NULL);
    if ((*env)->ExceptionCheck(env)) return NULL;
    return store;
}
