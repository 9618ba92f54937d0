/*
 * Static helpers for configuring an android.hardware.Camera. Helpers that take Parameters only
 * edit that object, and the caller must still apply it with Camera.setParameters.
 * setExposureCompensation reads and applies the parameters itself.
 */
package com.rd.recorder.utils;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

public class CameraUtils {

	public static boolean isSupported(String value, List<String> supported) {
		// A null list, which Camera.Parameters returns for a feature the camera lacks, counts as
		// unsupported.
		return supported != null && supported.contains(value);
	}

	/**
	 * The degrees to pass to Camera.setDisplayOrientation so the preview is upright on the current
	 * display rotation; the front camera is mirrored.
	 */
	public static int getDisplayOrientation(Context context, int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		default:
			break;
		}
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Example: a front sensor at 270 on a display at 90 gives (270 + 90) % 360 = 0, then
			// (360 - 0) % 360 = 0; the outer modulo turns 360 into 0.
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		// Example: a back sensor at 90 with the display at 270 gives (90 - 270 + 360) % 360 = 180;
		// adding 360 keeps the value non-negative.
		return (info.orientation - degrees + 360) % 360;
	}

	/**
	 * Sets the supported range with the lowest maximum that still reaches fps1000 (thousandths of a
	 * frame per second), the widest of those; nothing is set when no range reaches it.
	 */
	public static void setPreviewFpsRange(Camera.Parameters parameters, int fps1000) {
		List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
		int[] best = null;
		if (ranges != null) {
			for (int[] range : ranges) {
				// Example: for fps1000 30000 and ranges [15000,15000], [15000,30000] and
				// [10000,30000], the first is too low, and [10000,30000] wins the tie on the
				// maximum by its lower minimum.
				if (range[1] >= fps1000 && (best == null || range[1] < best[1]
						|| (range[1] == best[1] && range[0] < best[0]))) {
					best = range;
				}
			}
		}
		if (best != null) {
			parameters.setPreviewFpsRange(best[0], best[1]);
		}
	}

	/**
	 * Changes size in place to the supported size nearest it; an exact match stays.
	 */
	public static void adjustPreviewSize(Camera.Size size, List<Camera.Size> supported) {
		if (supported == null) {
			return;
		}
		Camera.Size nearest = null;
		for (Camera.Size s : supported) {
			// Distance is the sum of the width and height gaps. 1280x720 is 880 from 640x480 and
			// 1000 from 1920x1080, so 640x480 wins. On a tie the earlier size stays.
			if (nearest == null || distance(s, size) < distance(nearest, size)) {
				nearest = s;
			}
		}
		if (nearest != null) {
			size.width = nearest.width;
			size.height = nearest.height;
		}
	}

	private static int distance(Camera.Size a, Camera.Size b) {
		return Math.abs(a.width - b.width) + Math.abs(a.height - b.height);
	}

	public static void setExposureCompensation(Camera camera, int value) {
		Camera.Parameters parameters = camera.getParameters();
		// Example: with a range of -6 to 6, a request of 9 becomes 6 and -10 becomes -6.
		value = Math.max(parameters.getMinExposureCompensation(),
				Math.min(parameters.getMaxExposureCompensation(), value));
		parameters.setExposureCompensation(value);
		camera.setParameters(parameters);
	}
}
