/* Stand-in for the vendor's native transcoder (libtranscoder.so, JNI of com.core.transcoder): it splits
 * the capture TS (H.264 + AAC/ADTS) into frames and hands them to Debian's libavformat to mux into MP4. */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>

#define NOPTS AV_NOPTS_VALUE
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static AVFormatContext *oc;              /* the open recording, NULL when none */
static AVStream *vs, *as;                /* output streams, made once the input shows them */
static AVPacket **q;                     /* packets held until both streams are known */
static AVPacket *held[256];              /* audio PES held while waiting for a video key frame */
static int qn, nheld, header, err, paused, skip, rec_w, rec_h;
static int pmt_pid, pids[2];             /* [0] video, [1] audio */
static struct { uint8_t *b; int n, cap, on; } pes[2];
static uint8_t ex[1024];                 /* SPS/PPS of the first key frame (Annex B) */
static int exn;
/* 90 kHz: start maps to 0 in the file; shift is the paused time taken out (audio: less ashift, under
 * half an AAC frame, so that it joins without a gap); end is the time recorded */
static int64_t start = NOPTS, shift, ashift, last_v, vdur, a_next, end;
static int ajoin;

static int64_t ts33(const uint8_t *p)
{
	return (int64_t)(p[0] >> 1 & 7) << 30 | p[1] << 22 | (p[2] >> 1) << 15 | p[3] << 7 | p[4] >> 1;
}

static int mux(AVPacket *p)
{
	AVStream *st = oc->streams[p->stream_index];
	av_packet_rescale_ts(p, (AVRational){1, 90000}, st->time_base);
	return av_interleaved_write_frame(oc, p);
}

static int write_header(void)
{
	int i, r = avformat_write_header(oc, NULL);
	if (r < 0)
		return r;
	header = 1;
	for (i = 0; i < qn; i++) {
		if (r >= 0)
			r = mux(q[i]);
		av_packet_free(&q[i]);
	}
	qn = 0;
	return r;
}

static AVPacket *pkt(const uint8_t *d, int n, int64_t pts)
{
	AVPacket *p = av_packet_alloc();
	if (!p || av_new_packet(p, n) < 0) {
		av_packet_free(&p);
		err = AVERROR(ENOMEM);
		return NULL;
	}
	memcpy(p->data, d, n);
	p->pts = pts;
	return p;
}

static void put(AVStream *st, const uint8_t *d, int n, int64_t pts, int64_t dts, int64_t dur, int key)
{
	AVPacket *p = pkt(d, n, pts);
	int r = 0;
	if (!p)
		return;
	p->dts = dts;
	p->duration = dur;
	p->stream_index = st->index;
	p->flags = key ? AV_PKT_FLAG_KEY : 0;
	if (dts + dur > end)
		end = dts + dur;
	if (!header && vs && as && err >= 0)
		r = write_header();
	if (header) {
		if (r >= 0)
			r = mux(p);
		av_packet_free(&p);
	} else {
		av_dynarray_add(&q, &qn, p);
	}
	if (r < 0)
		err = r;
}

static int nal_at(const uint8_t *d, int i, int n)
{
	for (; i + 3 <= n; i++)
		if (!d[i] && !d[i + 1] && d[i + 2] == 1)
			return i;
	return n;
}

static void audio(const uint8_t *d, int n, int64_t pts);

static void video(const uint8_t *d, int n, int64_t pts, int64_t dts)
{
	int i, j, e, key = 0, sps = 0, join = skip;
	int64_t t;
	if (!vs)
		exn = 0;
	for (i = nal_at(d, 0, n); i + 3 < n; i = j) {
		int type = d[i + 3] & 0x1f;
		j = nal_at(d, i + 3, n);
		for (e = j; e > i + 3 && !d[e - 1]; e--)
			;
		key |= type == 5;
		if (!vs && (type == 7 || type == 8) && exn + e - i <= (int)sizeof(ex)) {
			memcpy(ex + exn, d + i, e - i);
			exn += e - i;
			sps |= type == 7;
		}
	}
	if (skip) {   /* wait for a key frame at or after the start, then join it to what was recorded */
		if (!key || (!vs && !sps) || (start != NOPTS && dts < start))
			return;
		if (start == NOPTS)
			start = dts;
		if (last_v != NOPTS)
			shift = dts - start - last_v - vdur;
		skip = 0;
	}
	if (!vs) {
		AVCodecParserContext *pc = av_parser_init(AV_CODEC_ID_H264);
		AVCodecContext *cc = avcodec_alloc_context3(NULL);
		uint8_t *o;
		int on;
		if (!pc || !cc || !(vs = avformat_new_stream(oc, NULL))) {
			err = AVERROR(ENOMEM);
			return;
		}
		pc->flags |= PARSER_FLAG_COMPLETE_FRAMES;
		av_parser_parse2(pc, cc, &o, &on, d, n, 0, 0, 0);
		vs->codecpar->codec_type = AVMEDIA_TYPE_VIDEO;
		vs->codecpar->codec_id = AV_CODEC_ID_H264;
		vs->codecpar->width = pc->width > 0 ? pc->width : rec_w;
		vs->codecpar->height = pc->height > 0 ? pc->height : rec_h;
		vs->codecpar->extradata = av_mallocz(exn + AV_INPUT_BUFFER_PADDING_SIZE);
		memcpy(vs->codecpar->extradata, ex, exn);
		vs->codecpar->extradata_size = exn;
		vs->time_base = (AVRational){1, 90000};
		av_parser_close(pc);
		avcodec_free_context(&cc);
	}
	t = dts - start - shift;
	if (last_v != NOPTS) {
		if (t <= last_v)
			return;
		vdur = t - last_v;
	}
	last_v = t;
	put(vs, d, n, pts - start - shift, t, vdur, key);
	ajoin |= join;
	for (i = 0; join && i < nheld; i++) {   /* the audio that came with the key frame */
		audio(held[i]->data, held[i]->size, held[i]->pts);
		av_packet_free(&held[i]);
	}
	if (join)
		nheld = 0;
}

static void audio(const uint8_t *d, int n, int64_t pts)
{
	static const int rates[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
	while (n >= 7 && d[0] == 0xff && (d[1] & 0xf0) == 0xf0) {   /* one ADTS frame at a time */
		int hl = d[1] & 1 ? 7 : 9, ri = d[2] >> 2 & 15, len = (d[3] & 3) << 11 | d[4] << 3 | d[5] >> 5;
		int64_t dur, t = pts - start - shift;
		if (ri > 12 || len <= hl || len > n)
			return;
		dur = 90000LL * 1024 * ((d[6] & 3) + 1) / rates[ri];
		if (ajoin && t >= a_next - dur / 2) {   /* first frame since the video (re)started */
			ashift = t <= a_next + dur / 2 ? t - a_next : 0;
			ajoin = 0;
		}
		t -= ashift;
		if (!ajoin && t >= a_next) {   /* audio starts with the video and never overlaps */
			if (!as) {
				if (!(as = avformat_new_stream(oc, NULL)) || !(as->codecpar->extradata = av_mallocz(2 + AV_INPUT_BUFFER_PADDING_SIZE))) {
					err = AVERROR(ENOMEM);
					return;
				}
				as->codecpar->codec_type = AVMEDIA_TYPE_AUDIO;
				as->codecpar->codec_id = AV_CODEC_ID_AAC;
				as->codecpar->sample_rate = rates[ri];
				as->codecpar->frame_size = 1024;
				av_channel_layout_default(&as->codecpar->ch_layout, (d[2] & 1) << 2 | d[3] >> 6);
				/* AudioSpecificConfig from the ADTS header: object type, rate index, channels */
				as->codecpar->extradata[0] = ((d[2] >> 6) + 1) << 3 | ri >> 1;
				as->codecpar->extradata[1] = (ri & 1) << 7 | ((d[2] & 1) << 2 | d[3] >> 6) << 3;
				as->codecpar->extradata_size = 2;
				as->time_base = (AVRational){1, 90000};
			}
			a_next = t + dur;
			put(as, d + hl, len - hl, t, t, dur, 1);
		}
		pts += dur;
		d += len;
		n -= len;
	}
}

/* One whole PES of stream i: read its timestamps and pass the payload on. */
static void pes_done(int i)
{
	const uint8_t *b = pes[i].b;
	int n = pes[i].n, h;
	int64_t pts, dts;
	pes[i].on = 0;
	if (n < 14 || b[0] || b[1] || b[2] != 1 || !(b[7] & 0x80) || (h = 9 + b[8]) > n)
		return;
	pts = ts33(b + 9);
	dts = (b[7] & 0x40) && n >= 19 ? ts33(b + 14) : pts;
	if (i && skip) {
		if (nheld == 256) {
			av_packet_free(&held[0]);
			memmove(held, held + 1, --nheld * sizeof(*held));
		}
		if ((held[nheld] = pkt(b + h, n - h, pts)))
			nheld++;
	} else if (i)
		audio(b + h, n - h, pts);
	else
		video(b + h, n - h, pts, dts);
}

static void ts_packet(const uint8_t *p)
{
	int pid = (p[1] & 0x1f) << 8 | p[2], pusi = p[1] & 0x40, o = 4, i;
	if (p[0] != 0x47 || !(p[3] & 0x10))
		return;
	if (p[3] & 0x20)
		o += 1 + p[4];
	if (o >= 188)
		return;
	if (pusi && (pid == 0 || pid == pmt_pid)) {   /* PAT: first program's PMT; PMT: H.264 and AAC PIDs */
		const uint8_t *s = p + o + 1 + p[o], *e;
		if (s + 12 > p + 188 || (e = s + 3 + ((s[1] & 15) << 8 | s[2]) - 4) > p + 188)
			return;
		if (!pid)
			for (s += 8; s + 4 <= e; s += 4) {
				if (s[0] | s[1]) {
					pmt_pid = (s[2] & 0x1f) << 8 | s[3];
					break;
				}
			}
		else
			for (s += 12 + ((s[10] & 15) << 8 | s[11]); s + 5 <= e; s += 5 + ((s[3] & 15) << 8 | s[4])) {
				if (s[0] == 0x1b || s[0] == 0x0f)
					pids[s[0] == 0x0f] = (s[1] & 0x1f) << 8 | s[2];
			}
		return;
	}
	i = pid == pids[0] ? 0 : pid == pids[1] ? 1 : -1;
	if (i < 0)
		return;
	if (pusi) {
		if (pes[i].on)
			pes_done(i);
		pes[i].on = 1;
		pes[i].n = 0;
	}
	if (!pes[i].on)
		return;
	if (pes[i].n + 188 + AV_INPUT_BUFFER_PADDING_SIZE > pes[i].cap) {
		int cap = 2 * pes[i].cap + 65536;
		uint8_t *b = av_realloc(pes[i].b, cap);
		if (!b) {
			err = AVERROR(ENOMEM);
			return;
		}
		pes[i].b = b;
		pes[i].cap = cap;
	}
	memcpy(pes[i].b + pes[i].n, p + o, 188 - o);
	pes[i].n += 188 - o;
	memset(pes[i].b + pes[i].n, 0, AV_INPUT_BUFFER_PADDING_SIZE);
	/* a PES that states its length is done when it is full; one without (video) when the next starts */
	if (pes[i].n >= 6 && (pes[i].b[4] | pes[i].b[5]) && pes[i].n >= 6 + (pes[i].b[4] << 8 | pes[i].b[5])) {
		pes[i].n = 6 + (pes[i].b[4] << 8 | pes[i].b[5]);
		pes_done(i);
	}
}

JNIEXPORT jint JNICALL Java_com_core_transcoder_startrecord(JNIEnv *env, jclass c, jstring path, jint width, jint height)
{
	const char *f = (*env)->GetStringUTFChars(env, path, NULL);
	int r = -1;
	pthread_mutex_lock(&mu);
	if (oc || !f || avformat_alloc_output_context2(&oc, NULL, "mp4", f) < 0)
		;   /* already recording, or no muxer */
	else if (avio_open(&oc->pb, f, AVIO_FLAG_WRITE) < 0)
		avformat_free_context(oc), oc = NULL;
	else {
		vs = as = NULL;
		qn = header = err = paused = exn = ajoin = 0;
		skip = 1;
		pmt_pid = pids[0] = pids[1] = -1;
		pes[0].on = pes[1].on = 0;
		shift = ashift = vdur = a_next = end = 0;
		last_v = NOPTS;
		rec_w = width;
		rec_h = height;
		r = 0;
	}
	pthread_mutex_unlock(&mu);
	if (f)
		(*env)->ReleaseStringUTFChars(env, path, f);
	return r;
}

JNIEXPORT jint JNICALL Java_com_core_transcoder_transcode(JNIEnv *env, jclass c, jint cnt, jbyteArray data)
{
	int r = -1, i;
	pthread_mutex_lock(&mu);
	if (oc && data && cnt <= (*env)->GetArrayLength(env, data)) {
		if (!paused) {
			jbyte *d = (*env)->GetByteArrayElements(env, data, NULL);
			for (i = 0; d && i + 188 <= cnt; i += 188)
				ts_packet((uint8_t *)d + i);
			if (d)
				(*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
		}
		r = err < 0 ? err : 0;
	}
	pthread_mutex_unlock(&mu);
	return r;
}

JNIEXPORT jint JNICALL Java_com_core_transcoder_setpaused(JNIEnv *env, jclass c, jint status)
{
	int r = -1;
	pthread_mutex_lock(&mu);
	if (oc) {
		if (status && !paused)   /* the PES cut by the pause is lost; recording goes on at a key frame */
			pes[0].on = pes[1].on = 0, skip = 1;
		paused = status != 0;
		r = 0;
	}
	pthread_mutex_unlock(&mu);
	return r;
}

JNIEXPORT jint JNICALL Java_com_core_transcoder_setpts(JNIEnv *env, jclass c, jint pts)
{
	pthread_mutex_lock(&mu);
	start = pts < 0 ? NOPTS : pts;
	pthread_mutex_unlock(&mu);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_core_transcoder_getrecordtime(JNIEnv *env, jclass c)
{
	int r;
	pthread_mutex_lock(&mu);
	r = (int)(end / 90000);
	pthread_mutex_unlock(&mu);
	return r;
}

JNIEXPORT jint JNICALL Java_com_core_transcoder_stoprecord(JNIEnv *env, jclass c)
{
	int r = -1, i;
	pthread_mutex_lock(&mu);
	if (oc) {
		if (!header && vs && err >= 0)
			write_header();
		r = header ? av_write_trailer(oc) : -1;
		for (i = 0; i < qn; i++)
			av_packet_free(&q[i]);
		for (i = 0; i < nheld; i++)
			av_packet_free(&held[i]);
		av_freep(&q);
		qn = nheld = 0;
		avio_closep(&oc->pb);
		avformat_free_context(oc);
		oc = NULL;
		vs = as = NULL;
		start = NOPTS;
	}
	pthread_mutex_unlock(&mu);
	return r < 0 ? r : 0;
}
