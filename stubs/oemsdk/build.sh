#!/bin/sh
# Builds OUTDIR/native/liboemsdk.so, the stand-in for the capture library's native half.
set -e
OUT=${1:?usage: build.sh OUTDIR}
JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
mkdir -p "$OUT/native"
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
	-o "$OUT/native/liboemsdk.so" "$(dirname "$0")/oemsdk.c"
