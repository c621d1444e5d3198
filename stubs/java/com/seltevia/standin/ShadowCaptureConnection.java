// Stands in for the USB connection (UsbDeviceConnection) under Robolectric: its transfers go to
// the capture device stand-in that was attached when the connection was opened.
package com.seltevia.standin;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class ShadowCaptureConnection {
	private final CaptureDeviceStandIn device = CaptureDeviceStandIn.attached;
	private volatile boolean closed;

	@Implementation
	protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
		if (device == null || closed || usbInterface.getId() != 0)
			return false;
		device.claim(true);
		return device.claimed;
	}

	@Implementation
	protected boolean releaseInterface(UsbInterface usbInterface) {
		if (device != null)
			device.claim(false);
		return device != null;
	}

	@Implementation
	protected void close() {
		releaseInterface(null);
		closed = true;
	}

	/**
	 * The value and timeout arguments never reach the device here, whereas the platform call sends
	 * value in the setup packet and honours the timeout.
	 */
	@Implementation
	protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
		return device == null || closed ? -1 : device.control(type, request, index, buffer, 0, length);
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return device == null || closed ? -1 : device.bulk(endpoint, buffer, 0, length, timeout);
	}
}
