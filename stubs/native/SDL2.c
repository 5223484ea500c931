/* Stand-in for SDL2's native library: only lets System.loadLibrary("SDL2") succeed. */
#include <jni.h>

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
