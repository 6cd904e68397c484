// Stand-in for the app's native library libbzip2-lib: NativeUtils.patchPackage applies a bsdiff
// patch (format BSDIFF40, as Debian's bsdiff writes it) with libbz2.
// LIBS: -lbz2
#include <jni.h>
#include <bzlib.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* A BSDIFF40 patch: a 32-byte header ("BSDIFF40", control block length, diff block length, new
 * file size), then three bzip2 streams: control triples, diff bytes and extra bytes. */
#define HEADER_SIZE 32

typedef struct {
    bz_stream bz;
    int open;
    int ended;
} block_t;

/* Reads an offset stored as 8 bytes little-endian magnitude with the sign in the top bit. */
static int64_t offtin(const unsigned char *buf) {
    int64_t y = buf[7] & 0x7F;
    for (int i = 6; i >= 0; i--) {
        y = y * 256 + buf[i];
    }
    return (buf[7] & 0x80) ? -y : y;
}

static int read_file(const char *path, unsigned char **data, long *size) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return -1;
    }
    if (fseek(f, 0, SEEK_END) != 0 || (*size = ftell(f)) < 0 || fseek(f, 0, SEEK_SET) != 0) {
        fclose(f);
        return -1;
    }
    *data = malloc(*size + 1);
    if (*data == NULL || fread(*data, 1, *size, f) != (size_t) *size) {
        free(*data);
        *data = NULL;
        fclose(f);
        return -1;
    }
    fclose(f);
    return 0;
}

static int block_open(block_t *b, unsigned char *start, int64_t len) {
    memset(b, 0, sizeof(*b));
    if (BZ2_bzDecompressInit(&b->bz, 0, 0) != BZ_OK) {
        return -1;
    }
    b->open = 1;
    b->bz.next_in = (char *) start;
    b->bz.avail_in = (unsigned int) len;
    return 0;
}

/* Decompresses exactly len bytes of the block into out; -1 if the block ends early or is bad. */
static int block_read(block_t *b, unsigned char *out, int64_t len) {
    while (len > 0) {
        if (b->ended) {
            return -1;
        }
        unsigned int chunk = len > 0x40000000 ? 0x40000000 : (unsigned int) len;
        b->bz.next_out = (char *) out;
        b->bz.avail_out = chunk;
        int ret = BZ2_bzDecompress(&b->bz);
        if (ret == BZ_STREAM_END) {
            b->ended = 1;
        } else if (ret != BZ_OK) {
            return -1;
        }
        unsigned int got = chunk - b->bz.avail_out;
        if (got == 0 && !b->ended && b->bz.avail_in == 0) {
            return -1;
        }
        out += got;
        len -= got;
    }
    return 0;
}

/* Checks that the block holds nothing more, which also makes bzip2 check the last CRCs. */
static int block_finish(block_t *b) {
    unsigned char extra_byte;
    if (!b->ended) {
        b->bz.next_out = (char *) &extra_byte;
        b->bz.avail_out = 1;
        if (BZ2_bzDecompress(&b->bz) != BZ_STREAM_END || b->bz.avail_out != 1) {
            return -1;
        }
        b->ended = 1;
    }
    return 0;
}

static void block_close(block_t *b) {
    if (b->open) {
        BZ2_bzDecompressEnd(&b->bz);
        b->open = 0;
    }
}

/* Builds the new file from old and patch; returns NULL or a message saying what failed. */
static const char *bspatch(const char *old_path, const char *patch_path, const char *new_path) {
    unsigned char *old = NULL, *patch = NULL, *out = NULL;
    long old_size, patch_size;
    block_t ctrl, diff, extra;
    const char *error = NULL;
    memset(&ctrl, 0, sizeof(ctrl));
    memset(&diff, 0, sizeof(diff));
    memset(&extra, 0, sizeof(extra));

    if (read_file(old_path, &old, &old_size) != 0) {
        return "cannot read the origin file";
    }
    if (read_file(patch_path, &patch, &patch_size) != 0) {
        free(old);
        return "cannot read the patch file";
    }
    int64_t ctrl_len = 0, diff_len = 0, new_size = 0;
    if (patch_size < HEADER_SIZE || memcmp(patch, "BSDIFF40", 8) != 0) {
        error = "not a BSDIFF40 patch";
        goto done;
    }
    ctrl_len = offtin(patch + 8);
    diff_len = offtin(patch + 16);
    new_size = offtin(patch + 24);
    if (ctrl_len < 0 || diff_len < 0 || new_size < 0
            || ctrl_len > patch_size - HEADER_SIZE || diff_len > patch_size - HEADER_SIZE - ctrl_len) {
        error = "corrupt patch header";
        goto done;
    }
    out = malloc(new_size + 1);
    if (out == NULL) {
        error = "out of memory";
        goto done;
    }
    unsigned char *p = patch + HEADER_SIZE;
    if (block_open(&ctrl, p, ctrl_len) != 0 || block_open(&diff, p + ctrl_len, diff_len) != 0
            || block_open(&extra, p + ctrl_len + diff_len, patch_size - HEADER_SIZE - ctrl_len - diff_len) != 0) {
        error = "cannot start bzip2";
        goto done;
    }

    int64_t old_pos = 0, new_pos = 0;
    while (new_pos < new_size) {
        unsigned char buf[24];
        if (block_read(&ctrl, buf, 24) != 0) {
            error = "corrupt control block";
            goto done;
        }
        int64_t add_len = offtin(buf), copy_len = offtin(buf + 8), seek = offtin(buf + 16);
        /* Diff: bytes added to the old file's bytes at the same place. */
        if (add_len < 0 || add_len > new_size - new_pos) {
            error = "corrupt patch";
            goto done;
        }
        if (block_read(&diff, out + new_pos, add_len) != 0) {
            error = "corrupt diff block";
            goto done;
        }
        for (int64_t i = 0; i < add_len; i++) {
            if (old_pos + i >= 0 && old_pos + i < old_size) {
                out[new_pos + i] += old[old_pos + i];
            }
        }
        new_pos += add_len;
        old_pos += add_len;
        /* Extra: bytes copied as they are. */
        if (copy_len < 0 || copy_len > new_size - new_pos) {
            error = "corrupt patch";
            goto done;
        }
        if (block_read(&extra, out + new_pos, copy_len) != 0) {
            error = "corrupt extra block";
            goto done;
        }
        new_pos += copy_len;
        old_pos += seek;
    }
    if (block_finish(&ctrl) != 0 || block_finish(&diff) != 0 || block_finish(&extra) != 0) {
        error = "corrupt patch";
        goto done;
    }

    FILE *f = fopen(new_path, "wb");
    if (f == NULL) {
        error = "cannot write the target file";
        goto done;
    }
    if (fwrite(out, 1, new_size, f) != (size_t) new_size) {
        error = "cannot write the target file";
    }
    if (fclose(f) != 0) {
        error = "cannot write the target file";
    }
    if (error != NULL) {
        remove(new_path);
    }

done:
    block_close(&ctrl);
    block_close(&diff);
    block_close(&extra);
    free(out);
    free(patch);
    free(old);
    return error;
}

/*
 * Writes target = origin patched with patch. Returns null on success, else a message saying what
 * failed (the target is then not written, or removed if writing it failed). Null paths throw
 * NullPointerException.
 */
JNIEXPORT jstring JNICALL
Java_com_obdetro_reswizard_core_NativeUtils_patchPackage(JNIEnv *env, jclass clazz,
                                                         jstring origin, jstring patch, jstring target) {
    if (origin == NULL || patch == NULL || target == NULL) {
        jclass npe = (*env)->FindClass(env, "java/lang/NullPointerException");
        (*env)->ThrowNew(env, npe, "patchPackage: null path");
        return NULL;
    }
    const char *old_path = (*env)->GetStringUTFChars(env, origin, NULL);
    const char *patch_path = (*env)->GetStringUTFChars(env, patch, NULL);
    const char *new_path = (*env)->GetStringUTFChars(env, target, NULL);
    const char *error = bspatch(old_path, patch_path, new_path);
    (*env)->ReleaseStringUTFChars(env, origin, old_path);
    (*env)->ReleaseStringUTFChars(env, patch, patch_path);
    (*env)->ReleaseStringUTFChars(env, target, new_path);
    return error == NULL ? NULL : (*env)->NewStringUTF(env, error);
}
