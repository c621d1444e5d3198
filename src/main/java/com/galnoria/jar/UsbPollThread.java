package com.galnoria.jar;

// Foundation compile stub; the real class comes with the capture library.
final class UsbPollThread extends Thread {
	UsbPollThread(GALNORIA lib, byte unused) {
	}
}
