#!/bin/sh
# Builds the transcoder stand-in OUTDIR/native/libtranscoder.so and its test input OUTDIR/media/transcoder_in.ts.
set -e
src=$(dirname "$0")
out=${1:?usage: build.sh OUTDIR}
mkdir -p "$out/native" "$out/media"
jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
so=$out/native/libtranscoder.so
if [ ! "$so" -nt "$src/transcoder.c" ]; then
	gcc -shared -fPIC -O2 -Wall -o "$so" "$src/transcoder.c" -I"$jh/include" -I"$jh/include/linux" \
		$(pkg-config --cflags --libs libavformat libavcodec libavutil) -lpthread
fi
# 6 s of H.264 + AAC in MPEG-TS, laid out like the capture library's read_ts_data stream
# (video on PID 0x11, audio on PID 0x22).
ts=$out/media/transcoder_in.ts
if [ ! -s "$ts" ]; then
	ffmpeg -v error -y -f lavfi -i testsrc=size=640x360:rate=25:duration=6 \
		-f lavfi -i sine=frequency=440:sample_rate=48000:duration=6 \
		-vf noise=alls=30:allf=t -c:v libx264 -preset veryfast -b:v 1500k -maxrate 1500k -bufsize 500k -g 10 -pix_fmt yuv420p -c:a aac -ac 2 -b:a 96k \
		-f mpegts -streamid 0:0x11 -streamid 1:0x22 "$ts.part"
	mv "$ts.part" "$ts"
fi
