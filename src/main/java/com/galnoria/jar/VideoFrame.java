package com.galnoria.jar;

// Foundation compile stub; the real class comes with the capture library.
final class VideoFrame {
	byte[] data = new byte[0];
	int size;
	long timestamp;

	VideoFrame(GALNORIA lib, byte unused) {
	}
}
