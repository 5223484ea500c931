/*
 * Stand-in for the game engine's native library libwa2_android.so: the caption validator checks the
 * file for real; the callbacks print what the engine would receive, one line each, on System.out.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void say(JNIEnv *env, const char *line) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID field = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, field);
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println",
                                            "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

static jstring fail(JNIEnv *env, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
    return NULL;
}

/* Length of the UTF-8 sequence at text[0], or 0 when it is malformed. */
static int sequence(const unsigned char *text, jsize left) {
    unsigned char lead = text[0];
    int length = lead < 0x80 ? 1 : lead >= 0xc2 && lead <= 0xdf ? 2 : lead >= 0xe0 && lead <= 0xef ? 3
            : lead >= 0xf0 && lead <= 0xf4 ? 4 : 0;
    if (length == 0 || length > left) return 0;
    for (int i = 1; i < length; i++) if ((text[i] & 0xc0) != 0x80) return 0;
    if (lead == 0xe0 && text[1] < 0xa0) return 0; /* overlong */
    if (lead == 0xed && text[1] > 0x9f) return 0; /* surrogate */
    if (lead == 0xf0 && text[1] < 0x90) return 0; /* overlong */
    if (lead == 0xf4 && text[1] > 0x8f) return 0; /* above U+10FFFF */
    return length;
}

JNIEXPORT jstring JNICALL Java_org_wa2_port_ExternalSubtitles_nativeValidate(JNIEnv *env, jclass type,
                                                                            jbyteArray data) {
    jsize size = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    if (size == 0) return fail(env, "Caption file is empty");
    unsigned char *text = malloc(size);
    (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *) text);
    long lines = 0;
    const char *error = NULL;
    for (jsize at = 0; at < size && error == NULL;) {
        int length = sequence(text + at, size - at);
        if (length == 0) error = "Caption file is not UTF-8 text";
        else if (text[at] == 0) error = "Caption file contains a NUL byte";
        else if (text[at] == '\n') lines++;
        at += length;
    }
    if (text[size - 1] != '\n') lines++;
    free(text);
    if (error != NULL) return fail(env, error);
    char summary[64];
    snprintf(summary, sizeof summary, "%ld lines, %ld bytes", lines, (long) size);
    return (*env)->NewStringUTF(env, summary);
}

JNIEXPORT void JNICALL Java_org_wa2_port_FileChooser_nativeSelection(JNIEnv *env, jclass type,
                                                                   jint request, jstring path) {
    const char *value = path == NULL ? NULL : (*env)->GetStringUTFChars(env, path, NULL);
    char *line = malloc(64 + (value == NULL ? 4 : strlen(value)));
    sprintf(line, "nativeSelection %d %s", request, value == NULL ? "null" : value);
    if (value != NULL) (*env)->ReleaseStringUTFChars(env, path, value);
    say(env, line);
    free(line);
}

JNIEXPORT void JNICALL Java_org_wa2_port_NativeWidgets_nativeEvent(JNIEnv *env, jclass type, jint kind,
        jint window, jint message, jint wParam, jint lParam, jint control, jint value, jstring text) {
    const char *chars = text == NULL ? NULL : (*env)->GetStringUTFChars(env, text, NULL);
    char *line = malloc(160 + (chars == NULL ? 4 : strlen(chars)));
    sprintf(line, "nativeEvent type=%d window=%d message=0x%x wParam=0x%x lParam=%d control=%d value=%d text=%s",
            kind, window, message, wParam, lParam, control, value, chars == NULL ? "null" : chars);
    if (chars != NULL) (*env)->ReleaseStringUTFChars(env, text, chars);
    say(env, line);
    free(line);
}
