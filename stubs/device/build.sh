#!/bin/sh
# Makes OUTDIR/media/capture.ts, the bulk stream of the capture device stand-in: 4 s of H.264 test
# picture (PID 0x11) and a 48 kHz 16-bit stereo PCM tone (private PES, PID 0x12), 3 Mbit/s CBR.
set -e
OUT=${1:?usage: build.sh OUTDIR}
mkdir -p "$OUT/media"
[ -s "$OUT/media/capture.ts" ] && exit 0
ffmpeg -nostdin -hide_banner -loglevel error -y -f lavfi -i testsrc=size=640x360:rate=30 \
	-f lavfi -i sine=frequency=440:sample_rate=48000 -t 4 \
	-c:v libx264 -preset veryfast -bf 0 -g 30 -b:v 1200k -maxrate 1200k -bufsize 600k -pix_fmt yuv420p \
	-c:a pcm_s16le -ac 2 -streamid 0:0x11 -streamid 1:0x12 -f mpegts -muxrate 3000k "$OUT/media/capture.tmp"
mv "$OUT/media/capture.tmp" "$OUT/media/capture.ts"
