// Stands in for the USB capture device (vendor 0xEB1A, product 0x8387): its bridge registers, I2C
// chips (EEPROM, HDMI receiver, video decoder), AC97 codec and the bulk TS stream it delivers.
package com.seltevia.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class CaptureDeviceStandIn {
	/** Made by stubs/device/build.sh: capture_WxH.ts, H.264 on PID 0x11, s16le stereo PCM on 0x12. */
	static final String MEDIA = "target/media";
	static final int EEPROM = 0xA0, HDMI_RX = 0x90, DECODER = 0xB8, WIDTH = 1920, HEIGHT = 1080;

	static volatile CaptureDeviceStandIn attached;
	private static UsbDevice usbDevice;
	/** The streams by encoded size ("1280x720"); a loop lasts loopTicks from video PTS first on. */
	private static final Map<String, Stream> streams = new HashMap<>();

	private record Stream(byte[] ts, long first, long loopTicks) {
	}

	final int[] regs = new int[0x10000];
	final Map<Integer, int[]> chips = new HashMap<>();
	private final Map<Integer, Integer> pointers = new HashMap<>();
	final int[] ac97 = new int[0x80];
	boolean claimed, detached;
	private long streamStart, sent, position = -1, segment, ticks;
	private byte[] current;
	private Stream stream = streams.get(WIDTH + "x" + HEIGHT);
	private volatile Stream selected = stream;
	private final int[] counters = new int[0x2000];

	private CaptureDeviceStandIn() {
		regs[0x0A] = 0xA3; // chip id
		regs[0x84] = 0x1F; // GPIO inputs
		int[] eeprom = new int[0x100];
		// The library reads EEPROM byte n + 100 for its offset n: sensor type 0x80 (HDMI receiver
		// with video decoder) at 0x28, saturation 0x32, contrast 0x34, brightness 0x35.
		eeprom[140] = 0x80;
		eeprom[150] = 32;
		eeprom[152] = 32;
		eeprom[153] = 128;
		chips.put(EEPROM, eeprom);
		// HDMI receiver: 5 V and sync detected, no HDCP, 1920 x 1080 at 30 frames/s, 48 kHz audio.
		int[] hdmi = new int[0x100];
		hdmi[0x10] = 0x03;
		hdmi[0x58] = WIDTH & 0xFF;
		hdmi[0x59] = WIDTH >> 8;
		hdmi[0x5A] = HEIGHT & 0xFF;
		hdmi[0x5B] = HEIGHT >> 8;
		hdmi[0x5C] = 30;
		hdmi[0x84] = 0x02;
		chips.put(HDMI_RX, hdmi);
		int[] decoder = new int[0x100];
		decoder[0x80] = 0x51;
		decoder[0x81] = 0x50;
		chips.put(DECODER, decoder);
		decoderStatus();
		resetAc97();
	}

	/** Lists the device with USB permission and installs the AAC encoder stand-in. */
	public static UsbDevice attach(Context context) {
		AacEncoderStandIn.install();
		load();
		UsbEndpoint endpoint = new UsbEndpoint(0x81, 2, 512, 0);
		UsbInterface usbInterface = new UsbInterface(0, 0, null, 0xFF, 0, 0);
		usbInterface.setEndpoints(new Parcelable[] {endpoint});
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 250);
		configuration.setInterfaces(new Parcelable[] {usbInterface});
		usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", 0xEB1A, 0x8387, 0xEF, 2, 1, "Capture",
				"USB capture", "1.00", new UsbConfiguration[] {configuration}, "0001", false, false,
				false, false, true).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "0001";
					}
				});
		attached = new CaptureDeviceStandIn();
		shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(usbDevice, true);
		return usbDevice;
	}

	/** Unplugs the device: it leaves the list and its open connection stops answering. */
	public static void detach(Context context) {
		CaptureDeviceStandIn device = attached;
		attached = null;
		if (device != null) {
			synchronized (device) {
				device.detached = true;
				device.notifyAll();
			}
			shadowOf(context.getSystemService(UsbManager.class)).removeUsbDevice(usbDevice);
		}
	}

	/** Request 0 reads or writes bridge registers from index on; request 2 is an I2C transfer. */
	synchronized int control(int type, int request, int index, byte[] buffer, int offset, int length) {
		if (detached)
			return -1;
		boolean in = (type & 0x80) != 0;
		if (request == 0) {
			for (int i = 0; i < length; i++) {
				if (in)
					buffer[offset + i] = (byte) (index + i == 0x43 ? 0 : regs[index + i]); // AC97 never busy
				else
					writeRegister(index + i, buffer[offset + i] & 0xFF);
			}
			return length;
		}
		int[] chip = chips.get(index);
		if (request != 2 || chip == null)
			return -1;
		// The EEPROM takes a 16-bit address, the other chips an 8-bit one; a write sets the address
		// and stores any data after it, a read returns bytes from there on.
		int addressBytes = index == EEPROM ? 2 : 1;
		int pointer = pointers.getOrDefault(index, 0);
		for (int i = 0; i < length; i++) {
			if (in) {
				buffer[offset + i] = (byte) chip[pointer++ & 0xFF];
			} else if (i < addressBytes) {
				pointer = (i == 0 ? 0 : pointer << 8) | buffer[offset + i] & 0xFF;
			} else {
				chip[pointer++ & 0xFF] = buffer[offset + i] & 0xFF;
			}
		}
		pointers.put(index, pointer);
		if (index == DECODER)
			decoderStatus();
		return length;
	}

	private void writeRegister(int address, int value) {
		int old = regs[address];
		regs[address] = value;
		if (address == 0x42) {
			// AC97 access: bit 7 reads the codec register into 0x40/0x41, else 0x40/0x41 are written.
			int register = value & 0x7E;
			if ((value & 0x80) != 0) {
				int data = register == 0x26 ? ac97[register] | 0x0F : ac97[register]; // ready bits
				regs[0x40] = data & 0xFF;
				regs[0x41] = data >> 8;
			} else if (register == 0) {
				resetAc97();
			} else {
				ac97[register] = regs[0x40] | regs[0x41] << 8;
			}
		} else if (address == 0x12 && (value & ~old & 0x40) != 0) {
			// Bit 6 of register 0x12 turns the TS stream on; its timing restarts from now.
			streamStart = System.nanoTime();
			sent = 0;
			notifyAll();
		} else if (address >= 0x30 && address <= 0x33) {
			// Scaler: the window (0x1B/0x1E/0x1F, 4-pixel steps) times 4096 / (4096 + 0x30/0x31, or
			// 0x32/0x33 for the height) is the encoded size; the stream of that size, if any, follows.
			int width = ((regs[0x1B] & 4) << 7 | (regs[0x1B] & 1) << 8 | regs[0x1E]) * 4;
			int height = ((regs[0x1B] & 2) << 7 | regs[0x1F]) * 4;
			selected = streams.getOrDefault(width * 4096 / (4096 + (regs[0x30] | regs[0x31] << 8)) + "x"
					+ height * 4096 / (4096 + (regs[0x32] | regs[0x33] << 8)), selected);
		}
	}

	private void resetAc97() {
		Arrays.fill(ac97, 0);
		ac97[0x02] = 0x8000; // master muted
		ac97[0x32] = 48000; // ADC rate
	}

	// The decoder's status follows its input and standard registers: the NTSC source is wired to
	// composite input AIP1A; autoswitch (0x28 = 0) finds NTSC, otherwise the forced standard shows.
	private void decoderStatus() {
		int[] decoder = chips.get(DECODER);
		decoder[0x88] = (decoder[0x00] & 0x03) == 0 ? 0x0E : 0x00;
		decoder[0x8C] = decoder[0x28] == 0 ? 0x80 : (decoder[0x28] / 2 - 1) << 1;
	}

	synchronized void claim(boolean claim) {
		claimed = claim && !detached;
	}

	/**
	 * Delivers the looped stream at its own rate while register 0x12 bit 6 is set; otherwise waits
	 * up to the timeout and fails, as a NAKed bulk transfer does. An interrupt ends the wait.
	 */
	int bulk(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		long due;
		try {
			synchronized (this) {
				long end = System.currentTimeMillis() + timeout;
				while (!detached && claimed && (regs[0x12] & 0x40) == 0 && System.currentTimeMillis() < end)
					wait(Math.max(1, end - System.currentTimeMillis()));
				if (detached || !claimed || endpoint == null || endpoint.getAddress() != 0x81
						|| (regs[0x12] & 0x40) == 0)
					return -1;
				sent += length;
				due = streamStart + sent * 1000000000L / (stream.ts.length * 90000L / stream.loopTicks);
			}
			long wait = due - System.nanoTime();
			if (wait > 0)
				Thread.sleep(wait / 1000000, (int) (wait % 1000000));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return -1;
		}
		for (int i = 0; i < length; i++) {
			position++;
			if (position % 188 == 0)
				current = packet(position / 188);
			buffer[offset + i] = current[(int) (position % 188)];
		}
		return length;
	}

	// Packet k of the endless stream. The stream in play began at packet segment, its timestamps
	// shifted on by ticks, and each loop shifts PCR, PTS and DTS on by the loop's length. After a
	// scaler change the other stream starts (with its key frame) in place of the next video frame
	// that follows a whole audio PES, taking that frame's timestamp. Continuity counters run on per
	// PID, so nothing breaks.
	private byte[] packet(long k) {
		int count = stream.ts.length / 188, index = (int) ((k - segment) % count) * 188;
		byte[] p = Arrays.copyOfRange(stream.ts, index, index + 188);
		long shift = ticks + (k - segment) / count * stream.loopTicks;
		int pid = (p[1] & 0x1F) << 8 | p[2] & 0xFF, control = p[3] >> 4 & 3, offset = 4;
		if (control >= 2) {
			if ((p[4] & 0xFF) > 0 && (p[5] & 0x10) != 0) {
				long base = ((p[6] & 0xFFL) << 25 | (p[7] & 0xFFL) << 17 | (p[8] & 0xFFL) << 9
						| (p[9] & 0xFFL) << 1 | (p[10] & 0xFFL) >> 7) + shift;
				p[6] = (byte) (base >> 25);
				p[7] = (byte) (base >> 17);
				p[8] = (byte) (base >> 9);
				p[9] = (byte) (base >> 1);
				p[10] = (byte) (base << 7 & 0x80 | p[10] & 0x7F);
			}
			offset = 5 + (p[4] & 0xFF);
		}
		if (pesStart(p, offset)) {
			if (pid == 0x11 && selected != stream && audioEnds(index)) {
				ticks = readTimestamp(p, offset + 9) + shift - selected.first;
				stream = selected;
				segment = k;
				return packet(k);
			}
			if ((p[offset + 7] & 0x80) != 0)
				writeTimestamp(p, offset + 9, readTimestamp(p, offset + 9) + shift);
			if ((p[offset + 7] & 0x40) != 0)
				writeTimestamp(p, offset + 14, readTimestamp(p, offset + 14) + shift);
		}
		p[3] = (byte) (p[3] & 0xF0 | ((control & 1) != 0 ? counters[pid]++ : counters[pid] - 1) & 0x0F);
		return p;
	}

	// Whether the next audio packet from byte i of the stream in play starts a PES.
	private boolean audioEnds(int i) {
		for (; i < stream.ts.length; i += 188)
			if ((stream.ts[i + 1] & 0x1F) == 0 && stream.ts[i + 2] == 0x12)
				return (stream.ts[i + 1] & 0x40) != 0;
		return true;
	}

	private static boolean pesStart(byte[] p, int offset) {
		return (p[1] & 0x40) != 0 && (p[3] & 0x10) != 0 && offset + 14 <= 188 && p[offset] == 0
				&& p[offset + 1] == 0 && p[offset + 2] == 1;
	}

	private static long readTimestamp(byte[] p, int i) {
		return (p[i] & 0x0EL) << 29 | (p[i + 1] & 0xFFL) << 22 | (p[i + 2] & 0xFEL) << 14
				| (p[i + 3] & 0xFFL) << 7 | (p[i + 4] & 0xFFL) >> 1;
	}

	private static void writeTimestamp(byte[] p, int i, long value) {
		p[i] = (byte) (p[i] & 0xF1 | value >> 29 & 0x0E);
		p[i + 1] = (byte) (value >> 22);
		p[i + 2] = (byte) (value >> 14 | 1);
		p[i + 3] = (byte) (value >> 7);
		p[i + 4] = (byte) (value << 1 | 1);
	}

	/** Reads the streams once, each named by its size. */
	private static synchronized void load() {
		if (!streams.isEmpty())
			return;
		try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(MEDIA), "capture_*x*.ts")) {
			for (Path file : files) {
				String name = file.getFileName().toString();
				streams.put(name.substring(8, name.length() - 3), read(Files.readAllBytes(file)));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The muxer's SDT shares PID 0x11 with the video; the device sends no SDT, so those packets
	 * become null packets. The loop lasts as long as its video: from the first frame's PTS to the
	 * last one's plus one frame.
	 */
	private static Stream read(byte[] data) {
		long first = -1, last = -1, previous = -1;
		for (int i = 0; i + 188 <= data.length; i += 188) {
			byte[] p = Arrays.copyOfRange(data, i, i + 188);
			int pid = (p[1] & 0x1F) << 8 | p[2] & 0xFF;
			int offset = (p[3] & 0x20) != 0 ? 5 + (p[4] & 0xFF) : 4;
			if (pid == 0x11 && (p[1] & 0x40) != 0 && offset < 187 && p[offset] == 0 && p[offset + 1] == 0x42) {
				Arrays.fill(data, i + 4, i + 188, (byte) 0xFF);
				data[i + 1] = 0x1F;
				data[i + 2] = (byte) 0xFF;
				data[i + 3] = 0x10;
			} else if (pid == 0x11 && pesStart(p, offset)) {
				previous = last;
				last = readTimestamp(p, offset + 9);
				if (first < 0)
					first = last;
			}
		}
		return new Stream(data, first, last - first + last - previous);
	}
}
