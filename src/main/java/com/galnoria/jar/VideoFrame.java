package com.galnoria.jar;

/**
 * One slot of the video ring that read_video_data hands out: an H.264 access unit as the device
 * sent it, with its presentation timestamp in 90 kHz ticks.
 */
final class VideoFrame {
	final byte[] data = new byte[GALNORIA.maxWidth * GALNORIA.heightLimit];
	int size;
	long timestamp;
}
