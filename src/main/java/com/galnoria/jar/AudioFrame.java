package com.galnoria.jar;

/**
 * One slot of the audio ring that read_audio_data hands out: the 16-bit stereo PCM of one device
 * PES packet, with its presentation timestamp in 90 kHz ticks.
 */
final class AudioFrame {
	final byte[] data = new byte[GALNORIA.blockSize];
	int size;
	long timestamp;
}
