package com.galnoria.jar;

// Foundation compile stub; the real class comes with the capture library.
final class AudioFrame {
	byte[] data = new byte[0];
	int size;
	long timestamp;

	AudioFrame(GALNORIA lib, byte unused) {
	}
}
