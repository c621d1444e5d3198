/*
 * Exposes native recording and transcoding calls as static methods, loading the transcoder library
 * when the class initializes.
 */
package com.core;

public class transcoder {
	public native static int transcode(int cnt, byte[] data);
	public native static int startrecord(String path, int width, int height);
	public native static int setpaused(int status);
	public native static int stoprecord();
	public native static int setpts(int pts);
	public native static int getrecordtime();
	
	static {
		System.loadLibrary("transcoder");
	}
}
