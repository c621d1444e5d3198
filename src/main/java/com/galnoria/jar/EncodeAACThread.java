package com.galnoria.jar;

import android.media.MediaCodec;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

final class EncodeAACThread extends Thread {
	final GALNORIA lib;

	EncodeAACThread(GALNORIA lib) {
		this.lib = lib;
	}

	@Override
	public final void run() {
		byte[] adtsFrame = new byte[1024];
		byte[] pesPacket = new byte[1024];
		byte[] pcmFrame = new byte[GALNORIA.audioFrameSize];
		int sampleRate, newSampleRate = 0;
		boolean interrupted = false;
		long ptsTime = 0;
		int count = 1;
		int length = 0;

		// Polls every 10 ms until a positive sample rate is reported, because createAudioEncoder
		// needs it; an interrupt ends the thread.
		do {
			sampleRate = lib.OEMSDK_get_audiosamplerate(lib.sensorType, lib.inputSource);

			if (sampleRate > 0)
				break;

			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
		} while (true);

		if (GALNORIA.debugLog == true)
			Log.d("eMPIA Lib", " Encode AAC : " + sampleRate + "hz");

		GALNORIA.createAudioEncoder(lib, sampleRate);
		
		lib.audioEncoder.start();

		ByteBuffer[] inputBuffers = lib.audioEncoder.getInputBuffers();
		ByteBuffer[] outputBuffers = lib.audioEncoder.getOutputBuffers();
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

		while (lib.running) {
			synchronized (GALNORIA.audioBufferLock) {
				// Blocks until one audioFrameSize of audio is queued; audioWaiting is true only
				// while waiting.
				if (lib.audioBufferFill < GALNORIA.audioFrameSize) {
					lib.audioWaiting = true;
					try {
						GALNORIA.audioBufferLock.wait();
					} catch (InterruptedException e) {
						interrupted = true;
						if(lib.audioEncoder != null){
							if (GALNORIA.debugLog == true)
								Log.d("eMPIA Lib", "thread_interrupt : encoder.stop...");

							lib.audioEncoder.stop();
							lib.audioEncoder.release();
							lib.resetEncoderState();
						}
						
						e.printStackTrace();
					}
				}

				lib.audioWaiting = false;

				synchronized (GALNORIA.sampleRateLock) {
					// A positive frontendSampleRate that differs from the current rate is taken as
					// the new rate.
					if (lib.frontendSampleRate != sampleRate)
						if (lib.frontendSampleRate > 0)
							newSampleRate = lib.frontendSampleRate;
				}

				if (newSampleRate != sampleRate)
					if (newSampleRate > 0) {

						if (GALNORIA.debugLog == true)
							Log.d("eMPIA Lib", "Encode AAC : " + sampleRate
									+ "hz ---> " + newSampleRate + "hz +++");

						// The codec is rebuilt at the new rate and both buffer arrays are fetched
						// again, since the old arrays belong to the released codec.
						if (lib.audioEncoder != null) {

							lib.audioEncoder.stop();
							lib.audioEncoder.release();
							lib.resetEncoderState();

							GALNORIA.createAudioEncoder(lib, newSampleRate);

							lib.audioEncoder.start();
							inputBuffers = lib.audioEncoder.getInputBuffers();
							outputBuffers = lib.audioEncoder.getOutputBuffers();

							if (GALNORIA.debugLog == true)
								Log.d("eMPIA Lib", "encoder restart...");
						}

						if (GALNORIA.debugLog == true)
							Log.d("eMPIA Lib", "Encode AAC : " + newSampleRate
									+ "hz ---> " + lib.frontendSampleRate + "hz ---");

						if (lib.audioBufferFill < GALNORIA.audioFrameSize) {
							lib.audioWaiting = true;
							try {
								GALNORIA.audioBufferLock.wait();
							} catch (InterruptedException e) {
								interrupted = true;
								if (lib.audioEncoder != null) {
									if (GALNORIA.debugLog == true)
										Log.d("eMPIA Lib",
												"thread_interrupt : encoder.stop...");

									lib.audioEncoder.stop();
									lib.audioEncoder.release();
									lib.resetEncoderState();
								}

								e.printStackTrace();
							}
						}

						lib.audioWaiting = false;

						sampleRate = newSampleRate;
					}

				// A new frame is taken only after the previous one was queued (length back to 0) and
				// a whole frame is queued, as a wakeup may come without one; the remainder of
				// audioOutBuffer then shifts to the front.
				if ((interrupted == false) && (length == 0) && (lib.audioBufferFill >= GALNORIA.audioFrameSize)) {
					System.arraycopy(lib.audioOutBuffer, 0, pcmFrame, 0, GALNORIA.audioFrameSize);
					lib.audioBufferFill -= GALNORIA.audioFrameSize;
					length = GALNORIA.audioFrameSize;
					System.arraycopy(lib.audioOutBuffer, GALNORIA.audioFrameSize, lib.audioOutBuffer, 0, lib.audioBufferFill);
					
					// Once frameCounter reaches syncPeriod, ptsTime becomes -1, which keeps that
					// frame out of the TS muxer.
					if (lib.frameCounter >= GALNORIA.syncPeriod) {
						lib.frameCounter -= GALNORIA.syncPeriod;
						ptsTime = -1;
					} else if (sampleRate == 44100) {
						// 44.1 kHz: alternate steps of 2090 and 2089 to approximate a fractional frame duration
						if (count % 5 == 0) {
							// Count restarts at 1 after this, so each cycle is
							// 2090+2090+2090+2090+2089 = 10449 per five frames.
							count = 0;
							lib.lastVideoTimestamp += 2089;
						} else {
							lib.lastVideoTimestamp += 2090;
						}

						count++;

						ptsTime = lib.lastVideoTimestamp;
					} else {
						lib.lastVideoTimestamp += GALNORIA.syncPeriod;
						ptsTime = lib.lastVideoTimestamp;
					}
				}
			}
			
			if ((lib.tsStarted) && (length == GALNORIA.audioFrameSize)) {

				// Waits with no timeout; if no index comes back, length stays set and the same
				// frame is retried.
				int inputBufIndex = lib.audioEncoder.dequeueInputBuffer(-1);

				if (inputBufIndex >= 0) {
					ByteBuffer inputBuffer = inputBuffers[inputBufIndex];
					((Buffer) inputBuffer).clear();

					inputBuffer.put(pcmFrame, 0, GALNORIA.audioFrameSize);
					lib.audioEncoder.queueInputBuffer(inputBufIndex, 0,
							GALNORIA.audioFrameSize, ptsTime, 0);

					length = 0;
				}

				// Waits at most 10 ms, as the encoder may need more input first, and running is
				// checked again.
				int outputBufferIndex = lib.audioEncoder.dequeueOutputBuffer(bufferInfo, 10000);

				switch (outputBufferIndex) {
				case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
					if (GALNORIA.debugLog == true)
						Log.d("eMPIA Lib", "encoder : New format ");
					break;
				case MediaCodec.INFO_TRY_AGAIN_LATER:
					if (GALNORIA.debugLog == true)
						Log.d("eMPIA Lib", "encoder : dequeueOutputBuffer timed out!");

					break;
				case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
					if (GALNORIA.debugLog == true)
						Log.d("eMPIA Lib", "encoder : INFO_OUTPUT_BUFFERS_CHANGED");

					// The cached array is stale after this signal and must be fetched again.
					outputBuffers = lib.audioEncoder.getOutputBuffers();
					break;
				default:
					ByteBuffer encodeBuffer = outputBuffers[outputBufferIndex];

					// the 7-byte ADTS header
					GALNORIA.OEMSDK_add_adts_header(sampleRate, adtsFrame, bufferInfo.size);

					// encoded frame follows the adts header
					encodeBuffer.get(adtsFrame, 7, bufferInfo.size);

					int outLength = bufferInfo.size + 7;

					// Frames queued with ptsTime -1 or 0, and the codec-config buffer, are never sent
					// to the muxer; each frame keeps the time it was queued with.
					if ((bufferInfo.presentationTimeUs != -1) && (bufferInfo.presentationTimeUs != 0)
							&& ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0)) {
						// Push to TS Muxer
						outLength = GALNORIA.translateADTStoHeader(pesPacket, adtsFrame, outLength, bufferInfo.presentationTimeUs);
						lib.packTsPackets(pesPacket, outLength);
					}

					((Buffer) outputBuffers[outputBufferIndex]).clear();
					lib.audioEncoder.releaseOutputBuffer(outputBufferIndex, false);
					break;
				}
			}
		}

		if (GALNORIA.debugLog == true)
			Log.d("eMPIA Lib", "EncodeAACThread , clean memory");
	}
}
