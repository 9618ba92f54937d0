/*
 * Mutable holder of the previewer's settings with plain accessors and no checks, so each value
 * reads back exactly as it was set, including zero or negative sizes and levels.
 */
package com.rd.recorder;

import com.rd.recorder.model.PreviewSize;

/**
 * The previewer's settings, built from ICameraPreviewer.PreviewerConfig.
 */
class InternalRecorderConfig {

	private int videoWidth, videoHeight;
	private boolean enableFront;
	/**
	 * Null until setPreviewSize is called; getPreviewSize hands back this same object, so every
	 * caller shares one PreviewSize.
	 */
	private PreviewSize previewSize;
	private boolean enableBeautify;
	private int beautifyLevel;
	/**
	 * Stored as given, without clamping to any camera's range.
	 */
	private int exposureCompensation;
	private boolean enableLowPreview = false;
	private boolean enableLowBeautify = false;

	public void setVideoSize(int width, int height) {
		videoWidth = width;
		videoHeight = height;
	}

	public boolean isEnableFront() {
		return enableFront;
	}

	public void setEnableFront(boolean enableFront) {
		this.enableFront = enableFront;
	}

	public PreviewSize getPreviewSize() {
		return previewSize;
	}

	public void setPreviewSize(PreviewSize previewSize) {
		this.previewSize = previewSize;
	}

	public boolean isEnableBeautify() {
		return enableBeautify;
	}

	public void setEnableBeautify(boolean enableBeautify) {
		this.enableBeautify = enableBeautify;
	}

	public void setBeautifyLevel(int beautifyLevel) {
		this.beautifyLevel = beautifyLevel;
	}

	public int getExposureCompensation() {
		return exposureCompensation;
	}

	public void setExposureCompensation(int exposureCompensation) {
		this.exposureCompensation = exposureCompensation;
	}

	/**
	 * With either low mode, the preview size is the supported one nearest 640x480.
	 */
	public boolean isEnableLowPreview() {
		return enableLowPreview;
	}

	public boolean isEnableLowBeautify() {
		return enableLowBeautify;
	}
}
