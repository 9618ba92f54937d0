/*
 * Mutable holder for one camera setup; toArray packs it into five ints in a fixed order, with
 * facing as 1 or 0.
 */
package com.rd.recorder.model;

/**
 * Camera preview size, output size, frame rate and facing.
 */
public class PreviewSize {

	private int previewWidth, previewHeight;
	private int outputWidth, outputHeight;
	private int frameRate;
	private boolean facingFront;

	public void setPreviewSize(int width, int height) {
		previewWidth = width;
		previewHeight = height;
	}

	public int getPreviewWidth() {
		return previewWidth;
	}

	public int getPreviewHeight() {
		return previewHeight;
	}

	public void setOutputSize(int width, int height) {
		outputWidth = width;
		outputHeight = height;
	}

	public int getOutputWidth() {
		return outputWidth;
	}

	public int getOutputHeight() {
		return outputHeight;
	}

	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
	}

	public boolean isFacingFront() {
		return facingFront;
	}

	public void setFacingFront(boolean facingFront) {
		this.facingFront = facingFront;
	}

	/**
	 * Preview width and height, output width and height, and facing front as 1 or 0.
	 */
	public int[] toArray() {
		// frameRate is left out, so the array always has five entries, and anything reading it by
		// index depends on this order.
		return new int[] { previewWidth, previewHeight, outputWidth, outputHeight, facingFront ? 1 : 0 };
	}
}
