package com.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TranscoderTest {
	/** 6 s of H.264 + AAC TS from stubs/transcoder/build.sh, video on PID 0x11 and audio on 0x22. */
	static final String IN = "target/media/transcoder_in.ts";
	/** What read_ts_data hands out at a time: 290 TS packets. */
	static final int GROUP = 54520;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void closeRecording() {
		transcoder.stoprecord();
	}

	/** Runs ffprobe with csv output and gives its non-empty lines split at commas. */
	static List<String[]> probe(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of("ffprobe", "-v", "error", "-of", "csv=p=0"));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
		List<String[]> lines = new ArrayList<>();
		for (String l : out.split("\n"))
			if (!l.isBlank()) lines.add(l.trim().split(","));
		return lines;
	}

	@Test
	public void transcodesTsGroupsIntoMp4AndCountsRecordedSeconds() throws Exception {
		byte[] ts = Files.readAllBytes(Paths.get(IN));
		String mp4 = new File(tmp.getRoot(), "rec.mp4").getPath();
		assertEquals(0, transcoder.startrecord(mp4, 1280, 720));
		byte[] group = new byte[GROUP];
		int last = 0;
		for (int off = 0; off < ts.length; off += GROUP) {
			int n = Math.min(GROUP, ts.length - off);
			System.arraycopy(ts, off, group, 0, n);
			assertEquals(0, transcoder.transcode(n, group));
			// the input runs at a near-constant rate: seconds recorded follow the bytes fed
			int t = transcoder.getrecordtime();
			double fed = 6.0 * (off + n) / ts.length;
			assertTrue(t + " s after " + fed + " s", t >= last && t > fed - 2 && t <= fed);
			last = t;
		}
		assertTrue(last >= 5);
		assertEquals(0, transcoder.stoprecord());

		// remuxed as it came (640x360), not scaled to the record size
		List<String[]> info = probe("-show_entries", "stream=codec_name,width:format=duration", mp4);
		assertArrayEquals(new String[] {"h264", "640"}, info.get(0));
		assertArrayEquals(new String[] {"aac"}, info.get(1));
		assertEquals(6.0, Double.parseDouble(info.get(2)[0]), 0.15);
	}

	@Test
	public void startTimestampAndPauseLeaveOutTheirInputWithoutGap() throws Exception {
		byte[] ts = Files.readAllBytes(Paths.get(IN));
		int pause = 12 * GROUP, resume = 16 * GROUP;
		// the input's video frames: dts (90 kHz), byte position, key flag
		List<String[]> in = probe("-select_streams", "v", "-show_entries", "packet=dts,pos,flags", IN);
		long first = Long.parseLong(in.get(0)[0]), from = first + 90000, startKey = -1, preEnd = 0, resumeKey = -1;
		for (int i = 0; i < in.size(); i++) {
			long dts = Long.parseLong(in.get(i)[0]), pos = Long.parseLong(in.get(i)[1]);
			boolean key = in.get(i)[2].startsWith("K");
			if (startKey < 0 && key && dts >= from) startKey = dts;
			// the frame still arriving at the pause is lost with it
			if (i + 1 < in.size() && Long.parseLong(in.get(i + 1)[1]) < pause) preEnd = dts;
			if (resumeKey < 0 && key && pos >= resume) resumeKey = dts;
		}
		long frame = 3600, lastIn = Long.parseLong(in.get(in.size() - 2)[0]);
		double expected = (preEnd - startKey + frame + lastIn - resumeKey + frame) / 90000.0;

		String mp4 = new File(tmp.getRoot(), "paused.mp4").getPath();
		assertEquals(0, transcoder.setpts((int) from));
		assertEquals(0, transcoder.startrecord(mp4, 1920, 1080));
		for (int off = 0; off < ts.length; off += GROUP) {
			if (off == pause) assertEquals(0, transcoder.setpaused(1));
			if (off == resume) assertEquals(0, transcoder.setpaused(0));
			int n = Math.min(GROUP, ts.length - off);
			assertEquals(0, transcoder.transcode(n, Arrays.copyOfRange(ts, off, off + n)));
		}
		assertEquals(expected, transcoder.getrecordtime(), 1);
		assertEquals(0, transcoder.stoprecord());

		List<String[]> video = probe("-select_streams", "v", "-show_entries", "stream=duration", mp4);
		assertEquals(expected, Double.parseDouble(video.get(0)[0]), 0.1);
		// timestamps go on without a gap where the pause was: one video frame, one AAC frame apart
		double[] prev = {-1, -1}, step = {0.041, 0.025};
		for (String[] p : probe("-show_entries", "packet=stream_index,dts_time", mp4)) {
			int s = Integer.parseInt(p[0]);
			double t = Double.parseDouble(p[1]);
			assertTrue("stream " + s + ": " + prev[s] + " -> " + t, prev[s] < 0 || (t > prev[s] && t - prev[s] < step[s]));
			prev[s] = t;
		}
	}

	@Test
	public void failsWithoutFolderOrRecording() throws Exception {
		String missing = new File(tmp.getRoot(), "no/such/folder/rec.mp4").getPath();
		assertTrue(transcoder.startrecord(missing, 1920, 1080) < 0);
		assertTrue(transcoder.transcode(GROUP, new byte[GROUP]) < 0);
		assertTrue(transcoder.stoprecord() < 0);
	}
}
