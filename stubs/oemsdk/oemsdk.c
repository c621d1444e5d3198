/* Stands in for liboemsdk, the native half of com.galnoria.jar.GALNORIA: it drives the capture
 * device's front end through GALNORIA's own register, I2C and AC97 methods (JNI calls back). */
#include <jni.h>

#define HDMI_RX 0x90 /* HDMI receiver: 0x10 status, 0x11 HDCP, 0x58-0x5C timing, 0x84 audio */
#define DECODER 0xB8 /* video decoder: 0x00 input, 0x28 standard, 0x88 and 0x8C status */

static int call(JNIEnv *env, jobject lib, const char *name, const char *sig, int a, int b, int c)
{
	jclass cls = (*env)->GetObjectClass(env, lib);
	jmethodID method = (*env)->GetMethodID(env, cls, name, sig);
	(*env)->DeleteLocalRef(env, cls);
	return method ? (*env)->CallIntMethod(env, lib, method, a, b, c) : -1;
}

#define RD(a) call(env, lib, "OEMSDK_EM2800_ReadByte", "(I)I", a, 0, 0)
#define WR(a, v) call(env, lib, "OEMSDK_EM2800_WriteByte", "(II)I", a, v, 0)
#define I2C_RD(d, r) call(env, lib, "OEMSDK_I2cRead", "(II)I", d, r, 0)
#define I2C_WR(d, r, v) call(env, lib, "OEMSDK_I2cWrite", "(III)I", d, r, v)
#define AC97_RD(r) call(env, lib, "OEMSDK_ReadAC97", "(I)I", r, 0, 0)
#define AC97_WR(r, v) call(env, lib, "OEMSDK_WriteAC97", "(II)I", r, v, 0)

/* Inputs 0 (composite) and 3 (S-video) go through the decoder, the others through HDMI. */
static int analog(int input)
{
	return input == 0 || input == 3;
}

static int locked(JNIEnv *env, jobject lib, int input)
{
	if (analog(input))
		return (I2C_RD(DECODER, 0x88) & 0x06) == 0x06; /* horizontal and vertical lock */
	return (I2C_RD(HDMI_RX, 0x10) & 0x03) == 0x03;     /* 5 V and sync detected */
}

static void source_size(JNIEnv *env, jobject lib, int input, int *width, int *height)
{
	if (analog(input)) {
		*width = 720;
		*height = I2C_RD(DECODER, 0x88) & 0x20 ? 576 : 480; /* 50 or 60 Hz fields */
	} else {
		*width = I2C_RD(HDMI_RX, 0x58) | I2C_RD(HDMI_RX, 0x59) << 8;
		*height = I2C_RD(HDMI_RX, 0x5A) | I2C_RD(HDMI_RX, 0x5B) << 8;
	}
}

/* Capture window in steps of 4 pixels: low bytes in 0x1E/0x1F; 0x1B holds width bits 8 (bit 0)
 * and 9 (bit 2) and height bit 8 (bit 1), as read_cur_resolution reads them. */
static void set_window(JNIEnv *env, jobject lib, int width, int height)
{
	int x = width / 4, y = height / 4;
	WR(0x1C, 0);
	WR(0x1D, 0);
	WR(0x1E, x & 0xFF);
	WR(0x1F, y & 0xFF);
	WR(0x1B, (x >> 8 & 1) | (y >> 8 & 1) << 1 | (x >> 9 & 1) << 2);
}

static void get_window(JNIEnv *env, jobject lib, int *width, int *height)
{
	int high = RD(0x1B);
	*width = ((high & 4) << 7 | (high & 1) << 8 | RD(0x1E)) * 4;
	*height = ((high & 2) << 7 | RD(0x1F)) * 4;
}

JNIEXPORT jint JNICALL Java_com_galnoria_jar_GALNORIA_OEMSDK_1init(JNIEnv *env, jobject lib)
{
	/* AC97 codec: reset, wait for its four ready bits, then variable rate with the ADC at 48 kHz. */
	int tries = 0;
	AC97_WR(0x00, 0);
	while ((AC97_RD(0x26) & 0x0F) != 0x0F)
		if (++tries == 100)
			return -1;
	AC97_WR(0x2A, AC97_RD(0x2A) | 1);
	AC97_WR(0x32, 48000);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_galnoria_jar_GALNORIA_OEMSDK_1inputsource(JNIEnv *env, jobject lib,
		jint sensor, jint input)
{
	if (analog(input))
		I2C_WR(DECODER, 0x00, input == 3 ? 0x02 : 0x00);
	return 0;
}

/* Standards 1 NTSC, 2 PAL, 3 SECAM are forced when the flag is set; otherwise autoswitch. */
JNIEXPORT jint JNICALL Java_com_galnoria_jar_GALNORIA_OEMSDK_1videostandard(JNIEnv *env, jobject lib,
		jint sensor, jint input, jint standard, jboolean force)
{
	static const int codes[] = { 0x00, 0x02, 0x04, 0x0C };
	if (!analog(input))
		return -1;
	I2C_WR(DECODER, 0x28, force && standard >= 1 && standard <= 3 ? codes[standard] : 0x00);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_galnoria_jar_GALNORIA_OEMSDK_1read_1videostandard(JNIEnv *env,
		jobject lib, jint sensor, jint input)
{
	if (!analog(input) || !locked(env, lib, input))
		return 0;
	switch (I2C_RD(DECODER, 0x8C) >> 1 & 7) {
	case 0: case 4: return 1; /* NTSC */
	case 5: return 3;         /* SECAM */
	default: return 2;        /* PAL */
	}
}

JNIEXPORT jboolean JNICALL Java_com_galnoria_jar_GALNORIA_OEMSDK_1frontend_1islocked(JNIEnv *env,
		jobject lib, jint sensor, jint input)
{
	return locked(env, lib, input) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_galnoria_jar_GALNORIA_OEMSDK_1frontend_1ishdcpon(JNIEnv *env,
		jobject lib, jint sensor, jint input)
{
	return !analog(input) && I2C_RD(HDMI_RX, 0x11) & 0x01 ? JNI_TRUE : JNI_FALSE;
}

/* HDMI: the receiver's IEC 60958 sampling code; analogue: the AC97 ADC rate. 0 while unknown. */
JNIEXPORT jint JNICALL Java_com_galnoria_jar_GALNORIA_OEMSDK_1get_1audiosamplerate(JNIEnv *env,
		jobject lib, jint sensor, jint input)
{
	static const int rates[16] = { 44100, 0, 48000, 32000, 0, 0, 0, 0,
		88200, 0, 96000, 0, 176400, 0, 192000, 0 };
	if (analog(input))
		return AC97_RD(0x32);
	return locked(env, lib, input) ? rates[I2C_RD(HDMI_RX, 0x84) & 0x0F] : 0;
}

JNIEXPORT jint JNICALL Java_com_galnoria_jar_GALNORIA_OEMSDK_1get_1videoframerate(JNIEnv *env,
		jobject lib, jint sensor, jint input)
{
	if (!locked(env, lib, input))
		return 0;
	if (analog(input))
		return I2C_RD(DECODER, 0x88) & 0x20 ? 25 : 30;
	return I2C_RD(HDMI_RX, 0x5C);
}

/* Sets the window to the locked source's size and turns streaming on, the reverse of the steps in
 * capture_stop. Returns -1 when the source is not locked (the window then stays as it was). */
JNIEXPORT jint JNICALL Java_com_galnoria_jar_GALNORIA_OEMSDK_1capturestart(JNIEnv *env, jobject lib,
		jint sensor, jint input)
{
	int width, height, ok = locked(env, lib, input);
	if (ok) {
		source_size(env, lib, input, &width, &height);
		set_window(env, lib, width, height);
	}
	WR(0x7928, RD(0x7928) & ~0x02);
	WR(0x7928, RD(0x7928) | 0x04);
	WR(0x12, RD(0x12) | 0x50);
	WR(0x7928, RD(0x7928) | 0x08);
	return ok ? 0 : -1;
}

/* Scales the window down to cx x cy: 0x30/0x31 and 0x32/0x33 take 4096 * in / out - 4096, which
 * must fit 14 bits. No upscaling. */
JNIEXPORT jboolean JNICALL Java_com_galnoria_jar_GALNORIA_OEMSDK_1setup_1scaler(JNIEnv *env,
		jobject lib, jint sensor, jint cx, jint cy)
{
	int width, height, hscale, vscale;
	get_window(env, lib, &width, &height);
	if (cx <= 0 || cy <= 0 || cx > width || cy > height)
		return JNI_FALSE;
	hscale = 4096 * width / cx - 4096;
	vscale = 4096 * height / cy - 4096;
	if (hscale > 0x3FFF || vscale > 0x3FFF)
		return JNI_FALSE;
	WR(0x30, hscale & 0xFF);
	WR(0x31, hscale >> 8);
	WR(0x32, vscale & 0xFF);
	WR(0x33, vscale >> 8);
	return JNI_TRUE;
}

/* Periodic follow-up: when the locked source's size no longer matches the window, the window is
 * set again. Returns whether it was. */
JNIEXPORT jboolean JNICALL Java_com_galnoria_jar_GALNORIA_OEMSDK_1timer(JNIEnv *env, jobject lib)
{
	jclass cls = (*env)->GetObjectClass(env, lib);
	int input = (*env)->GetIntField(env, lib, (*env)->GetFieldID(env, cls, "inputSource", "I"));
	int width, height, current_width, current_height;
	(*env)->DeleteLocalRef(env, cls);
	if (!locked(env, lib, input))
		return JNI_FALSE;
	source_size(env, lib, input, &width, &height);
	get_window(env, lib, &current_width, &current_height);
	if (width == current_width && height == current_height)
		return JNI_FALSE;
	set_window(env, lib, width, height);
	return JNI_TRUE;
}
