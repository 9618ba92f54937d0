/*
 * Runs a full previewer session the way an app would and prints each result instead of asserting.
 * It registers two cameras at orientation 90, sets a zoom handler and a preview callback, and
 * starts preview from inside onPrepared once the result is 1. After the loopers drain, it feeds
 * one frame, then changes the effect, the flash and the camera. Finally it stops and destroys the
 * previewer.
 */
package com.rd.recorder.example;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import com.rd.recorder.RecorderManager;
import com.rd.recorder.api.ICameraPreviewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

/**
 * An app's use of the previewer, on Robolectric as its Android host:
 * mvn -q test -Dtest=PreviewExample
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewExample {

	@Test
	public void preview() {
		// The host's part: a back and a front camera.
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			// The loop index doubles as facing, since CAMERA_FACING_BACK is 0 and
			// CAMERA_FACING_FRONT is 1.
			info.facing = id;
			info.orientation = 90;
			ShadowCamera.addCameraInfo(id, info);
		}
		// A one-element array lets the anonymous zoom handler store the opened camera through a
		// final local.
		final Camera[] opened = new Camera[1];
		ICameraPreviewer previewer = RecorderManager.createCameraPreviewer();
		previewer.setCameraZoomHandler(new ICameraPreviewer.ICameraZoomHandler() {
			@Override
			public void setMainCamera(Camera camera) {
				opened[0] = camera;
			}

			@Override
			public void initializeZoom() {
			}

			@Override
			public int getZoomValue() {
				return 0;
			}
		});
		previewer.setPreviewCallBack((data, width, height) -> System.out.println(
				"onPreviewFrame " + width + "x" + height + ", " + (data == null ? 0 : data.length) + " bytes"));
		ICameraPreviewer.PreviewerConfig config = new ICameraPreviewer.PreviewerConfig();
		config.outputWidth = 640;
		config.outputHeight = 360;
		previewer.initialize(RuntimeEnvironment.getApplication(), config,
				new ICameraPreviewer.ICameraPreviewerCallback() {
					@Override
					public void onPrepared(ICameraPreviewer p, int result, String message) {
						System.out.println("onPrepared " + result);
						// Starting only on 1 skips the -1 and -301 failure results.
						if (result == 1) {
							p.startPreview();
						}
					}

					@Override
					public void onCamera(ICameraPreviewer p, int result, String message) {
						System.out.println("onCamera " + result);
					}

					@Override
					public void onPreviewFrame(ICameraPreviewer p, int format, byte[] data, int width, int height) {
						System.out.println("onPreviewFrame format " + format + ", " + width + "x" + height);
					}
				});
		// Idling runs onPrepared, which calls startPreview, so a camera is open after this.
		idle();
		// The host delivers one NV21 frame of the camera's preview size.
		Camera.Size size = opened[0].getParameters().getPreviewSize();
		// width * height * 3 / 2 is the length that reaches the preview callback with data; a
		// buffer of any other length arrives there as null.
		shadowOf(opened[0]).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		System.out.println("getSupportedColorEffects " + previewer.getSupportedColorEffects());
		previewer.setColorEffect("5");
		System.out.println("setFlashMode(true) " + previewer.setFlashMode(true) + ", getFlashMode " + previewer.getFlashMode());
		System.out.println("switchCamera " + previewer.switchCamera() + ", isFacingFront " + previewer.isFacingFront());
		idle();
		previewer.stopPreview();
		previewer.onDestroy();
		// The renderer's release posted by onDestroy runs only when the loopers are drained.
		idle();
		System.out.println("stopped and destroyed");
	}

	private static void idle() {
		// Three passes, as in the tests, because draining one looper can post work to another.
		for (int i = 0; i < 3; i++) {
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				shadowOf(looper).idle();
			}
		}
	}
}
