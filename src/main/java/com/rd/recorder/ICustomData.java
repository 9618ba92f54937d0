/*
 * A one-method contract: whatever Bitmap getBmp returns is what gets overlaid.
 */
package com.rd.recorder;

import android.graphics.Bitmap;

/**
 * Supplies the bitmap the renderer draws over the frame.
 */
interface ICustomData {
	Bitmap getBmp();
}
