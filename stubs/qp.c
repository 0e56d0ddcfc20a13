/*
 * Stand-in for the native library "qp" that TheKSelection loads. The maker's binary is not in
 * these sources; this plain JNI library only lets the app start: its l() does nothing and
 * returns false.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL
Java_future_quantumpaper_nphy12gx201_papergenerator_TheKSelection_l(JNIEnv *env, jobject thiz)
{
    return JNI_FALSE;
}
