/*
 * Stand-in for the game's native library; the game itself is not rebuilt. Each JNI method that the
 * Java side calls writes the call and its arguments as one line to the Android log, tag StubGame.
 */
#include <jni.h>
#include <stdio.h>

static void log_line(JNIEnv *env, const char *line) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "StubGame"),
            (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_io_github_brabero_robotron64_TouchOverlay_nativeSetState(JNIEnv *env,
        jclass cls, jint buttonBits, jfloat moveX, jfloat moveY, jfloat aimX, jfloat aimY) {
    char line[128];
    snprintf(line, sizeof line, "setState buttons=%d move=%.2f,%.2f aim=%.2f,%.2f",
            buttonBits, moveX, moveY, aimX, aimY);
    log_line(env, line);
}

JNIEXPORT void JNICALL Java_io_github_brabero_robotron64_TouchOverlay_nativeSetEnabled(JNIEnv *env,
        jclass cls, jboolean enabled) {
    log_line(env, enabled ? "setEnabled true" : "setEnabled false");
}

JNIEXPORT void JNICALL Java_io_github_brabero_robotron64_MainActivity_nativePickDone(JNIEnv *env,
        jclass cls, jstring pickedDir, jobjectArray paths) {
    if (pickedDir == NULL) {
        log_line(env, "pickDone nothing");
        return;
    }

    char line[4096];
    const char *dir = (*env)->GetStringUTFChars(env, pickedDir, NULL);
    int used = snprintf(line, sizeof line, "pickDone %s:", dir);
    (*env)->ReleaseStringUTFChars(env, pickedDir, dir);

    jsize count = (*env)->GetArrayLength(env, paths);
    for (jsize i = 0; i < count && used < (int) sizeof line; i++) {
        jstring path = (*env)->GetObjectArrayElement(env, paths, i);
        const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
        used += snprintf(line + used, sizeof line - used, " %s", chars);
        (*env)->ReleaseStringUTFChars(env, path, chars);
    }
    log_line(env, line);
}
