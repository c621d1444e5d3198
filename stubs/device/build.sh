#!/bin/sh
# Makes OUTDIR/media/capture_WxH.ts, the bulk streams of the capture device stand-in for the sizes
# its scaler gives from a 1920x1080 source: 4 s of H.264 test picture (PID 0x11) and a 48 kHz
# 16-bit stereo PCM tone (private PES, PID 0x12), 3 Mbit/s CBR.
set -e
OUT=${1:?usage: build.sh OUTDIR}
mkdir -p "$OUT/media"
for size in 1920x1080 1280x720; do
	ts=$OUT/media/capture_$size.ts
	[ -s "$ts" ] && continue
	ffmpeg -nostdin -hide_banner -loglevel error -y -f lavfi -i testsrc=size=$size:rate=30 \
		-f lavfi -i sine=frequency=440:sample_rate=48000 -t 4 \
		-c:v libx264 -preset veryfast -bf 0 -g 30 -b:v 1200k -maxrate 1200k -bufsize 600k -pix_fmt yuv420p \
		-c:a pcm_s16le -ac 2 -streamid 0:0x11 -streamid 1:0x12 -f mpegts -muxrate 3000k "$ts.tmp"
	mv "$ts.tmp" "$ts"
done
