package com.galnoria.jar;

/**
 * Runs during capture for the front ends with an HDMI receiver or video decoder. Every 500 ms the
 * native OEMSDK_timer follows the source (it re-programs the capture window when the source's
 * format changed), and the audio sample rate the front end now reports is put in
 * frontendSampleRate, where EncodeAACThread picks up a change.
 */
final class FrameSyncThread extends Thread {
	final GALNORIA lib;

	FrameSyncThread(GALNORIA lib) {
		this.lib = lib;
	}

	@Override
	public final void run() {
		while (lib.running) {
			int sampleRate;

			synchronized (GALNORIA.frontendLock) {
				lib.OEMSDK_timer();
				sampleRate = lib.OEMSDK_get_audiosamplerate(lib.sensorType, lib.inputSource);
			}

			synchronized (GALNORIA.sampleRateLock) {
				lib.frontendSampleRate = sampleRate;
			}

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				break;
			}
		}
	}
}
