/*
 * Robolectric tests of the GALNORIA capture library. CaptureDeviceStandIn is attached to the
 * application before each test and detached after it, and each test gets a fresh library. One test
 * runs a whole capture session: picture controls, video, audio and TS reads, stopping with blocked
 * readers, a restart, and an ffprobe check of the TS written. Other tests cover the AAC encoder's
 * wait, the front end's input, standard and scaler rules, and UsbPollThread splitting a hand-built
 * TS stream made by pes, table and concat.
 */
package com.galnoria.jar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.usb.UsbManager;

import com.seltevia.standin.CaptureDeviceStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.LongSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GALNORIATest {
	private final Application app = RuntimeEnvironment.getApplication();
	private GALNORIA lib;

	@Before
	public void attach() {
		CaptureDeviceStandIn.attach(app);
		// A new GALNORIA on the system UsbManager for every test, so ring indexes and flags never
		// carry over between tests.
		lib = new GALNORIA(app.getSystemService(UsbManager.class));
	}

	@After
	public void detach() {
		CaptureDeviceStandIn.detach(app);
	}

	@Test
	public void captureForACaller() throws Exception {
		// init answers 5 while the device is attached; with it detached, the front-end test shows
		// it gives -1.
		assertEquals(5, lib.init());
		assertEquals(128, lib.get_brightness());
		assertTrue(lib.set_brightness(200));
		// 256 is refused and leaves the value unchanged, as the next assertion's 200 shows.
		assertFalse(lib.set_brightness(256));
		assertEquals(200, lib.get_brightness());
		assertTrue(lib.set_contrast(40));
		assertTrue(lib.set_saturation(10));
		assertEquals(40, lib.get_contrast());
		assertEquals(10, lib.get_saturation());

		assertTrue(lib.capture_start());
		assertTrue(lib.set_bitrate(8));
		// One buffer of maxWidth * heightLimit bytes serves every video, audio and TS read below.
		byte[] buffer = new byte[GALNORIA.maxWidth * GALNORIA.heightLimit];
		long last = -1;
		boolean key = false;
		for (int i = 0; i < 35; i++) {
			// info[0] must be positive and info[1] must rise on each frame; info[2] must be 1 on
			// at least one of the 35 frames, and info[3] must stay 30.
			long[] info = lib.read_video_data(buffer);
			assertTrue(info[0] > 0 && info[1] > last);
			assertEquals(30, info[3]);
			last = info[1];
			key |= info[2] == 1;
			// Once frames come, the window is the 1920x1080 source's; scaled down, they run on.
			if (i == 0)
				assertTrue(lib.setup_scaler(1280, 720));
		}
		assertTrue(key);
		assertTrue(lib.read_audio_data(buffer)[0] > 0);
		assertTrue(lib.frontend_islocked());
		assertEquals(48000, lib.get_audio_samplerate());
		assertArrayEquals(new int[] {1920, 1080}, lib.read_cur_resolution());

		File ts = new File("target/capture-test.ts");
		try (FileOutputStream out = new FileOutputStream(ts)) {
			for (int i = 0; i < 3; i++) {
				// 54520 bytes is one group of 290 TS packets of 188 bytes, and every read must
				// fill a whole group.
				assertEquals(54520, lib.read_ts_data(buffer));
				out.write(buffer, 0, 54520);
			}
		}
		lib.stop_ts_stream();
		// Readers still waiting when capture stops are woken with nothing.
		Thread[] readers = {reader(() -> lib.read_audio_data(new byte[GALNORIA.blockSize])[0]),
				reader(() -> lib.read_ts_data(new byte[GALNORIA.tsPacketGroupSize]))};
		// capture_stop must clear usbConnection and release both readers, which then get nothing
		// and end their loops.
		assertTrue(lib.capture_stop());
		assertNull(lib.usbConnection);
		for (Thread t : readers) {
			// The join is bounded to 5 s, so a reader left blocked fails the assertion instead of
			// hanging the test.
			t.join(5000);
			assertFalse(t.isAlive());
		}

		// A stopped library starts again.
		assertEquals(5, lib.init());
		assertTrue(lib.capture_start());
		assertTrue(lib.read_video_data(buffer)[0] > 0);
		assertTrue(lib.capture_stop());

		// Needs ffprobe on the PATH; the TS was read after setup_scaler(1280, 720), so it must
		// carry H.264 at 1280x720 plus AAC.
		Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
				"stream=codec_name,width,height", "-of", "csv=p=0", ts.getPath()).start();
		String streams = new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, probe.waitFor());
		assertTrue(streams, streams.contains("h264,1280,720") && streams.contains("aac"));
	}

	@Test
	public void encoderWokenWithoutAFrameWaitsOn() throws Exception {
		assertEquals(5, lib.init());
		EncodeAACThread encoder = new EncodeAACThread(lib);
		encoder.start();
		// The notify is sent only once the encoder reports that it is waiting; a notify sent
		// earlier would be lost.
		while (!lib.audioWaiting)
			Thread.sleep(10);
		synchronized (GALNORIA.audioBufferLock) {
			GALNORIA.audioBufferLock.notify();
		}
		encoder.join(500);
		// A wake-up with no frame must leave the encoder waiting and queue nothing.
		assertTrue(encoder.isAlive());
		assertEquals(0, lib.audioBufferFill);
		// running is cleared and the thread interrupted so that the final join can return.
		lib.running = false;
		encoder.interrupt();
		encoder.join();
	}

	@Test
	public void frontEndFollowsInputStandardAndWindow() {
		assertEquals(5, lib.init());
		// With no input source chosen the standard reads -2; choosing input 0 locks the signal
		// with standard 1.
		assertEquals(-2, lib.read_source_videostandard());
		assertFalse(lib.frontend_HDCPOn());
		assertTrue(lib.set_inputsource(0));
		assertTrue(lib.frontend_islocked());
		assertEquals(1, lib.read_source_videostandard());
		assertTrue(lib.set_videostandard(3, true));
		assertEquals(3, lib.read_source_videostandard());
		assertArrayEquals(new int[] {720, 480}, lib.read_cur_resolution());
		// The window is 720x480 here: 1280x720 is refused and so is 100x50, while 360x240 is
		// accepted.
		assertFalse(lib.setup_scaler(1280, 720));
		assertFalse(lib.setup_scaler(100, 50));
		assertTrue(lib.setup_scaler(360, 240));
		// Input 3 gives no lock, and the standard falls to 0.
		assertTrue(lib.set_inputsource(3));
		assertFalse(lib.frontend_islocked());
		assertEquals(0, lib.read_source_videostandard());

		CaptureDeviceStandIn.detach(app);
		assertEquals(-1, new GALNORIA(app.getSystemService(UsbManager.class)).init());
	}

	@Test
	public void pollThreadSplitsTheDeviceStream() {
		assertEquals(5, lib.init());
		// The audio ring's slots are filled here before parse writes into them.
		for (int i = 0; i < GALNORIA.audioFrameCount; i++)
			lib.audioFrames[i] = new AudioFrame();
		lib.tsStarted = true;
		UsbPollThread poll = new UsbPollThread(lib);
		// Two stray bytes come before the first sync byte. Then follow video (PID 0x11) at 9000, a
		// PAT, audio (0x12) at 8000, a video key frame at 12000, a null packet, and audio at
		// 12600, video at 15000 and audio at 10678.
		byte[] stream = concat(new byte[] {0x12, 0x34}, pes(0x11, false, 9000), table(0x00),
				pes(0x12, false, 8000), pes(0x11, true, 12000), table(0x1FFF), pes(0x12, false, 12600),
				pes(0x11, false, 15000), pes(0x12, false, 12678 - 2000));
		// Bulk reads cut packets anywhere.
		poll.parse(stream, 300);
		// The split at byte 300 cuts the second packet, so parse must carry the partial packet
		// over to the next call.
		poll.parse(Arrays.copyOfRange(stream, 300, stream.length), stream.length - 300);

		// Video passes from the key frame on, headed by the library's PAT and PMT.
		assertEquals(4 * 188, lib.tsBufferFill);
		int[] pids = {0x00, 0x10, 0x11, 0x11};
		for (int i = 0; i < 4; i++)
			assertEquals(pids[i], lib.tsOutBuffer[i * 188 + 2]);
		// Offset 5 skips the 4-byte packet header and the pointer field.
		assertEquals(lib.pmtSection[17], lib.tsOutBuffer[188 + 5 + 17]);
		// The key packet's payload starts after 6 bytes (header plus the 2-byte adaptation field),
		// and its PTS starts 9 bytes into the PES header.
		assertEquals(12000, UsbPollThread.readPts(lib.tsOutBuffer, 2 * 188 + 6 + 9));

		// Each PES becomes a ring frame once the next one starts.
		assertEquals(2, lib.videoWriteIndex);
		assertEquals(9000, lib.videoFrames[0].timestamp);
		assertEquals(12000, lib.videoFrames[1].timestamp);
		// 188 - 6 - 14 = 168 payload bytes: the header with its adaptation field and the 14-byte
		// PES header are excluded.
		assertEquals(188 - 6 - 14, lib.videoFrames[1].size);
		assertTrue(lib.videoKeyFrame);
		assertEquals(2, lib.audioWriteIndex);
		assertEquals(8000, lib.audioFrames[0].timestamp);
		assertEquals(12600, lib.audioFrames[1].timestamp);

		// PCM queues from the first PES after the video start, which sets the audio clock; a later
		// PES whose timestamp lags the frame count (42 samples = 78 ticks queued) sets frameCounter.
		assertEquals(12600 - GALNORIA.syncPeriod, lib.lastVideoTimestamp);
		// audioBufferFill counts 2 * 170 = 340 bytes of queued PCM.
		assertEquals(2 * 170, lib.audioBufferFill);
		assertEquals(2000, lib.frameCounter);
	}

	// Reads until a read gives nothing.
	private static Thread reader(LongSupplier read) {
		// Loops until a read returns zero or less.
		Thread t = new Thread(() -> {
			while (read.getAsLong() > 0) {
			}
		});
		t.start();
		return t;
	}

	// One TS packet starting a PES with the PTS, with the random access flag for a key frame.
	private static byte[] pes(int pid, boolean key, long pts) {
		byte[] p = table(pid);
		byte[] header = new byte[14];
		// Called with empty data, translateADTStoHeader fills the 14-byte PES header carrying the
		// given PTS.
		GALNORIA.translateADTStoHeader(header, new byte[0], 0, pts);
		if (key) {
			// 0x30 adds an adaptation field before the payload. It is 1 byte long, and 0x40 sets
			// its random access indicator, so the PES header moves from offset 4 to 6.
			p[3] = 0x30;
			p[4] = 1;
			p[5] = 0x40;
		}
		System.arraycopy(header, 0, p, key ? 6 : 4, 14);
		return p;
	}

	private static byte[] table(int pid) {
		byte[] p = new byte[188];
		p[0] = 0x47;
		// 0x40 marks a payload unit start, and the PID's upper bits share this byte; 0x10 in byte
		// 3 means payload only with continuity counter 0.
		p[1] = (byte) (0x40 | pid >> 8);
		p[2] = (byte) pid;
		p[3] = 0x10;
		return p;
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}
}
