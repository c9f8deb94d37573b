/*
 * Stand-in for the native library AtUsbHidJni and the USB HID device behind it; no device logic.
 * The device is two files in the folder $ATUSBHID_DIR (the current folder when unset), named
 * <vid>_<pid> in 4 lower-case hex digits each: it is plugged in while <vid>_<pid>.in exists, and
 * answers with the lines written into it, hex bytes separated by spaces. Each report sent to it
 * is appended to <vid>_<pid>.out as W (write) or F (feature), then its bytes in hex.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

#define REPORT_LENGTH 64

static FILE *in = NULL, *out = NULL;
static char inPath[4096];
static char line[4096];
static int lineLength = 0;

static void closeFiles(void)
{
	if (in != NULL) fclose(in);
	if (out != NULL) fclose(out);
	in = out = NULL;
	lineLength = 0;
}

static jboolean sendReport(JNIEnv *env, jbyteArray data, char kind)
{
	if (out == NULL || access(inPath, F_OK) != 0) return JNI_FALSE;
	jsize n = (*env)->GetArrayLength(env, data);
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	fputc(kind, out);
	for (jsize i = 0; i < n; i++) fprintf(out, " %02x", (unsigned char)bytes[i]);
	fputc('\n', out);
	fflush(out);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_calrotec_atusbhidjni_AtUsbHidJni_loadLibraryUsbHid(JNIEnv *env, jobject self)
{
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_calrotec_atusbhidjni_AtUsbHidJni_UnloadloadLibraryUsbHid(JNIEnv *env, jobject self)
{
	closeFiles();
}

JNIEXPORT jint JNICALL Java_com_calrotec_atusbhidjni_AtUsbHidJni_findHidDevice(JNIEnv *env, jobject self, jint vid, jint pid)
{
	char outPath[4096];
	const char *dir = getenv("ATUSBHID_DIR");
	closeFiles();
	if (dir == NULL) dir = ".";
	snprintf(inPath, sizeof inPath, "%s/%04x_%04x.in", dir, vid, pid);
	snprintf(outPath, sizeof outPath, "%s/%04x_%04x.out", dir, vid, pid);
	in = fopen(inPath, "r");
	if (in == NULL) return -1;
	out = fopen(outPath, "a");
	return 1;
}

JNIEXPORT void JNICALL Java_com_calrotec_atusbhidjni_AtUsbHidJni_closeDevice(JNIEnv *env, jobject self)
{
	closeFiles();
}

JNIEXPORT jboolean JNICALL Java_com_calrotec_atusbhidjni_AtUsbHidJni_writeData(JNIEnv *env, jobject self, jbyteArray data)
{
	return sendReport(env, data, 'W');
}

JNIEXPORT jboolean JNICALL Java_com_calrotec_atusbhidjni_AtUsbHidJni_setFeature(JNIEnv *env, jobject self, jbyteArray data)
{
	return sendReport(env, data, 'F');
}

/* The next whole line of the .in file; a line still being written is kept until its end comes. */
JNIEXPORT jbyteArray JNICALL Java_com_calrotec_atusbhidjni_AtUsbHidJni_readData(JNIEnv *env, jobject self)
{
	jbyte report[REPORT_LENGTH] = {0};
	int c = EOF;
	if (in != NULL) {
		while ((c = fgetc(in)) != EOF && c != '\n')
			if (lineLength < (int)sizeof line - 1) line[lineLength++] = (char)c;
		clearerr(in);
	}
	if (c != '\n') return (*env)->NewByteArray(env, 0);
	line[lineLength] = 0;
	char *p = line, *end;
	for (int i = 0; i < REPORT_LENGTH; i++, p = end) {
		long b = strtol(p, &end, 16);
		if (end == p) break;
		report[i] = (jbyte)b;
	}
	lineLength = 0;
	jbyteArray result = (*env)->NewByteArray(env, REPORT_LENGTH);
	(*env)->SetByteArrayRegion(env, result, 0, REPORT_LENGTH, report);
	return result;
}

JNIEXPORT jint JNICALL Java_com_calrotec_atusbhidjni_AtUsbHidJni_getInputReportLength(JNIEnv *env, jobject self)
{
	return REPORT_LENGTH;
}

JNIEXPORT jint JNICALL Java_com_calrotec_atusbhidjni_AtUsbHidJni_getOutputReportLength(JNIEnv *env, jobject self)
{
	return REPORT_LENGTH;
}

JNIEXPORT jint JNICALL Java_com_calrotec_atusbhidjni_AtUsbHidJni_getFeatureReportLength(JNIEnv *env, jobject self)
{
	return REPORT_LENGTH;
}
