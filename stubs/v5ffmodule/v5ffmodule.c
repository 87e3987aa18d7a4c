/*
 * Plain stand-in for the native library V5FFModule (the real one is an FFmpeg encoder and
 * player with RTMP, which can't be had here). It exports every native method that FFRecorder,
 * FFPlayer, HDWAudioRecorder, HDWVideoRecorder and ImageUtilEngine declare:
 *  - the recorder's handle remembers its settings and counts the frames and bytes handed to it;
 *  - the player's handle opens a stream that carries no audio or video: each read waits 20 ms
 *    and returns a packet of another stream (which the player drops), until it is stopped;
 *  - the HDW encoders hand back at most the space given, taken from their input;
 *  - toGray returns the first w*h bytes of a frame (the luminance of an NV21 frame).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include <unistd.h>

typedef struct {
	char *url;
	int width, height, fps, bitRate, sampleRate, channels;
	long long startMs;
	int videoFrames, videoBytes, audioBytes;
} Recorder;

typedef struct {
	char *url;
	int onlyAudio;
} Player;

typedef struct {
	int frameSize, channels;
} Encoder;

static long long nowMs(void) {
	struct timeval tv;
	gettimeofday(&tv, NULL);
	return (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static char *copyString(JNIEnv *env, jstring s) {
	if (s == NULL) return NULL;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

static int copyBytes(JNIEnv *env, jbyteArray from, int len, jbyteArray to, int space) {
	int n = len < space ? len : space;
	int fromLen = (*env)->GetArrayLength(env, from), toLen = (*env)->GetArrayLength(env, to);
	if (n > fromLen) n = fromLen;
	if (n > toLen) n = toLen;
	if (n <= 0) return 0;
	jbyte *src = (*env)->GetByteArrayElements(env, from, NULL);
	(*env)->SetByteArrayRegion(env, to, 0, n, src);
	(*env)->ReleaseByteArrayElements(env, from, src, JNI_ABORT);
	return n;
}

#define REC(p) ((Recorder *) (intptr_t) (p))

JNIEXPORT jlong JNICALL Java_com_v5_android_stream_FFRecorder_ffRecordPrepare(JNIEnv *env, jobject o,
		jstring url, jstring url2, jstring dropsFile, jint audioSourceSamples, jint audioSourceChannels,
		jint audioCodec, jint audioDestSamples, jint audioDestBitRate, jint audioDestChannels, jint videoCodec,
		jint videoSourceWidth, jint videoSourceHeight, jint videoDestWidth, jint videoDestHeight, jint videoFps,
		jint videoQmin, jint videoQmax, jint videoGopSize, jint videoBitRate, jint quality) {
	if (url == NULL) return -2;
	Recorder *r = calloc(1, sizeof(Recorder));
	r->url = copyString(env, url);
	r->width = videoDestWidth;
	r->height = videoDestHeight;
	r->fps = videoFps;
	r->bitRate = videoBitRate;
	r->sampleRate = audioDestSamples;
	r->channels = audioDestChannels;
	r->startMs = nowMs();
	return (jlong) (intptr_t) r;
}

JNIEXPORT jint JNICALL Java_com_v5_android_stream_FFRecorder_ffEncodeVideo(JNIEnv *env, jobject o, jlong p, jbyteArray data, jint len) {
	if (p <= 0) return -1;
	REC(p)->videoFrames++;
	REC(p)->videoBytes += len;
	return len;
}

JNIEXPORT jint JNICALL Java_com_v5_android_stream_FFRecorder_ffEncodeAudio(JNIEnv *env, jobject o, jlong p, jbyteArray data, jint len) {
	if (p <= 0) return -1;
	REC(p)->audioBytes += len;
	return len;
}

JNIEXPORT jint JNICALL Java_com_v5_android_stream_FFRecorder_ffFree(JNIEnv *env, jobject o, jlong p) {
	if (p <= 0) return -1;
	free(REC(p)->url);
	free(REC(p));
	return 0;
}

JNIEXPORT jboolean JNICALL Java_com_v5_android_stream_FFRecorder_ffIsKeyFrame(JNIEnv *env, jobject o, jlong p) {
	return p > 0 && REC(p)->fps > 0 && REC(p)->videoFrames % REC(p)->fps == 1;
}

JNIEXPORT jint JNICALL Java_com_v5_android_stream_FFRecorder_ffAudioDataSizeCount(JNIEnv *env, jobject o, jlong p) {
	return p > 0 ? REC(p)->audioBytes : 0;
}

JNIEXPORT jint JNICALL Java_com_v5_android_stream_FFRecorder_ffVideoDataSizeCount(JNIEnv *env, jobject o, jlong p) {
	return p > 0 ? REC(p)->videoBytes : 0;
}

JNIEXPORT jint JNICALL Java_com_v5_android_stream_FFRecorder_ffVideoDataDropSizeCount(JNIEnv *env, jobject o, jlong p) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_v5_android_stream_FFRecorder_ffVideoFrameCount(JNIEnv *env, jobject o, jlong p) {
	return p > 0 ? REC(p)->videoFrames : 0;
}

JNIEXPORT jint JNICALL Java_com_v5_android_stream_FFRecorder_ffVideoFrameDropCount(JNIEnv *env, jobject o, jlong p) {
	return 0;
}

static long long elapsedMs(jlong p) {
	long long ms = nowMs() - REC(p)->startMs;
	return ms > 0 ? ms : 1;
}

JNIEXPORT jint JNICALL Java_com_v5_android_stream_FFRecorder_ffCurrentFps(JNIEnv *env, jobject o, jlong p) {
	return p > 0 ? (jint) (REC(p)->videoFrames * 1000LL / elapsedMs(p)) : 0;
}

JNIEXPORT jint JNICALL Java_com_v5_android_stream_FFRecorder_ffCurrentBitRate(JNIEnv *env, jobject o, jlong p) {
	return p > 0 ? (jint) ((REC(p)->videoBytes + (long long) REC(p)->audioBytes) * 8000LL / elapsedMs(p)) : 0;
}

JNIEXPORT jint JNICALL Java_com_v5_android_stream_FFRecorder_ffGetErrCode(JNIEnv *env, jobject o, jlong p) {
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_v5_android_stream_FFPlayer_ffPlayerPrepare(JNIEnv *env, jobject o, jstring url, jint playtype, jobject listener) {
	if (url == NULL) return -2;
	Player *pl = calloc(1, sizeof(Player));
	pl->url = copyString(env, url);
	pl->onlyAudio = playtype;
	return (jlong) (intptr_t) pl;
}

JNIEXPORT jobject JNICALL Java_com_v5_android_stream_FFPlayer_ffPlayerReadAVPacket(JNIEnv *env, jobject o, jlong p, jobject listener) {
	if (p <= 0) return NULL;
	usleep(20000);
	jclass c = (*env)->FindClass(env, "com/v5/android/stream/AVPacket");
	jobject pkt = (*env)->AllocObject(env, c);
	(*env)->SetIntField(env, pkt, (*env)->GetFieldID(env, c, "streamIndex", "I"), 2);
	(*env)->SetIntField(env, pkt, (*env)->GetFieldID(env, c, "videoIndex", "I"), 1);
	return pkt;
}

JNIEXPORT jint JNICALL Java_com_v5_android_stream_FFPlayer_ffPlayerSeek(JNIEnv *env, jobject o, jlong p, jlong ms, jobject listener) {
	return p > 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_v5_android_stream_FFPlayer_ffPlayerFree(JNIEnv *env, jobject o, jlong p) {
	if (p <= 0) return -1;
	Player *pl = (Player *) (intptr_t) p;
	free(pl->url);
	free(pl);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_v5_android_stream_FFPlayer_ffGetErrorCode(JNIEnv *env, jobject o, jlong p) {
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_rensalia_HDWAudioRecorder_CreateAudioEncoder(JNIEnv *env, jobject o, jint frameSize, jint channels) {
	Encoder *e = calloc(1, sizeof(Encoder));
	e->frameSize = frameSize;
	e->channels = channels;
	return (jlong) (intptr_t) e;
}

JNIEXPORT jint JNICALL Java_com_rensalia_HDWAudioRecorder_EncodeAudioFrame(JNIEnv *env, jobject o, jlong p, jbyteArray buff, jint len, jbyteArray out, jint outlen) {
	return p > 0 ? copyBytes(env, buff, len, out, outlen) : -1;
}

JNIEXPORT void JNICALL Java_com_rensalia_HDWAudioRecorder_ReleaseAudioEncoder(JNIEnv *env, jobject o, jlong p) {
	if (p > 0) free((Encoder *) (intptr_t) p);
}

JNIEXPORT jlong JNICALL Java_com_rensalia_HDWVideoRecorder_CreateVideoEncoder(JNIEnv *env, jobject o, jint width, jint height,
		jint bitRate, jint sampleRate, jint gop, jint qMin, jint deNoise) {
	Encoder *e = calloc(1, sizeof(Encoder));
	e->frameSize = width * height;
	return (jlong) (intptr_t) e;
}

JNIEXPORT jint JNICALL Java_com_rensalia_HDWVideoRecorder_EncodeVideoFrame(JNIEnv *env, jobject o, jlong p, jbyteArray data, jbyteArray encData, jint size) {
	return p > 0 ? copyBytes(env, data, (*env)->GetArrayLength(env, data), encData, size) : -1;
}

JNIEXPORT void JNICALL Java_com_rensalia_HDWVideoRecorder_ReleaseVideoEncoder(JNIEnv *env, jobject o, jlong p) {
	if (p > 0) free((Encoder *) (intptr_t) p);
}

JNIEXPORT jbyteArray JNICALL Java_com_rensalia_ImageUtilEngine_toGray(JNIEnv *env, jobject o, jbyteArray buffer, jint w, jint h) {
	jbyteArray gray = (*env)->NewByteArray(env, w * h);
	copyBytes(env, buffer, w * h, gray, w * h);
	return gray;
}
