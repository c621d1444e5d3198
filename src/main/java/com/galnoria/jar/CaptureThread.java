/*
 * Pulls data from the device's bulk IN endpoint on its own thread and appends full-size transfers
 * to the shared videoOutBuffer under videoOutLock. Interface 0 is claimed and setupSensor runs
 * before the endpoint scan, and the loop lasts while lib.running holds. On exit the interface is
 * released and the connection closed, then cleanMemory runs under usbLock.
 */
package com.galnoria.jar;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

final class CaptureThread extends Thread {
	final GALNORIA lib;

	CaptureThread(GALNORIA lib) {
		this.lib = lib;
	}

	@Override
	public final void run() {
		UsbEndpoint epBulk = null;
		UsbInterface usbIf = null;
		boolean haveBulkEndpoint = false;

		if (lib.usbDevice != null) {
			usbIf = lib.usbDevice.getInterface(0);
			// Force is true, so Android detaches any kernel driver bound to interface 0 before
			// claiming it.
			lib.usbConnection.claimInterface(usbIf, true);

			GALNORIA.setupSensor(lib);
			
			for (int j = 0; j < usbIf.getEndpointCount(); ++j) {
				UsbEndpoint tempEndpoint = usbIf.getEndpoint(j);
				// If several bulk IN endpoints match, the last one is used.
				if ((tempEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
						&& (tempEndpoint.getDirection() == UsbConstants.USB_DIR_IN)) {
					haveBulkEndpoint = true;
					epBulk = tempEndpoint;
				}
			}

			if (haveBulkEndpoint == false) {
				if (GALNORIA.debugLog == true)
					Log.d("eMPIA Lib", "Cann't find bulk endpoint!!!");
				lib.onBulkEndpointNotFound();
			}

			byte[] buffer = new byte[GALNORIA.bulkTransferSize];
			int length;
			while (lib.running) {
				// Blocks up to 5000 ms and returns the byte count, or a negative value on failure
				// or timeout, which takes the else branch.
				length = lib.usbConnection.bulkTransfer(epBulk, buffer,
						buffer.length, 5000);
				// Only transfers that fill the whole buffer are stored; for example, a 512-byte
				// read is dropped.
				if (length == GALNORIA.bulkTransferSize) {
					// mutex
					synchronized (GALNORIA.videoOutLock) {
						// Wraps the write index to zero at videoOutBufferSize, so later data
						// overwrites what was there.
						if (lib.tsWriteCount >= GALNORIA.videoOutBufferSize) {
							lib.tsWriteCount = 0;
							if (GALNORIA.debugLog == true)
								Log.d("eMPIA Lib", "ts_buf Overflow!!!");
						}
						try {
							System.arraycopy(buffer, 0, lib.videoOutBuffer,
									lib.tsWriteCount, length);
							lib.tsWriteCount += length;
						} catch (NullPointerException e) {
							if (GALNORIA.debugLog == true)
								Log.d("eMPIA Lib", "ts_buf = null !!!");
						}
					}
				} else {
					if (GALNORIA.debugLog == true)
						Log.d("eMPIA Lib", "length != 16360, length : " + length);

					if (lib.tsStarted) {
						synchronized (GALNORIA.audioLock) {
							// Sets lastVideoTimestamp to -1 only once the stream has started,
							// marking the gap a short transfer leaves.
							lib.lastVideoTimestamp = -1;
						}
					}
				}
			}
			
			lib.usbConnection.releaseInterface(lib.usbDevice.getInterface(0));
	        lib.usbConnection.close();
	        
			synchronized (GALNORIA.usbLock) {
				// Clean memory
				lib.cleanMemory();
			}

			if (GALNORIA.debugLog == true)
				Log.d("eMPIA Lib", "CaptureThread , clean memory");
		} else {
			if (GALNORIA.debugLog == true)
				Log.d("eMPIA Lib", "Cann't find eMPIA device!!!");
		}
	}
}
