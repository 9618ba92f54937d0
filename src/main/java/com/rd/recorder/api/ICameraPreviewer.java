/*
 * Public contract of the camera previewer. It is set up once through initialize with a
 * PreviewerConfig and a callback, runs the camera between startPreview and stopPreview, and ends
 * with onDestroy. The remaining methods adjust the open camera, flash, exposure, zoom or rendered
 * effects. Setters that return ICameraPreviewer allow chained calls, as the tests do with
 * setCameraZoomHandler.
 */
package com.rd.recorder.api;

import android.content.Context;
import android.hardware.Camera;

import java.util.List;

public interface ICameraPreviewer {

	/**
	 * A 0x0 output makes the renderer's surface fail, which is reported as onPrepared -1 in the
	 * tests.
	 */
	class PreviewerConfig {
		public int outputWidth;
		public int outputHeight;
		public boolean isEnableFront;
	}

	interface ICameraPreviewerCallback {
		/**
		 * 1 when the renderer is ready, -1 when its surface fails, -301 for a second initialize.
		 */
		void onPrepared(ICameraPreviewer previewer, int result, String message);

		/**
		 * -2 when the camera fails to open.
		 */
		void onCamera(ICameraPreviewer previewer, int result, String message);

		void onPreviewFrame(ICameraPreviewer previewer, int format, byte[] data, int width, int height);
	}

	/**
	 * Handed each camera the previewer opens, then asked to initialize zoom; the tests expect the
	 * camera's zoom to end up at getZoomValue.
	 */
	interface ICameraZoomHandler {
		void setMainCamera(Camera camera);

		void initializeZoom();

		int getZoomValue();
	}

	void initialize(Context context, PreviewerConfig config, ICameraPreviewerCallback cb);

	void startPreview();

	void stopPreview();

	void onDestroy();

	boolean switchCamera();

	void cameraAutoFocus();

	ICameraPreviewer enableBeautify(boolean enabled);

	boolean isBeautifyEnabled();

	ICameraPreviewer setBeautifyLevel(int level);

	ICameraPreviewer setCameraZoomHandler(ICameraZoomHandler zoomer);

	boolean isFacingFront();

	boolean getFlashMode();

	boolean setFlashMode(boolean flashOn);

	List<String> getSupportedColorEffects();

	ICameraPreviewer setColorEffect(String effect);

	ICameraPreviewer setColorEffect(String effect1, String effect2, double amount);

	int getMinExposureCompensation();

	int getMaxExposureCompensation();

	boolean setExposureCompensation(int value);

	int getExposureCompensation();

	ICameraPreviewer setPreviewCallBack(IRecorderPreivewCallBack callback);

	ICameraPreviewer setTextureCallBack(IRecorderTextureCallBack callback);
}
