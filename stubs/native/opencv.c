// Stand-in for OpenCV's native library (libopencv). CodeDetector only loads it; the detection of
// libbeecode_adr (beecode_adr.c) needs nothing from it here, so it is empty.
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
