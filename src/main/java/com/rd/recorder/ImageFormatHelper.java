/*
 * Keeps in one place the ImageFormat constant used when an ImageReader is created.
 */
package com.rd.recorder;

import android.graphics.ImageFormat;

class ImageFormatHelper {

	/**
	 * The ImageReader format: 4:2:0 YUV planes at 12 bits per pixel.
	 */
	static int getReaderFormat() {
		return ImageFormat.YUV_420_888;
	}
}
