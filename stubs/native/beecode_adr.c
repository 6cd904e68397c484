// Stand-in for the barcode detector library libbeecode_adr behind com.syletix.CodeDetector. It keeps
// each detector's frame size, pixel type, region of interest and save path, turns a frame into a
// grey image, and hands the decoding to ZXing through com.syletix.beecode.BeecodeDecoder.
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define PIXEL_TYPE_NV21 825382478
#define PIXEL_TYPE_RGBA8 1094862674
#define MAX_DETECTORS 64

typedef struct {
    int used;
    int width, height, pixel_type;
    int roi_x, roi_y, roi_width, roi_height;
    char *save_path;
} detector_t;

/* Detector n is slots[n - 1]; its number is kept in CodeDetector.mNativeCodeDetectorID. */
static detector_t slots[MAX_DETECTORS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void throw_new(JNIEnv *env, const char *class_name, const char *message) {
    jclass clazz = (*env)->FindClass(env, class_name);
    if (clazz != NULL) {
        (*env)->ThrowNew(env, clazz, message);
    }
}

static jfieldID id_field(JNIEnv *env, jobject thiz) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mNativeCodeDetectorID", "I");
}

/* The detector of this object, made if create is set; NULL if there is none. Call under lock. */
static detector_t *detector_of(JNIEnv *env, jobject thiz, int create) {
    jfieldID field = id_field(env, thiz);
    jint id = (*env)->GetIntField(env, thiz, field);
    if (id > 0 && id <= MAX_DETECTORS && slots[id - 1].used) {
        return &slots[id - 1];
    }
    if (!create) {
        return NULL;
    }
    for (int i = 0; i < MAX_DETECTORS; i++) {
        if (!slots[i].used) {
            memset(&slots[i], 0, sizeof(slots[i]));
            slots[i].used = 1;
            (*env)->SetIntField(env, thiz, field, i + 1);
            return &slots[i];
        }
    }
    throw_new(env, "java/lang/IllegalStateException", "too many detectors");
    return NULL;
}

static void set_size(JNIEnv *env, jobject thiz, jint width, jint height, jint pixel_type) {
    if (width <= 0 || height <= 0 || (pixel_type != PIXEL_TYPE_NV21 && pixel_type != PIXEL_TYPE_RGBA8)) {
        throw_new(env, "java/lang/IllegalArgumentException", "bad frame size or pixel type");
        return;
    }
    pthread_mutex_lock(&lock);
    detector_t *d = detector_of(env, thiz, 1);
    if (d != NULL) {
        d->width = width;
        d->height = height;
        d->pixel_type = pixel_type;
        d->roi_width = d->roi_height = 0;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_syletix_CodeDetector_init(JNIEnv *env, jobject thiz, jint width, jint height) {
    set_size(env, thiz, width, height, PIXEL_TYPE_NV21);
}

JNIEXPORT void JNICALL
Java_com_syletix_CodeDetector_initByPixelType(JNIEnv *env, jobject thiz, jint width, jint height,
                                              jint pixel_type) {
    set_size(env, thiz, width, height, pixel_type);
}

/* Limits detection to a rectangle of the frame; a rectangle of no size means the whole frame. */
JNIEXPORT void JNICALL
Java_com_syletix_CodeDetector_setROI(JNIEnv *env, jobject thiz, jint x, jint y, jint width, jint height) {
    pthread_mutex_lock(&lock);
    detector_t *d = detector_of(env, thiz, 1);
    if (d != NULL) {
        d->roi_x = x;
        d->roi_y = y;
        d->roi_width = width;
        d->roi_height = height;
    }
    pthread_mutex_unlock(&lock);
}

/* Each frame given to distinguish is then written to <savePath>/scanImage; null stops that. */
JNIEXPORT void JNICALL
Java_com_syletix_CodeDetector_setSavePath(JNIEnv *env, jobject thiz, jstring save_path) {
    pthread_mutex_lock(&lock);
    detector_t *d = detector_of(env, thiz, 1);
    if (d != NULL) {
        free(d->save_path);
        d->save_path = NULL;
        if (save_path != NULL) {
            const char *path = (*env)->GetStringUTFChars(env, save_path, NULL);
            d->save_path = strdup(path);
            (*env)->ReleaseStringUTFChars(env, save_path, path);
        }
    }
    pthread_mutex_unlock(&lock);
}

/* The detector needs no model files here: any existing directory is accepted. */
JNIEXPORT jboolean JNICALL
Java_com_syletix_CodeDetector_initConfig(JNIEnv *env, jobject thiz, jstring config_dir) {
    if (config_dir == NULL) {
        return JNI_FALSE;
    }
    const char *dir = (*env)->GetStringUTFChars(env, config_dir, NULL);
    struct stat st;
    int ok = stat(dir, &st) == 0 && S_ISDIR(st.st_mode);
    (*env)->ReleaseStringUTFChars(env, config_dir, dir);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_syletix_CodeDetector_release(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    detector_t *d = detector_of(env, thiz, 0);
    if (d != NULL) {
        free(d->save_path);
        memset(d, 0, sizeof(*d));
        (*env)->SetIntField(env, thiz, id_field(env, thiz), 0);
    }
    pthread_mutex_unlock(&lock);
}

static void save_frame(const char *dir, const jbyte *data, jint length) {
    char path[4096];
    mkdir(dir, 0777);
    snprintf(path, sizeof(path), "%s/scanImage", dir);
    FILE *f = fopen(path, "wb");
    if (f != NULL) {
        fwrite(data, 1, length, f);
        fclose(f);
    }
}

/*
 * Finds the codes in a frame of the size and pixel type given to init/initByPixelType. Returns one
 * row per code: {type, text, "x,y", ...} with the points in frame coordinates; with convert set, a
 * frame with no code is searched again with black and white swapped.
 */
JNIEXPORT jobjectArray JNICALL
Java_com_syletix_CodeDetector_distinguish(JNIEnv *env, jobject thiz, jbyteArray image, jint length,
                                          jboolean convert) {
    pthread_mutex_lock(&lock);
    detector_t *found = detector_of(env, thiz, 0);
    detector_t d;
    if (found != NULL) {
        d = *found;
        d.save_path = found->save_path ? strdup(found->save_path) : NULL;
    }
    pthread_mutex_unlock(&lock);
    if (found == NULL || d.width <= 0) {
        throw_new(env, "java/lang/IllegalStateException", "detector not initialised");
        return NULL;
    }
    jobjectArray rows = NULL;
    jbyte *lum = NULL;
    long pixels = (long) d.width * d.height;
    long needed = d.pixel_type == PIXEL_TYPE_NV21 ? pixels * 3 / 2 : pixels * 4;
    if (image == NULL || length < needed || length > (*env)->GetArrayLength(env, image)) {
        throw_new(env, "java/lang/IllegalArgumentException", "frame smaller than its size");
        goto done;
    }

    int x0 = 0, y0 = 0, w = d.width, h = d.height;
    if (d.roi_width > 0 && d.roi_height > 0) {
        x0 = d.roi_x < 0 ? 0 : d.roi_x;
        y0 = d.roi_y < 0 ? 0 : d.roi_y;
        w = d.roi_x + d.roi_width > d.width ? d.width - x0 : d.roi_x + d.roi_width - x0;
        h = d.roi_y + d.roi_height > d.height ? d.height - y0 : d.roi_y + d.roi_height - y0;
        if (w <= 0 || h <= 0) {
            rows = (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "[Ljava/lang/String;"), NULL);
            goto done;
        }
    }

    jbyte *frame = (*env)->GetByteArrayElements(env, image, NULL);
    if (d.save_path != NULL) {
        save_frame(d.save_path, frame, length);
    }
    lum = malloc((size_t) w * h);
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            long at = (long) (y0 + y) * d.width + x0 + x;
            if (d.pixel_type == PIXEL_TYPE_NV21) {
                /* NV21 starts with the full-size luma plane. */
                lum[(long) y * w + x] = frame[at];
            } else {
                const unsigned char *px = (const unsigned char *) frame + at * 4;
                lum[(long) y * w + x] = (jbyte) ((px[0] + 2 * px[1] + px[2]) / 4);
            }
        }
    }
    (*env)->ReleaseByteArrayElements(env, image, frame, JNI_ABORT);

    jbyteArray grey = (*env)->NewByteArray(env, w * h);
    (*env)->SetByteArrayRegion(env, grey, 0, w * h, lum);
    jclass decoder = (*env)->FindClass(env, "com/syletix/beecode/BeecodeDecoder");
    if (decoder != NULL) {
        jmethodID decode = (*env)->GetStaticMethodID(env, decoder, "decode", "([BIIIIZ)[[Ljava/lang/String;");
        if (decode != NULL) {
            rows = (*env)->CallStaticObjectMethod(env, decoder, decode, grey, w, h, x0, y0, convert);
        }
    }

done:
    free(lum);
    free(d.save_path);
    return rows;
}
