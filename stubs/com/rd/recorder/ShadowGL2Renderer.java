package com.rd.recorder;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native GL renderer behind GL2Renderer's native methods, which is not rebuilt
 * here: a Robolectric shadow that does plain work from its arguments and draws nothing. It keeps
 * the arguments of the last renderPreivewData call and whether release ran.
 */
@Implements(className = "com.rd.recorder.GL2Renderer", isInAndroidSdk = false)
public class ShadowGL2Renderer {

	public static volatile int[] lastFirstIds;
	public static volatile int[] lastSecondIds;
	public static volatile double lastAmount;
	public static volatile boolean released;

	@Implementation
	protected int initilize() {
		released = false;
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		return textures[0];
	}

	@Implementation
	protected int initilizeFilter(int pass, byte[] buffer) {
		return buffer == null || buffer.length == 0 ? -1 : 0;
	}

	@Implementation
	protected int initilizeConfiguration(int[] previewSize, int degree, int maxWidth, int maxHeight) {
		return 0;
	}

	@Implementation
	protected int setCameraTarget(boolean enabled, float left, float top, float right, float bottom) {
		return 0;
	}

	@Implementation
	protected void setCameraTargetOffset(float size) {
	}

	@Implementation
	protected int renderPreivewData(int[] firstIds, int[] secondIds, double amount,
			float[] textureMatrix, int degree, int customTexture, int customVertex, float[] previewMatrix) {
		lastFirstIds = firstIds;
		lastSecondIds = secondIds;
		lastAmount = amount;
		return 0;
	}

	@Implementation
	protected int initPlayer(RdMediaPlayer[] players) {
		return 0;
	}

	@Implementation
	protected void setFacingFrontCamera(boolean facingFront, int degree) {
	}

	@Implementation
	protected void release() {
		released = true;
	}

	@Implementation
	protected void renderOSD(Bitmap bitmap, int xoffset, int yoffset) {
	}

	@Implementation
	protected void renderFrameFace(Bitmap bitmap) {
	}

	@Implementation
	protected void initilizeCustomFrameBmp(Bitmap bitmap) {
	}
}
