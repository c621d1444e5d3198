package com.galnoria.jar;

// Foundation compile stub; the real class comes with the capture library.
final class FrameSyncThread extends Thread {
	FrameSyncThread(GALNORIA lib, byte unused) {
	}
}
