#!/bin/sh
# Builds OUTDIR/native/libaacenc.so, the stand-in for the platform AAC encoder (libavcodec "aac").
set -e
OUT=${1:?usage: build.sh OUTDIR}
JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
mkdir -p "$OUT/native"
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
	$(pkg-config --cflags libavcodec libavutil) -o "$OUT/native/libaacenc.so" \
	"$(dirname "$0")/aacenc.c" $(pkg-config --libs libavcodec libavutil)
