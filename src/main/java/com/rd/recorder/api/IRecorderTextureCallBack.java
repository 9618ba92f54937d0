/*
 * A per-frame hook for replacing the drawn texture; in the tests the matrix has 16 floats and type
 * is 1.
 */
package com.rd.recorder.api;

public interface IRecorderTextureCallBack {

	/**
	 * Called on the renderer thread for each frame with the camera texture; returns the texture to
	 * draw, or textureId itself to draw the camera frame.
	 */
	int onDrawFrame(int textureId, float[] textureMatrix, int type);
}
