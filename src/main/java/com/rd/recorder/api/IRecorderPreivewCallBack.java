/*
 * Receives raw camera preview bytes, NV21 frames in the tests.
 */
package com.rd.recorder.api;

public interface IRecorderPreivewCallBack {

	/**
	 * A camera frame of width by height; null with 0, 0 when its length does not match.
	 */
	void onPreviewFrame(byte[] data, int width, int height);
}
