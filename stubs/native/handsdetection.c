/*
 * Stand-in for the native library "handsdetection" (YoloDual's JNI side).
 *
 * The real library runs the hand models on a Rockchip NPU, which can't be had here. This one reads
 * no weights: every answer is computed from its input by plain rules.
 *  - detection: connected regions of skin-coloured pixels are hands;
 *  - back/palm: the mean luma of the crop's skin pixels;
 *  - CLIP feature: the image's 8x8x8 RGB colour histogram, scaled to unit length, matched against
 *    the class centres by cosine similarity.
 * One state serves every YoloDual object, as the callers expect.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define DIM 512

static float g_seg_conf = 0.0f;
static int g_mode = 0;
static float *g_centers[2] = {NULL, NULL};
static int g_count[2] = {0, 0};

static jfloatArray floats(JNIEnv *env, const float *v, int n) {
    jfloatArray out = (*env)->NewFloatArray(env, n);
    (*env)->SetFloatArrayRegion(env, out, 0, n, v);
    return out;
}

static jfloatArray status(JNIEnv *env, float code) { return floats(env, &code, 1); }

/* The file's size, or -1 where it can't be read. */
static long file_size(JNIEnv *env, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!f) return -1;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    fclose(f);
    return n;
}

static int is_skin(const unsigned char *px) {
    int r = px[0], g = px[1], b = px[2];
    int mn = g < b ? g : b;
    return r > 95 && g > 40 && b > 20 && r > g && r > b && r - mn > 15;
}

static void drop_centers(void) {
    for (int i = 0; i < 2; i++) { free(g_centers[i]); g_centers[i] = NULL; g_count[i] = 0; }
}

static void feature(const unsigned char *rgb, int n, float *out) {
    memset(out, 0, DIM * sizeof(float));
    for (int i = 0; i < n; i++) {
        const unsigned char *px = rgb + i * 3;
        out[(px[0] >> 5) * 64 + (px[1] >> 5) * 8 + (px[2] >> 5)] += 1.0f;
    }
    double len = 0;
    for (int i = 0; i < DIM; i++) len += (double) out[i] * out[i];
    if (len > 0) for (int i = 0; i < DIM; i++) out[i] = (float) (out[i] / sqrt(len));
}

JNIEXPORT jfloatArray JNICALL Java_com_example_handsdetection_YoloDual_nativeInitSegOnly(
        JNIEnv *env, jobject self, jstring path) {
    return status(env, file_size(env, path) < 0 ? -1 : 0);
}

JNIEXPORT jfloatArray JNICALL Java_com_example_handsdetection_YoloDual_nativeInitClsFace2(
        JNIEnv *env, jobject self, jstring path) {
    return status(env, file_size(env, path) < 0 ? -1 : 0);
}

/* binPaths holds nOuts[0] back centres, then nOuts[1] palm centres, each 512 little-endian floats. */
JNIEXPORT jfloatArray JNICALL Java_com_example_handsdetection_YoloDual_nativeInitClipDynamic(
        JNIEnv *env, jobject self, jstring clipPath, jobjectArray binPaths, jintArray nOuts) {
    if (file_size(env, clipPath) < 0) return status(env, -1);
    int total = (*env)->GetArrayLength(env, binPaths);
    if ((*env)->GetArrayLength(env, nOuts) != 2) return status(env, -2);
    jint n[2];
    (*env)->GetIntArrayRegion(env, nOuts, 0, 2, n);
    if (n[0] < 0 || n[1] < 0 || n[0] + n[1] != total) return status(env, -2);
    float *c[2] = {calloc((size_t) n[0] * DIM + 1, sizeof(float)), calloc((size_t) n[1] * DIM + 1, sizeof(float))};
    for (int i = 0; i < total; i++) {
        jstring path = (*env)->GetObjectArrayElement(env, binPaths, i);
        const char *p = (*env)->GetStringUTFChars(env, path, NULL);
        FILE *f = fopen(p, "rb");
        (*env)->ReleaseStringUTFChars(env, path, p);
        unsigned char buf[DIM * 4 + 1];
        size_t got = f ? fread(buf, 1, sizeof buf, f) : 0;
        if (f) fclose(f);
        if (got != DIM * 4) { free(c[0]); free(c[1]); return status(env, -3); }
        float *dst = i < n[0] ? c[0] + (size_t) i * DIM : c[1] + (size_t) (i - n[0]) * DIM;
        for (int k = 0; k < DIM; k++) {
            unsigned int u = buf[k * 4] | buf[k * 4 + 1] << 8 | buf[k * 4 + 2] << 16 | (unsigned int) buf[k * 4 + 3] << 24;
            memcpy(&dst[k], &u, sizeof u);
        }
    }
    drop_centers();
    for (int i = 0; i < 2; i++) { g_centers[i] = c[i]; g_count[i] = n[i]; }
    return status(env, 0);
}

JNIEXPORT jfloatArray JNICALL Java_com_example_handsdetection_YoloDual_nativeClipExtractFeature(
        JNIEnv *env, jobject self, jbyteArray pixels, jint w, jint h) {
    float f[DIM];
    jbyte *px = (*env)->GetByteArrayElements(env, pixels, NULL);
    feature((unsigned char *) px, w * h, f);
    (*env)->ReleaseByteArrayElements(env, pixels, px, JNI_ABORT);
    return floats(env, f, DIM);
}

/* {best index, best cosine similarity} among the centres of face `which` (0 back, 1 palm). */
JNIEXPORT jfloatArray JNICALL Java_com_example_handsdetection_YoloDual_nativeClipInfer(
        JNIEnv *env, jobject self, jbyteArray pixels, jint w, jint h, jint which) {
    float none[2] = {-1, -1};
    if (which < 0 || which > 1 || g_count[which] == 0) return floats(env, none, 2);
    float f[DIM];
    jbyte *px = (*env)->GetByteArrayElements(env, pixels, NULL);
    feature((unsigned char *) px, w * h, f);
    (*env)->ReleaseByteArrayElements(env, pixels, px, JNI_ABORT);
    float best[2] = {-1, -1};
    for (int c = 0; c < g_count[which]; c++) {
        const float *ctr = g_centers[which] + (size_t) c * DIM;
        double dot = 0, len = 0;
        for (int k = 0; k < DIM; k++) { dot += (double) f[k] * ctr[k]; len += (double) ctr[k] * ctr[k]; }
        float sim = len > 0 ? (float) (dot / sqrt(len)) : 0;
        if (sim > best[1]) { best[0] = (float) c; best[1] = sim; }
    }
    return floats(env, best, 2);
}

/* {count, per hand: 0, confidence, x1, y1, x2, y2 (largest first), regions too small to be hands} */
JNIEXPORT jfloatArray JNICALL Java_com_example_handsdetection_YoloDual_nativeDetectFast(
        JNIEnv *env, jobject self, jbyteArray pixels, jint w, jint h) {
    int n = w * h;
    unsigned char *rgb = (unsigned char *) (*env)->GetByteArrayElements(env, pixels, NULL);
    unsigned char *seen = calloc(n, 1);
    int *stack = malloc(n * sizeof(int));
    int cap = 16, regions = 0, small = 0;
    float *hands = malloc(cap * 6 * sizeof(float));
    int *sizes = malloc(cap * sizeof(int));
    for (int start = 0; start < n; start++) {
        if (seen[start] || !is_skin(rgb + start * 3)) continue;
        int top = 0, count = 0;
        int x1 = w, y1 = h, x2 = -1, y2 = -1;
        seen[start] = 1;
        stack[top++] = start;
        while (top > 0) {
            int p = stack[--top], x = p % w, y = p / w;
            count++;
            if (x < x1) x1 = x;
            if (x > x2) x2 = x;
            if (y < y1) y1 = y;
            if (y > y2) y2 = y;
            int next[4] = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1};
            for (int k = 0; k < 4; k++) {
                int q = next[k];
                if (q >= 0 && !seen[q] && is_skin(rgb + q * 3)) { seen[q] = 1; stack[top++] = q; }
            }
        }
        if (count * 100 < n) { small++; continue; }
        int skin = 0, box = (x2 - x1 + 1) * (y2 - y1 + 1);
        for (int y = y1; y <= y2; y++)
            for (int x = x1; x <= x2; x++) skin += is_skin(rgb + (y * w + x) * 3);
        float conf = (float) skin / box;
        if (conf < g_seg_conf) continue;
        if (regions == cap) {
            cap *= 2;
            hands = realloc(hands, cap * 6 * sizeof(float));
            sizes = realloc(sizes, cap * sizeof(int));
        }
        /* insert, largest region first */
        int at = regions;
        while (at > 0 && sizes[at - 1] < count) {
            sizes[at] = sizes[at - 1];
            memcpy(hands + at * 6, hands + (at - 1) * 6, 6 * sizeof(float));
            at--;
        }
        float hand[6] = {0, conf, (float) x1, (float) y1, (float) (x2 + 1), (float) (y2 + 1)};
        sizes[at] = count;
        memcpy(hands + at * 6, hand, sizeof hand);
        regions++;
    }
    (*env)->ReleaseByteArrayElements(env, pixels, (jbyte *) rgb, JNI_ABORT);
    float *out = malloc((2 + regions * 6) * sizeof(float));
    out[0] = (float) regions;
    memcpy(out + 1, hands, regions * 6 * sizeof(float));
    out[1 + regions * 6] = (float) small;
    jfloatArray result = floats(env, out, 2 + regions * 6);
    free(out); free(hands); free(sizes); free(stack); free(seen);
    return result;
}

/* Back (0) or palm (1) from the mean luma of the skin pixels: {face, confidence}. */
JNIEXPORT jfloatArray JNICALL Java_com_example_handsdetection_YoloDual_nativeClsChain(
        JNIEnv *env, jobject self, jint kind, jbyteArray pixels, jint w, jint h) {
    unsigned char *rgb = (unsigned char *) (*env)->GetByteArrayElements(env, pixels, NULL);
    double sum = 0;
    int skin = 0;
    for (int i = 0; i < w * h; i++) {
        const unsigned char *px = rgb + i * 3;
        if (!is_skin(px)) continue;
        sum += 0.299 * px[0] + 0.587 * px[1] + 0.114 * px[2];
        skin++;
    }
    (*env)->ReleaseByteArrayElements(env, pixels, (jbyte *) rgb, JNI_ABORT);
    float res[2] = {0, 0};
    if (skin > 0) {
        double luma = sum / skin, off = fabs(luma - 150) / 60;
        res[0] = luma >= 150 ? 1 : 0;
        res[1] = (float) (0.5 + (off < 0.5 ? off : 0.5));
    }
    return floats(env, res, 2);
}

JNIEXPORT void JNICALL Java_com_example_handsdetection_YoloDual_nativeSetSegConf(
        JNIEnv *env, jobject self, jfloat v) { g_seg_conf = v; }

JNIEXPORT void JNICALL Java_com_example_handsdetection_YoloDual_nativeSetMode(
        JNIEnv *env, jobject self, jint mode) { g_mode = mode; }

JNIEXPORT void JNICALL Java_com_example_handsdetection_YoloDual_nativeDeinit(JNIEnv *env, jobject self) {
    drop_centers();
    g_seg_conf = 0.0f;
    g_mode = 0;
}
