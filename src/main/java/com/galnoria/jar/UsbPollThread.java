package com.galnoria.jar;

import android.util.Log;

/**
 * Takes the device's TS stream that CaptureThread stores in videoOutBuffer and splits it. Video
 * packets (PID 0x11) go on unchanged to tsOutBuffer for read_ts_data and fill the video ring for
 * read_video_data. The device's audio, 16-bit stereo PCM in a private PES stream on PID 0x12, goes
 * to audioOutBuffer for EncodeAACThread and fills the audio ring for read_audio_data. The device's
 * own PAT, PMT and null packets go nowhere: read_ts_data gets the library's tables, which list the
 * AAC stream on PID 0x22 in place of the PCM. Timestamps are the device's, in 90 kHz ticks.
 */
final class UsbPollThread extends Thread {
	static final int videoPid = 0x11;
	static final int pcmPid = 0x12;

	final GALNORIA lib;

	private final byte[] streamBuffer = new byte[GALNORIA.videoOutBufferSize];
	private final byte[] packet = new byte[GALNORIA.tsPacketSize];
	private final byte[] tablePacket = new byte[GALNORIA.tsPacketSize];
	private int packetFill = 0;
	private int patCounter = 0;
	private int pmtCounter = 0;

	// The PES being gathered per stream; a size of -1 means none (or one too large to keep).
	private final byte[] videoData = new byte[GALNORIA.maxWidth * GALNORIA.heightLimit];
	private int videoSize = -1;
	private long videoPts;
	private boolean videoKey;
	private final byte[] audioData = new byte[GALNORIA.blockSize];
	private int audioSize = -1;
	private long audioPts;

	UsbPollThread(GALNORIA lib) {
		this.lib = lib;
	}

	@Override
	public final void run() {
		while (lib.running) {
			int length;

			// Everything stored so far is taken at once and the write index goes back to zero.
			synchronized (GALNORIA.videoOutLock) {
				length = lib.tsWriteCount;
				if (length > 0)
					System.arraycopy(lib.videoOutBuffer, 0, streamBuffer, 0, length);
				lib.tsWriteCount = 0;
			}

			if (length > 0) {
				parse(streamBuffer, length);
			} else {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}

	/**
	 * Bulk reads are not cut at packet borders, so a packet may span two calls. A packet starts
	 * only at a 0x47 sync byte; other bytes in its place are skipped.
	 */
	final void parse(byte[] data, int length) {
		int index = 0;

		while (index < length) {
			if (packetFill == 0 && data[index] != 0x47) {
				index++;
				continue;
			}
			int count = Math.min(GALNORIA.tsPacketSize - packetFill, length - index);
			System.arraycopy(data, index, packet, packetFill, count);
			packetFill += count;
			index += count;
			if (packetFill == GALNORIA.tsPacketSize) {
				packetFill = 0;
				handlePacket();
			}
		}
	}

	private void handlePacket() {
		int pid = (packet[1] & 0x1F) << 8 | packet[2] & 0xFF;
		boolean unitStart = (packet[1] & 0x40) != 0;
		int control = packet[3] >> 4 & 3;
		int offset = 4;
		// The random access flag of the adaptation field marks the start of a key frame.
		boolean randomAccess = false;

		if (control >= 2) {
			randomAccess = (packet[4] & 0xFF) > 0 && (packet[5] & 0x40) != 0;
			offset = 5 + (packet[4] & 0xFF);
		}
		if ((control & 1) == 0 || offset > GALNORIA.tsPacketSize)
			offset = GALNORIA.tsPacketSize;

		boolean pesStart = unitStart && offset + 14 <= GALNORIA.tsPacketSize && packet[offset] == 0
				&& packet[offset + 1] == 0 && packet[offset + 2] == 1;
		long pts = pesStart && (packet[offset + 7] & 0x80) != 0 ? readPts(packet, offset + 9) : -1;
		int payload = pesStart ? offset + 9 + (packet[offset + 8] & 0xFF) : offset;

		if (pid == videoPid) {
			if (pesStart) {
				storeVideoFrame();
				videoPts = pts;
				videoKey = randomAccess;
				videoSize = 0;
			}
			int count = GALNORIA.tsPacketSize - payload;
			if (videoSize >= 0 && videoSize + count <= videoData.length) {
				System.arraycopy(packet, payload, videoData, videoSize, count);
				videoSize += count;
			} else {
				videoSize = -1;
			}
			passVideoPacket(pesStart && randomAccess);
		} else if (pid == pcmPid) {
			if (pesStart) {
				storeAudioFrame();
				audioPts = pts;
				audioSize = 0;
			}
			if (audioSize >= 0) {
				int count = Math.min(GALNORIA.tsPacketSize - payload, audioData.length - audioSize);
				System.arraycopy(packet, payload, audioData, audioSize, count);
				audioSize += count;
			}
			queueAudio(payload, pesStart);
		}
	}

	/**
	 * The TS for read_ts_data starts at a key frame, and the PAT and PMT go before every key frame
	 * so that a reader can join there. Nothing is passed on before read_ts_data started the stream.
	 */
	private void passVideoPacket(boolean keyFrame) {
		synchronized (GALNORIA.tsLock) {
			if (!lib.tsStarted)
				return;
			if (keyFrame) {
				lib.tsVideoStarted = true;
				patCounter = (patCounter + 1) % 16;
				writeTable(0x00, patCounter);
				GALNORIA.fillPatPacket(lib, tablePacket, 0);
				writeTsPacket(tablePacket);
				pmtCounter = (pmtCounter + 1) % 16;
				writeTable(0x10, pmtCounter);
				GALNORIA.fillPmtPacket(lib, tablePacket, 0);
				writeTsPacket(tablePacket);
			}
			if (lib.tsVideoStarted)
				writeTsPacket(packet);
		}
	}

	// TS header of a table packet with its pointer field; the fill methods add the section.
	private void writeTable(int pid, int counter) {
		tablePacket[0] = 0x47;
		tablePacket[1] = 0x40;
		tablePacket[2] = (byte) pid;
		tablePacket[3] = (byte) (0x10 | counter);
		tablePacket[4] = 0;
	}

	// Called with tsLock held; full-buffer and wake-up rules as in packTsPackets.
	private void writeTsPacket(byte[] tsPacket) {
		if (lib.tsBufferFill == GALNORIA.tsOutBufferSize) {
			if (GALNORIA.debugLog)
				Log.d("eMPIA Lib", "new_ts_buf Overflow!!! , Drop video 188 bytes");
		} else {
			System.arraycopy(tsPacket, 0, lib.tsOutBuffer, lib.tsBufferFill, GALNORIA.tsPacketSize);
			lib.tsBufferFill += GALNORIA.tsPacketSize;
		}
		if (lib.tsBufferFill >= GALNORIA.tsPacketGroupSize && lib.tsReaderWaiting)
			GALNORIA.tsLock.notify();
	}

	/**
	 * Queues PCM for EncodeAACThread while the TS stream runs and its video has begun. The first
	 * PES after a (re)start sets the audio clock: lastVideoTimestamp becomes one frame before the
	 * PES's timestamp, and the queue restarts with it. For each later PES, frameCounter gets how
	 * far the counted frames run ahead of the device's timestamp; EncodeAACThread then keeps one
	 * frame out of the muxer per syncPeriod of it.
	 */
	private void queueAudio(int payload, boolean pesStart) {
		synchronized (GALNORIA.audioBufferLock) {
			if (!lib.tsStarted || !lib.tsVideoStarted)
				return;
			if (pesStart && audioPts >= 0) {
				if (lib.lastVideoTimestamp == -1) {
					lib.audioBufferFill = 0;
					lib.lastVideoTimestamp = audioPts - GALNORIA.syncPeriod;
				} else {
					int sampleRate = lib.frontendSampleRate > 0 ? lib.frontendSampleRate : 48000;
					long queued = lib.audioBufferFill / 4 * 90000L / sampleRate;
					lib.frameCounter = (int) Math.max(0,
							lib.lastVideoTimestamp + GALNORIA.syncPeriod + queued - audioPts);
				}
			}
			int count = GALNORIA.tsPacketSize - payload;
			if (lib.lastVideoTimestamp == -1 || lib.audioBufferFill + count > GALNORIA.audioBufferSize)
				return;
			System.arraycopy(packet, payload, lib.audioOutBuffer, lib.audioBufferFill, count);
			lib.audioBufferFill += count;
			if (lib.audioWaiting && lib.audioBufferFill >= GALNORIA.audioFrameSize)
				GALNORIA.audioBufferLock.notify();
		}
	}

	private void storeVideoFrame() {
		if (videoSize <= 0)
			return;
		synchronized (GALNORIA.videoLock) {
			VideoFrame frame = lib.videoFrames[lib.videoWriteIndex];
			System.arraycopy(videoData, 0, frame.data, 0, videoSize);
			frame.size = videoSize;
			frame.timestamp = videoPts;
			if (videoKey)
				lib.videoKeyFrame = true;
			lib.videoWriteIndex = (lib.videoWriteIndex + 1) % GALNORIA.videoFrameCount;
			if (lib.videoReaderWaiting)
				GALNORIA.videoLock.notify();
		}
	}

	// Only the sensor types whose setup fills audioFrames get an audio ring.
	private void storeAudioFrame() {
		if (audioSize <= 0)
			return;
		synchronized (GALNORIA.audioReadLock) {
			if (lib.audioFrames == null || lib.audioFrames[lib.audioWriteIndex] == null)
				return;
			AudioFrame frame = lib.audioFrames[lib.audioWriteIndex];
			System.arraycopy(audioData, 0, frame.data, 0, audioSize);
			frame.size = audioSize;
			frame.timestamp = audioPts;
			lib.audioWriteIndex = (lib.audioWriteIndex + 1) % GALNORIA.audioFrameCount;
			if (lib.audioReaderWaiting)
				GALNORIA.audioReadLock.notify();
		}
	}

	// The 33-bit timestamp spread over five bytes with marker bits, as translateADTStoHeader writes it.
	static long readPts(byte[] data, int offset) {
		return (data[offset] & 0x0EL) << 29 | (data[offset + 1] & 0xFFL) << 22
				| (data[offset + 2] & 0xFEL) << 14 | (data[offset + 3] & 0xFFL) << 7
				| (data[offset + 4] & 0xFFL) >> 1;
	}
}
