/*
 * Drives a camera preview on a GL surface: a SurfaceTexture wraps a texture created by native
 * code, and native methods apply crop, colour effects, filters and overlays, then draw each camera
 * frame. The view's GL callbacks move renderState from 1 through 2 to 3. State 2 waits for
 * positive frame and surface sizes and configures the native side; state 3 latches and renders
 * each frame. A RendererHost supplies sizes, rotation, players, filters, locks and callbacks, and
 * is told when the renderer is ready and after each frame. Dirty flags set by other calls are
 * consumed on the next drawn frame, and a Handler passes custom bitmaps from ICustomData to native
 * code.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;

import com.rd.lib.utils.LogUtil;
import com.rd.recorder.api.IRecorderTextureCallBack;
import com.rd.recorder.model.PreviewSize;
import com.rd.recorder.widget.GLSurfaceView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GL2Renderer implements GLSurfaceView.Renderer {
	private static String TAG = "GL2Renderer";
	int surfaceWidth, surfaceHeight;
	private int frameWidth, frameHeight;
	private boolean facingFront;
	private final float[] texMatrix = new float[16];
	private boolean cameraDirty = false;
	private boolean playerDirty = false;
	/**
	 * 1 after surface creation, 2 while waiting to configure, 3 while rendering; drawFrame
	 * advances it, and updatePreviewSize pulls 3 back to 2 to force reconfiguration.
	 */
	private int renderState;
	private RendererHost host;
	private int m_nNativeHandle;
	private SurfaceTexture surfaceTexture;
	private int textureId;
	/**
	 * Sent to the native renderer on every state-3 frame, together with secondIds and the blend
	 * amount, which starts at 1.
	 */
	private int[] firstIds;
	private int[] secondIds = null;
	private double amount = 1;

	/**
	 * Everything the renderer needs from outside: sizes, rotation, crop, players, filters, locks
	 * and frame callbacks.
	 */
	interface RendererHost {
		void onSurfaceReady(SurfaceTexture surfaceTexture, EGLContext sharedEGLContext, int textureId);

		void onRendererDestroy();

		boolean isBeautifyEnabled();

		void setRenderState(int state);

		PreviewSize getPreviewSize();

		void setProcessing(boolean isProcessing);

		void onRendererReady();

		void onViewportChanged();

		void onSizeChanged();

		RectF getCropRect();

		float getCameraOffset();

		RdMediaPlayer[] getPlayers();

		int getDegree();

		RecorderManager.RecordSize getConfig();

		IRecorderTextureCallBack getTextureCallback();

		Object getLock();

		boolean isStopped();

		int getOrientation();

		float[] getPreviewMatrix();

		Bitmap getFrameBitmap();

		boolean isFrameSkipped();

		void onFrameDone();

		void onFrameRendered(EGLContext sharedEGLContext, SurfaceTexture surfaceTexture, final ColorEffectParams previewCallbackParams);

		String[] getFilterNames() throws IOException;

		List<String> addColorEffect(int id, boolean isCover);

		InputStream openFilter(String fileName) throws IOException;

		void onNoFilters();

	}

	public void setColorEffects(int[] firstIds) {
		this.firstIds = firstIds;

	}

	public void blendColorEffects(int[] firstIds, int[] secondIds, double amount) {
		this.firstIds = firstIds;
		this.secondIds = secondIds;
		this.amount = amount;

	}

	/**
	 * Reads slot 0 only, so an array given to setColorEffects needs at least one element; 0 means
	 * no array is set.
	 */
	public int getColorEffect() {
		if (firstIds != null)
			return firstIds[0];
		else
			return 0;
	}

	/**
	 * With beautify enabled, the array gets a second slot holding the beautify program 65538; slot 0
	 * is the colour effect read by getColorEffect.
	 */
	public GL2Renderer(RendererHost rootRendererHost) {
		host = rootRendererHost;
		if (host.isBeautifyEnabled()) {
			firstIds = new int[2];
			firstIds[1] = 65538;
		} else {
			firstIds = new int[1];
		}
	}

	public SurfaceTexture getSurfaceTexture() {
		return surfaceTexture;
	}

	/**
	 * Applied to native code at once with the host's current degree, and also kept for the size
	 * configuration built in state 2.
	 */
	public void setFacingFront(boolean facingFront) {
		this.facingFront = facingFront;
		setFacingFrontCamera(this.facingFront, host.getDegree());

	}

	private void setRenderState(int status) {
		host.setRenderState(status);
	}

	/**
	 * With both sizes at -1, state 2 returns early on each frame until updatePreviewSize stores
	 * real sizes.
	 */
	public void resetPreviewSize() {
		frameWidth = frameHeight = -1;
	}

	private ICustomData customData;

	public void setCustomData(ICustomData customData) {
		this.customData = customData;
	}

	private void initTextureCallback() {
	}

	@Override
	@SuppressLint("NewApi")
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		if (host.getTextureCallback() != null)
			initTextureCallback();
		// The native initilize returns the texture id that the SurfaceTexture wraps, so it must
		// run before the SurfaceTexture is created and before filters are loaded.
		textureId = initilize();
		surfaceTexture = new SurfaceTexture(textureId);
		renderState = 1;
		loadFilters();
		// EGL14 needs API 17, so on older devices the host never gets onSurfaceReady.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			host.onSurfaceReady(surfaceTexture, EGL14.eglGetCurrentContext(), textureId);
		setRenderState(1);
		host.onRendererReady();
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		surfaceWidth = width;
		surfaceHeight = height;
		host.setProcessing(false);
		host.onViewportChanged();
		// A paused flag makes the next state-3 frame blank, so no frame is drawn with the old
		// viewport.
		setPaused(true);
		updatePreviewSize();
		host.onSizeChanged();
		// Both flags make the next drawFrame reapply the crop target and re-send the players to
		// native code for the new size.
		playerDirty = true;
		cameraDirty = true;
	}

	private void updatePlayers() {
		if (host.getPlayers() != null)
			initPlayer(host.getPlayers());
	}

	/**
	 * 更新预览大小
	 */
	public void updatePreviewSize() {
		// Holds the same lock as the state-2 configuration, so that step never reads a
		// half-updated width and height.
		synchronized (lock) {
			PreviewSize size = host.getPreviewSize();
			int r = host.getDegree();
			if (renderState > 2)
				renderState = 2;
			// At 90 or 270 degrees the preview axes swap, so a 1280x720 preview gives a frame 720
			// wide and 1280 high; at 0 or 180 the sizes stay 1280x720.
			if (r % 180 != 0) {
				frameWidth = size.getPreviewHeight();
				frameHeight = size.getPreviewWidth();
			} else {
				frameWidth = size.getPreviewWidth();
				frameHeight = size.getPreviewHeight();
			}
			if (renderState >= 2)
				renderState = 2;
			setRenderState(1);
		}
	}

	@Override
	public void onSurfaceDestroyed(GL10 gl) {
		host.onRendererDestroy();
		// The listener is cleared before release, so no frame-available callback arrives for a
		// released texture.
		if (surfaceTexture != null) {
			surfaceTexture.setOnFrameAvailableListener(null);
			surfaceTexture.release();
			surfaceTexture = null;
		}
		release();
	}

	public boolean paused = false;

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	private Bitmap customBitmap = null;
	private boolean ready = true;

	/**
	 * Posted on each state-3 frame that has no texture callback. When customData returns a new
	 * bitmap, the bitmap held before it is recycled. A null or recycled bitmap, or no customData,
	 * clears the native overlay.
	 */
	private Runnable bitmapLoader = new Runnable() {

		@Override
		public void run() {
			if (customData != null) {
				Bitmap bitmap = customData.getBmp();
				if (bitmap != null && (!bitmap.isRecycled())) {
					if (customBitmap != null && bitmap != customBitmap) {
						if (!customBitmap.isRecycled()) {
							customBitmap.recycle();
						}
					}
					handler.obtainMessage(MSG_SET_BITMAP, bitmap).sendToTarget();
					customBitmap = bitmap;
				} else {
					handler.obtainMessage(MSG_CLEAR_BITMAP).sendToTarget();
				}
			} else {
				handler.obtainMessage(MSG_CLEAR_BITMAP).sendToTarget();
			}
		}
	};
	public boolean hasCustomBitmap = false;

	private final int MSG_SET_BITMAP = 0x38;
	private final int MSG_CLEAR_BITMAP = 0x39;

	/**
	 * Built with no looper argument, so it runs on the looper of the thread that constructs the
	 * renderer; both cases change native state under the renderer's monitor.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_SET_BITMAP:
				synchronized (GL2Renderer.this) {
					initilizeCustomFrameBmp((Bitmap) msg.obj);
					if (!hasCustomBitmap)
						hasCustomBitmap = true;
				}
				break;
			case MSG_CLEAR_BITMAP:
				synchronized (GL2Renderer.this) {
					if (hasCustomBitmap)
						hasCustomBitmap = false;
					initilizeCustomFrameBmp(null);
				}
				break;
			default:
				break;
			}
			// Drops loader runs still queued from later frames, so posts piling up between
			// messages do not each run.
			handler.removeCallbacks(bitmapLoader);
		}
	};
	private boolean enabled = true;
	private final Object lock = new Object();
	private ColorEffectParams effectParams = new ColorEffectParams();

	@Override
	public void onDrawFrame(GL10 unused) {
		drawFrame();
	}

	public void requestCameraUpdate() {
		cameraDirty = true;
	}

	public void requestPlayerUpdate() {
		playerDirty = true;
	}

	@SuppressLint("NewApi")
	private void drawFrame() {
		if (cameraDirty) {
			cameraDirty = false;
			// A null crop rect turns the native camera target off; otherwise the rect's edges are
			// passed as left, top, right, bottom.
			RectF cropRect = host.getCropRect();
			if (cropRect != null)
				setCameraTarget(true, cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
			else
				setCameraTarget(false, 0, 0, 0, 0);
		}
		// Sent on every frame, not only when cameraDirty is set.
		setCameraTargetOffset(host.getCameraOffset());
		if (playerDirty) {
			playerDirty = false;
			updatePlayers();
		}
		switch (renderState) {
		// Lets one frame pass before configuration is tried.
		case 1:
			renderState = 2;
			break;
		case 2:// 初始化改变portin的情况,这个状态只短暂通过
			// If any size is zero or negative, for example after resetPreviewSize, the frame draws
			// nothing and the state stays 2.
			if (frameWidth > 0 && frameHeight > 0 && surfaceWidth > 0 && surfaceHeight > 0) {
				synchronized (lock) {
					int r = host.getDegree();// 获取方向机角度
					PreviewSize size = new PreviewSize();
					size.setOutputSize(surfaceWidth, surfaceHeight);
					size.setPreviewSize(frameWidth, frameHeight);
					size.setFacingFront(facingFront);
					RecorderManager.RecordSize configuration = host.getConfig();
					int[] modes = size.toArray();
					initilizeConfiguration(modes, r, configuration.width, configuration.height);
					GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1);
					renderState = 3;
					host.setProcessing(false);
					// With a texture callback, the first frame after configuration is blank.
					if (host.getTextureCallback() != null)
						setPaused(true);
				}
			} else {
				return;
			}
			break;
		case 3:// 正常运行状态
			setRenderState(0);
			// The frame is latched before the stop and pause checks, so camera frames are consumed
			// even when they are not drawn.
			synchronized (host.getLock()) {
				surfaceTexture.updateTexImage();
			}
			if (host.isStopped()) {
				setPaused(true);
				GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1);
				GLES20.glFlush();
				GLES20.glFinish();
				return;
			}
			// A pause lasts a single frame: a blank face frame is drawn, the host is told, and
			// paused is cleared.
			if (paused || host.isFrameSkipped()) {
				GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
				renderFrameFace(null);
				host.onFrameDone();
				setPaused(false);
				GLES20.glFlush();
				GLES20.glFinish();
				return;
			}

			// The same ColorEffectParams instance is overwritten on every frame, so the host sees
			// fresh values only until the next frame.
			ColorEffectParams params = effectParams;
			surfaceTexture.getTransformMatrix(texMatrix);
			int customHandle = 0;
			params.textureMatrix = texMatrix;
			params.firstIds = firstIds;
			params.secondIds = secondIds;
			params.amount = amount;
			if (host.getTextureCallback() != null) {
				customHandle = host.getTextureCallback().onDrawFrame(this.textureId, texMatrix, 1);
				// If the callback returns the camera texture id, the camera texture is drawn and
				// customTexture stays 0; any other id is drawn in its place.
				if (customHandle != textureId) {
					params.customTexture = customHandle;
					params.customVertex = 0;
				} else {
					params.customTexture = 0;
					customHandle = 0;
					params.customVertex = 0;
				}
				renderPreivewData(firstIds, params.secondIds, params.amount, params.textureMatrix,
						host.getOrientation(), customHandle, 0, host.getPreviewMatrix());
			} else {
				handler.post(bitmapLoader);

				Bitmap bitmap = host.getFrameBitmap();

				renderFrameFace(bitmap);
				renderPreivewData(firstIds, params.secondIds, params.amount, params.textureMatrix,
						host.getOrientation(), 0, 0, host.getPreviewMatrix());
				// Stored for a later renderPreview replay, although this draw passed customVertex
				// 0.
				params.customTexture = 0;
				params.customVertex = 1;
			}
			params.renderer = this;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				host.onFrameRendered(EGL14.eglGetCurrentContext(), surfaceTexture, params);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Replays a frame with parameters captured in drawFrame, but uses the host's current
	 * orientation and preview matrix.
	 */
	void renderPreview(ColorEffectParams params) {

		renderPreivewData(params.firstIds, params.secondIds, params.amount, params.textureMatrix,
				host.getOrientation(), params.customTexture, params.customVertex, host.getPreviewMatrix());

	}

	private void loadFilters() {
		try {
			String[] filters = host.getFilterNames();

			// A null or empty list, or an IOException from getFilterNames, reports that there are
			// no filters.
			if (filters == null || filters.length == 0) {
				host.onNoFilters();
				return;
			}

				boolean isCover = true;
				String fileName, prefix;
				String[] filterInfo;
				for (int i = 0; i < filters.length; i++) {
					try {
						fileName = filters[i];
						// The text before the first '-' is the pass number, so "2-x" loads pass 2
						// from "filter/2-x". Names that do not parse are skipped and leave the
						// isCover flag unchanged.
						filterInfo = fileName.split("-");
						if (filterInfo == null || filterInfo.length <= 0) {
							continue;
						}
						prefix = filterInfo[0];
						int pass = Integer.parseInt(prefix);
						// The effect is registered with the host before its file is read, so it
						// stays registered even if loading fails.
						host.addColorEffect(pass, isCover);
						String filePath = new StringBuilder("filter/").append(fileName).toString();
						loadFilter(pass, filePath);
						// Only the first filter that parses replaces the host's effects; the rest are
						// added to them.
						if (isCover) {
							isCover = false;
						}
					} catch (Exception e) {
						continue;
					}
				}
		} catch (IOException e) {
			host.onNoFilters();
		}

	}

	/**
	 * Returns false once native code has been handed the data, even if it reports failure (then
	 * only logged), and true if reading throws; loadFilters ignores the result.
	 */
	private boolean loadFilter(int pass, String name) {
		try (InputStream in = host.openFilter(name)) {
			// Reads the whole stream into a buffer sized by available(); the stream is closed on
			// every path.
			byte[] buffer = new byte[in.available()];
			in.read(buffer);
			int result = initilizeFilter(pass, buffer);
			if (result < 0) {
				LogUtil.e(TAG, "Initilize camera filter failed!");
			}
			return false;
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Returns the id of the texture that receives camera frames.
	 */
	private native int initilize();

	private native int initilizeFilter(int pass, byte[] buffer);

	private native int initilizeConfiguration(int[] previewSize, int degree, int maxWidth, int maxHeight);

	private native int setCameraTarget(boolean enabled, float left, float top, float right, float bottom);

	private native void setCameraTargetOffset(float size);

	private native int renderPreivewData(int[] firstIds, int[] secondIds, double amount,
			float[] textureMatrix, int degree, int customTexture, int customVertex, float[] previewMatrix);

	private native int initPlayer(RdMediaPlayer[] players);

	private native void setFacingFrontCamera(boolean facingFront, int degree);

	private native void release();

	public native void renderOSD(Bitmap bitmap, int xoffset, int yoffset);

	public native void renderFrameFace(Bitmap bitmap);

	public native void initilizeCustomFrameBmp(Bitmap bitmap);
}
