/*
 * Stand-in for the native handwriting recognizer library ("gpen") whose functions
 * net.zenlarel.scutgpen.gpenapi.gPenLib declares. The build compiles it with gcc for the machine it
 * runs on (pom.xml); the app loads it through NativeLibLoader. It opens the model file as the
 * library does, but it knows only the simplest characters: one, two or three strokes that each
 * run mostly left to right are read as 一, 二 or 三; anything else gives no candidate.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

typedef struct {
	int initialized;
} recognizer;

/* a new recognizer, or -1 when none can be made */
JNIEXPORT jlong JNICALL Java_net_zenlarel_scutgpen_gpenapi_gPenLib_creategPenCR(JNIEnv *env, jobject self) {
	recognizer *r = calloc(1, sizeof(recognizer));
	return r == NULL ? -1 : (jlong) (intptr_t) r;
}

/* 1 when the model file can be read and is not empty */
JNIEXPORT jint JNICALL Java_net_zenlarel_scutgpen_gpenapi_gPenLib_Initialize(JNIEnv *env, jobject self, jlong handle, jstring filePath) {
	recognizer *r = (recognizer *) (intptr_t) handle;
	const char *path = (*env)->GetStringUTFChars(env, filePath, NULL);
	FILE *model = path == NULL ? NULL : fopen(path, "rb");
	if (path != NULL) {
		(*env)->ReleaseStringUTFChars(env, filePath, path);
	}
	r->initialized = model != NULL && fgetc(model) != EOF;
	if (model != NULL) {
		fclose(model);
	}
	return r->initialized;
}

/*
 * 1 when the recognizer is initialized and the strokes are x/y pairs, each stroke closed by a
 * (-1, 0) pair and the whole by a (-1, -1) pair; the candidates (code points, best first, 0 after
 * the last) and their scores are then filled in.
 */
JNIEXPORT jint JNICALL Java_net_zenlarel_scutgpen_gpenapi_gPenLib_Recognize(JNIEnv *env, jobject self, jlong handle,
		jintArray strokes, jint candidateSize, jintArray topCandidate, jfloatArray scores) {
	static const jint horizontals[] = { 0x4e00, 0x4e8c, 0x4e09 };
	recognizer *r = (recognizer *) (intptr_t) handle;
	jsize length = (*env)->GetArrayLength(env, strokes);
	jint *points = (*env)->GetIntArrayElements(env, strokes, NULL);
	jsize i;
	int ended = 0, strokeCount = 0, horizontalCount = 0, start = 0;
	for (i = 0; i + 1 < length && !ended; i += 2) {
		ended = points[i] == -1 && points[i + 1] == -1;
		if (points[i] == -1 && points[i + 1] == 0 && i > start) {
			/* a stroke from points[start] to points[i - 2] */
			int dx = points[i - 2] - points[start], dy = points[i - 1] - points[start + 1];
			strokeCount++;
			horizontalCount += dx > 0 && dx > 2 * abs(dy);
		}
		if (points[i] == -1) {
			start = i + 2;
		}
	}
	(*env)->ReleaseIntArrayElements(env, strokes, points, JNI_ABORT);
	if (!r->initialized || !ended || strokeCount == 0) {
		return 0;
	}
	for (i = 0; i < candidateSize && i < (*env)->GetArrayLength(env, topCandidate)
			&& i < (*env)->GetArrayLength(env, scores); i++) {
		int found = i == 0 && horizontalCount == strokeCount && strokeCount <= 3;
		jint candidate = found ? horizontals[strokeCount - 1] : 0;
		jfloat score = found ? 1 : 0;
		(*env)->SetIntArrayRegion(env, topCandidate, i, 1, &candidate);
		(*env)->SetFloatArrayRegion(env, scores, i, 1, &score);
	}
	return 1;
}

JNIEXPORT jint JNICALL Java_net_zenlarel_scutgpen_gpenapi_gPenLib_Destroy(JNIEnv *env, jobject self, jlong handle) {
	free((recognizer *) (intptr_t) handle);
	return 1;
}
