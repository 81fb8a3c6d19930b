/*
 * bytes-lib: copies a camera image's YUV_420_888 planes, whatever their row and pixel strides,
 * into the encoder's NV12 input layout (the Y rows, then U and V interleaved) in one JNI call.
 */
#include <jni.h>
#include <string.h>

JNIEXPORT void JNICALL
Java_cubi_casa_cubicapture_Processing_copyPlanes(JNIEnv *env, jobject thiz, jobject yPlane, jobject uPlane,
        jobject vPlane, jint yRowStride, jint uvRowStride, jint uvPixelStride, jint width, jint height,
        jbyteArray out) {
    (void) thiz;
    const jbyte *y = (*env)->GetDirectBufferAddress(env, yPlane);
    const jbyte *u = (*env)->GetDirectBufferAddress(env, uPlane);
    const jbyte *v = (*env)->GetDirectBufferAddress(env, vPlane);
    jbyte *dst = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
    for (int row = 0; row < height; row++) memcpy(dst + row * width, y + row * yRowStride, width);
    jbyte *uv = dst + width * height;
    for (int row = 0; row < height / 2; row++) {
        for (int col = 0; col < width / 2; col++) {
            int i = row * uvRowStride + col * uvPixelStride;
            *uv++ = u[i];
            *uv++ = v[i];
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, out, dst, 0);
}
