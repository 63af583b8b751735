/*
 * Stand-in for the app's native library "native_utils", which cannot be had. It holds none of the
 * product's secrets: the keys and tokens it returns are built from the arguments (joined with '|'),
 * and the values that take no argument are read from Java system properties, so that the
 * replacement server can share them:
 *   kiosk.article.key (AES-128 key of the RSS articles, 16 bytes, default "kiosk-article-k1"),
 *   kiosk.article.iv  (their 16-byte IV, default "kiosk-article-iv"),
 *   kiosk.mc.secret   (HMAC key of the MC web widget URLs, every algorithm, default "kiosk-mc-secret").
 * Loaded by com.melvarex.utils.GenericFileUtils; it also serves the natives of
 * com.melvarex.utils.WebserviceProxy and com.melvarex.controllers.WebWidgetController.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* Returns parts[0]|parts[1]|...|parts[count-1] as a new Java string; a null part counts as empty. */
static jstring join_parts(JNIEnv *env, jstring *parts, int count) {
    const char *chars[4];
    size_t length = 1;
    for (int i = 0; i < count; i++) {
        chars[i] = parts[i] ? (*env)->GetStringUTFChars(env, parts[i], NULL) : "";
        length += strlen(chars[i]) + 1;
    }
    char *joined = malloc(length);
    joined[0] = '\0';
    for (int i = 0; i < count; i++) {
        if (i > 0) strcat(joined, "|");
        strcat(joined, chars[i]);
        if (parts[i]) (*env)->ReleaseStringUTFChars(env, parts[i], chars[i]);
    }
    jstring result = (*env)->NewStringUTF(env, joined);
    free(joined);
    return result;
}

/* System.getProperty(name, defaultValue) */
static jstring system_property(JNIEnv *env, const char *name, const char *defaultValue) {
    jclass systemClass = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, systemClass, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, systemClass, getProperty,
            (*env)->NewStringUTF(env, name), (*env)->NewStringUTF(env, defaultValue));
}

JNIEXPORT jstring JNICALL Java_com_melvarex_utils_GenericFileUtils_getEncryptionKey(JNIEnv *env, jclass cls,
        jstring part1, jstring part2, jstring part3, jstring part4) {
    jstring parts[] = {part1, part2, part3, part4};
    return join_parts(env, parts, 4);
}

JNIEXPORT jstring JNICALL Java_com_melvarex_utils_GenericFileUtils_getArticleDecryptionKey(JNIEnv *env, jclass cls) {
    return system_property(env, "kiosk.article.key", "kiosk-article-k1");
}

JNIEXPORT jstring JNICALL Java_com_melvarex_utils_GenericFileUtils_getArticleDecryptionVector(JNIEnv *env, jclass cls) {
    return system_property(env, "kiosk.article.iv", "kiosk-article-iv");
}

JNIEXPORT jstring JNICALL Java_com_melvarex_utils_WebserviceProxy_getWebServiceToken(JNIEnv *env, jclass cls,
        jstring urlName, jstring currentTs, jstring appId, jstring random) {
    jstring parts[] = {urlName, currentTs, appId, random};
    return join_parts(env, parts, 4);
}

JNIEXPORT jstring JNICALL Java_com_melvarex_controllers_WebWidgetController_getBaseToken(JNIEnv *env, jclass cls,
        jstring appId, jstring requestTimestamp, jstring randomString, jstring subscriptionType) {
    jstring parts[] = {appId, requestTimestamp, randomString, subscriptionType};
    return join_parts(env, parts, 4);
}

JNIEXPORT jstring JNICALL Java_com_melvarex_controllers_WebWidgetController_getMCURLSecret(JNIEnv *env, jclass cls,
        jint algoType) {
    return system_property(env, "kiosk.mc.secret", "kiosk-mc-secret");
}
