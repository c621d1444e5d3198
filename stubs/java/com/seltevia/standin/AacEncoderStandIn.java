// Stands in for the device's AAC-LC encoder behind MediaCodec "audio/mp4a-latm", which Robolectric
// lacks: libaacenc hands the work to libavcodec's "aac" encoder (PCM in, raw AAC frames out).
package com.seltevia.standin;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.robolectric.shadows.ShadowMediaCodec;

public final class AacEncoderStandIn implements ShadowMediaCodec.CodecConfig.Codec {
	// An input buffer holds one AAC frame of PCM (1024 samples of 16-bit stereo); an AAC-LC frame
	// is at most 6144 bits per channel.
	private static final int INPUT_SIZE = 1024 * 2 * 2;
	private static final int OUTPUT_SIZE = 6144 / 8 * 2;

	private static AacEncoderStandIn codec;

	// The native encoder of the codec configured last (ShadowMediaCodec shares one Codec object
	// between all encoders of a type).
	private long handle;

	// Registers the encoder for "audio/mp4a-latm"; call again after each Robolectric reset.
	public static synchronized void install() {
		if (codec == null) {
			System.loadLibrary("aacenc");
			codec = new AacEncoderStandIn();
		}
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
				new ShadowMediaCodec.CodecConfig(INPUT_SIZE, OUTPUT_SIZE, codec));
	}

	@Override
	public synchronized void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
		if (handle != 0)
			close(handle);
		handle = 0;
		handle = open(format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
				format.getInteger(MediaFormat.KEY_CHANNEL_COUNT), format.getInteger(MediaFormat.KEY_BIT_RATE));
	}

	// One queued frame of PCM gives one AAC frame, running one frame behind (see aacenc.c).
	@Override
	public synchronized void process(ByteBuffer in, ByteBuffer out) {
		byte[] pcm = new byte[in.remaining()];
		in.get(pcm);
		out.put(encode(handle, pcm));
	}

	private static native long open(int sampleRate, int channels, int bitRate);

	private static native byte[] encode(long handle, byte[] pcm);

	private static native void close(long handle);
}
