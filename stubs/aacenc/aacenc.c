/* Stands in for the platform AAC-LC encoder behind MediaCodec "audio/mp4a-latm":
 * libavcodec's "aac" encoder, 16-bit interleaved PCM in, raw AAC frames (no ADTS) out. */
#include <jni.h>
#include <stdint.h>
#include <libavcodec/avcodec.h>

typedef struct {
	AVCodecContext *ctx;
	AVFrame *frame;
	AVPacket *pkt;
} Enc;

static void enc_free(Enc *e)
{
	avcodec_free_context(&e->ctx);
	av_frame_free(&e->frame);
	av_packet_free(&e->pkt);
	av_free(e);
}

/* Planar float from up to one frame of interleaved s16 (the rest silent), then sent. */
static int enc_send(Enc *e, const int16_t *pcm, int samples)
{
	int ch, i, n = e->ctx->ch_layout.nb_channels, ret;

	if ((ret = av_frame_make_writable(e->frame)) < 0)
		return ret;
	for (ch = 0; ch < n; ch++) {
		float *dst = (float *) e->frame->data[ch];
		for (i = 0; i < e->frame->nb_samples; i++)
			dst[i] = i < samples ? pcm[i * n + ch] / 32768.0f : 0.0f;
	}
	return avcodec_send_frame(e->ctx, e->frame);
}

JNIEXPORT jlong JNICALL Java_com_seltevia_standin_AacEncoderStandIn_open(JNIEnv *env, jclass cls,
		jint sampleRate, jint channels, jint bitRate)
{
	const AVCodec *codec = avcodec_find_encoder_by_name("aac");
	Enc *e = av_mallocz(sizeof(Enc));

	if (!codec || !e)
		goto fail;
	e->ctx = avcodec_alloc_context3(codec);
	e->frame = av_frame_alloc();
	e->pkt = av_packet_alloc();
	if (!e->ctx || !e->frame || !e->pkt)
		goto fail;
	e->ctx->sample_fmt = AV_SAMPLE_FMT_FLTP;
	e->ctx->sample_rate = sampleRate;
	av_channel_layout_default(&e->ctx->ch_layout, channels);
	e->ctx->bit_rate = bitRate;
	e->ctx->profile = FF_PROFILE_AAC_LOW;
	if (avcodec_open2(e->ctx, codec, NULL) < 0)
		goto fail;
	e->frame->format = AV_SAMPLE_FMT_FLTP;
	e->frame->nb_samples = e->ctx->frame_size;
	if (av_channel_layout_copy(&e->frame->ch_layout, &e->ctx->ch_layout) < 0
			|| av_frame_get_buffer(e->frame, 0) < 0)
		goto fail;
	/* The encoder holds back its first frame as look-ahead; one silent frame primes it, so each
	 * later input gives one AAC frame at once (output runs one frame behind input). */
	if (enc_send(e, NULL, 0) < 0)
		goto fail;
	return (jlong) (intptr_t) e;
fail:
	if (e)
		enc_free(e);
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"),
			"cannot open libavcodec aac encoder");
	return 0;
}

/* One frame of interleaved s16 PCM in, one raw AAC frame out. */
JNIEXPORT jbyteArray JNICALL Java_com_seltevia_standin_AacEncoderStandIn_encode(JNIEnv *env,
		jclass cls, jlong handle, jbyteArray pcm)
{
	Enc *e = (Enc *) (intptr_t) handle;
	int samples = (*env)->GetArrayLength(env, pcm) / (2 * e->ctx->ch_layout.nb_channels);
	jbyte *in;
	jbyteArray out = NULL;
	int ret;

	if (samples > e->ctx->frame_size) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"),
				"more than one AAC frame of PCM");
		return NULL;
	}
	in = (*env)->GetByteArrayElements(env, pcm, NULL);
	ret = enc_send(e, (const int16_t *) in, samples);
	(*env)->ReleaseByteArrayElements(env, pcm, in, JNI_ABORT);
	if (ret >= 0)
		ret = avcodec_receive_packet(e->ctx, e->pkt);
	if (ret < 0) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"),
				"libavcodec aac encoder gave no frame");
		return NULL;
	}
	out = (*env)->NewByteArray(env, e->pkt->size);
	if (out)
		(*env)->SetByteArrayRegion(env, out, 0, e->pkt->size, (const jbyte *) e->pkt->data);
	av_packet_unref(e->pkt);
	return out;
}

JNIEXPORT void JNICALL Java_com_seltevia_standin_AacEncoderStandIn_close(JNIEnv *env, jclass cls,
		jlong handle)
{
	enc_free((Enc *) (intptr_t) handle);
}
