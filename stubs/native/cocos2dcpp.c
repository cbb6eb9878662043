/*
 * Stand-in for the game's native library libcocos2dcpp.so (the Cocos2d-x game itself, not
 * rebuilt here): it exports the JNI functions that the Java side calls and prints, on the
 * Java side's System.out, each call's name and arguments, so a run shows what reached the game.
 */
#include <jni.h>
#include <stdio.h>

static void print(JNIEnv *env, const char *text)
{
	jclass systemClass = (*env)->FindClass(env, "java/lang/System");
	jfieldID outField = (*env)->GetStaticFieldID(env, systemClass, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, systemClass, outField);
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_com_zalrilin_qile_JniHelper_returnLogin(JNIEnv *env, jclass clazz)
{
	print(env, "cocos2dcpp returnLogin()");
}

JNIEXPORT void JNICALL Java_com_zalrilin_qile_JniHelper_saveLoginInfo(JNIEnv *env, jclass clazz, jstring user, jstring pwd, jstring isYon, jboolean isNewPlay)
{
	char text[1024];
	const char *userText = (*env)->GetStringUTFChars(env, user, NULL);
	const char *pwdText = (*env)->GetStringUTFChars(env, pwd, NULL);
	const char *isYonText = (*env)->GetStringUTFChars(env, isYon, NULL);
	snprintf(text, sizeof(text), "cocos2dcpp saveLoginInfo(%s, %s, %s, %s)", userText, pwdText, isYonText, isNewPlay ? "true" : "false");
	(*env)->ReleaseStringUTFChars(env, user, userText);
	(*env)->ReleaseStringUTFChars(env, pwd, pwdText);
	(*env)->ReleaseStringUTFChars(env, isYon, isYonText);
	print(env, text);
}

JNIEXPORT void JNICALL Java_com_zalrilin_qile_JniHelper_playVideoCallback(JNIEnv *env, jclass clazz)
{
	print(env, "cocos2dcpp playVideoCallback()");
}
