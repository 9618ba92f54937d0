/*
 * Picks a low-mode preview size by snapping 640x480 to the nearest supported size.
 */
package com.rd.recorder;

import android.hardware.Camera;

import com.rd.recorder.utils.CameraUtils;

import java.util.List;

class PreviewSizeHelper {

	/**
	 * The supported size nearest 640x480, or null when none is supported.
	 */
	static Camera.Size findLowPreviewSize(Camera camera, List<Camera.Size> supported) {
		if (supported == null || supported.isEmpty()) {
			return null;
		}
		// Camera.Size is a non-static inner class, hence the camera instance.
		Camera.Size size = camera.new Size(640, 480);
		CameraUtils.adjustPreviewSize(size, supported);
		return size;
	}
}
