/*
 * Runs a legacy Camera preview through a GL renderer on its own handler thread, and passes
 * rendered images and raw preview bytes to callbacks. initialize starts the thread and posts
 * message 0, which builds an EGL surface: a window surface on an ImageReader on KitKat and later,
 * otherwise an offscreen one. onSurfaceReady then picks the camera, reports success with message 3
 * and replays a pending startPreview. Each new camera texture frame posts message 2, so drawing
 * and buffer swaps happen on the render thread; on KitKat and later the swapped image reaches the
 * ImageReader listener on the main thread. Results go to the caller through main-thread messages 3
 * and 4, and onDestroy posts message 1 to free EGL before the thread quits.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.gles.egl.EglHelper;
import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.api.ICameraPreviewer;
import com.rd.recorder.api.IRecorderPreivewCallBack;
import com.rd.recorder.api.IRecorderTextureCallBack;
import com.rd.recorder.model.PreviewSize;
import com.rd.recorder.utils.CameraUtils;
import com.rd.recorder.utils.RecorderLog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import junit.framework.Assert;

/**
 * 摄像头相关对象管理
 * 
 * 
 */
class CameraPreviewer
		implements SurfaceTexture.OnFrameAvailableListener,
		Camera.PreviewCallback, Handler.Callback, GL2Renderer.RendererHost,
		ICameraPreviewer {

	private Context context;
	private HandlerThread handlerThread;
	/**
	 * Runs on the render thread; onDestroy sets it to null, after which sendFrameMessage posts no
	 * more draws.
	 */
	private Handler cameraHandler;

	private Camera mCamera;

	private int cameraId;
	/**
	 * flashOn is kept even with no camera open, and setCameraParameters applies it on the next
	 * open; previewing tells closeCamera whether stopPreview is needed; rendererReady is set in
	 * onSurfaceReady and cleared in onNoFilters.
	 */
	private boolean flashOn, previewing, rendererReady;
	private SurfaceTexture surfaceTexture;
	/**
	 * The single buffer handed to the camera, sized at 12 bits per pixel of the preview.
	 */
	private byte[] previewBuffer;
	private InternalRecorderConfig previewConfig;
	private EGLSurface eglSurface;

	private EglHelper eglHelper;

	private GL2Renderer renderer;

	private ImageReader imageReader = null;

	/**
	 * Delivers result messages and frame listeners on the main looper, and is also the object
	 * getLock returns.
	 */
	private Handler mainHandler;
	private ICameraPreviewerCallback previewerCallback;

	private IRecorderPreivewCallBack previewCallBack;
	private IRecorderTextureCallBack textureCallBack;

	/**
	 * Effect ids as strings; null until onFrameDone or addColorEffect seeds it.
	 */
	private ArrayList<String> colorEffects;

	private ICameraZoomHandler zoomHandler;

	private boolean startPreviewPending;

	private boolean switchingCamera;

	/**
	 * Both handlers use this object as their callback, so handleMessage serves the main thread and
	 * the render thread alike.
	 */
	CameraPreviewer() {

		renderer = new GL2Renderer(this);
		mainHandler = new Handler(Looper.getMainLooper(), this);
	}

	@Override
	public void initialize(Context context, PreviewerConfig config,
			ICameraPreviewer.ICameraPreviewerCallback cb) {
		// A second initialize reports -301 and changes nothing.
		if (handlerThread != null) {
			if (cb != null) {
				cb.onPrepared(this, -301, null);
			}
			return;
		}
		this.context = context;
		handlerThread = new HandlerThread("PreviewerRendererThread");
		handlerThread.start();
		cameraHandler = new Handler(handlerThread.getLooper(), this);
		previewerCallback = cb;
		// The config must be in place before message 0 runs, since createSurface reads the output
		// size through getConfig.
		applyConfig(config);
		cameraHandler.obtainMessage(0).sendToTarget();
	}

	/**
	 * Picks the capture size from the API level and output shape: a 720x1280 output on KitKat asks
	 * for 1280x720; a square 480x480 output asks for 640x480. Before JELLY_BEAN_MR2 the output
	 * size is forced to the preview size.
	 */
	private void applyConfig(PreviewerConfig config) {
		previewConfig = new InternalRecorderConfig();
		previewConfig.setVideoSize(config.outputWidth, config.outputHeight);
		previewConfig.setEnableFront(config.isEnableFront);
		PreviewSize previewSize = new PreviewSize();
		previewSize.setFrameRate(30);
		if (CoreUtils.hasJELLY_BEAN_MR2()) {
			if (config.outputWidth != config.outputHeight) {
				if (CoreUtils.hasKitKat()) {
					previewSize.setPreviewSize(1280, 720);
				} else {
					previewSize.setPreviewSize(640, 480);
				}
			} else {
				previewSize.setPreviewSize(640, 480);
			}
			previewSize.setOutputSize(config.outputWidth, config.outputHeight);
		} else {
			previewSize.setPreviewSize(640, 480);
			previewSize.setOutputSize(previewSize.getPreviewWidth(), previewSize.getPreviewHeight());
		}
		previewConfig.setPreviewSize(previewSize);
	}

	@Override
	public void startPreview() {
		// Before the renderer is ready the request is remembered and replayed from
		// onSurfaceReady.
		if (rendererReady) {
			startPreviewPending = false;
			openCamera();
		} else {
			startPreviewPending = true;
		}
	}

	@Override
	public void stopPreview() {
		// The camera is only ever opened once the renderer is ready, so before that there is
		// nothing to close.
		if (rendererReady) {
			closeCamera();
		}
	}

	@Override
	public void onDestroy() {
		if (previewing) {
			stopPreview();
		}
		if (cameraHandler != null) {
			// Release is queued ahead of the quit; quitSafely lets queued messages such as this
			// one run first, while pending draws are removed.
			cameraHandler.obtainMessage(1).sendToTarget();
			cameraHandler.removeMessages(2);
			cameraHandler = null;
		}

		if (handlerThread != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				handlerThread.quitSafely();
			} else {
				handlerThread.quit();
			}
			handlerThread = null;
		}
		cameraHandler = null;
		previewerCallback = null;
		previewCallBack = null;
		textureCallBack = null;
		context = null;
	}

	@Override
	public boolean switchCamera() {
		if (!switchingCamera) {
			switchingCamera = true;
			if (mCamera != null) {
				mCamera.setPreviewCallback(null);
				mCamera.setPreviewCallbackWithBuffer(null);
				mCamera.stopPreview();
				try {
					mCamera.setPreviewTexture(null);
				} catch (IOException e) {
					e.printStackTrace();
				}
				mCamera.release();
				mCamera = null;
			}
			int count = Camera.getNumberOfCameras();
			// Cameras are cycled by index; with two cameras the id goes 0, 1, 0. The flag stays
			// set until the next frame arrives, and calls made while it is set return false; a
			// failed open clears it, since no frame will come.
			cameraId = (cameraId + 1) % count;
			boolean success = openCamera();
			if (!success) {
				switchingCamera = false;
			}
			return success;
		}

		return false;
	}

	@Override
	public void cameraAutoFocus() {
		autoFocus(0,0);
	}

	protected void autoFocus(float x, float y) {
		// Focus runs only on a back camera whose mode is "auto"; a camera that setCameraParameters
		// put in continuous-video mode returns early, and any error is swallowed.
		if (mCamera != null && !getPreviewSize().isFacingFront()) {// 前置摄像头时跳过
			try {
				Camera.Parameters parameters = mCamera.getParameters();
				if (!parameters.getFocusMode().equals("auto")) {
					return;
				}
				mCamera.autoFocus(new Camera.AutoFocusCallback() {
					@Override
					public void onAutoFocus(boolean success, Camera camera) {

					}
				});
			} catch (Exception e) {
			}
		}
	}

	@Override
	public ICameraPreviewer enableBeautify(boolean enabled) {
		if (rendererReady) {
			previewConfig.setEnableBeautify(enabled);
			// Re-applying the current effect rebuilds the program chain, so the beautify program
			// is added or dropped at once.
			setColorEffect(renderer.getColorEffect() + "");
		}
		return this;
	}

	@Override
	public boolean isBeautifyEnabled() {
		if (rendererReady && previewConfig.isEnableBeautify()) {
			return true;
		}
		return false;
	}

	@Override
	public ICameraPreviewer setCameraZoomHandler(ICameraZoomHandler zoomer) {
		zoomHandler = zoomer;
		return this;
	}

	// //////////////////////////Camera response methods///////////////

	@Override
	public boolean isFacingFront() {
		return getPreviewSize().isFacingFront();

	}

	@Override
	public boolean getFlashMode() {
		return flashOn;
	}

	@Override
	public boolean setFlashMode(boolean flashOn) {
		// The flag is stored before the camera check and true is returned even with no camera, so
		// the choice takes effect on the next open.
		this.flashOn = flashOn;
		if (mCamera != null) {
			try {
				Camera.Parameters parameters = mCamera.getParameters();

				if (CameraUtils.isSupported(Camera.Parameters.FLASH_MODE_TORCH,
						parameters.getSupportedFlashModes())) {
					parameters.setFlashMode(this.flashOn ? Camera.Parameters.FLASH_MODE_TORCH
							: Camera.Parameters.FLASH_MODE_OFF);
					mCamera.setParameters(parameters);
				}

			} catch (Exception e) {
				LogUtil.e("CameraPreviewer", "setFlashMode->" + e.getMessage() + "..");
				e.printStackTrace();
			}
		}
		return true;
	}

	@Override
	public List<String> getSupportedColorEffects() {
		// A sorted copy is returned, so the caller cannot reorder the shared list; null until it
		// is seeded.
		if (colorEffects != null) {
			List<String> lst = new ArrayList<String>();
			lst.addAll(colorEffects);
			Collections.sort(lst,
					new EffectUtils.IdComparator(
							false));
			return lst;
		}
		return null;
	}

	@Override
	public ICameraPreviewer setColorEffect(String effect) {
		if (rendererReady) {
			if (!TextUtils.isEmpty(effect)) {
				int i = 0;
				try {
					// A non-numeric effect falls back to id 0.
					i = Integer.parseInt(effect);
				} catch (Exception e) {
				}
				int programs[] = new int[] { i };
				// With beautify on and no texture callback, id 65538 follows the chosen one: "7"
				// gives {7, 65538}.
				if (isBeautifyEnabled() && getTextureCallback() == null) {
					programs = new int[] { i,
							65538 };
				}
				if (renderer != null) {
					renderer.setColorEffects(programs);
				}
			}

		}
		return this;
	}

	@Override
	public ICameraPreviewer setColorEffect(String effect1, String effect2,
			double amount) {
		if (rendererReady) {
			if (!TextUtils.isEmpty(effect1) && !TextUtils.isEmpty(effect2)) {
				int i = 0;
				try {
					i = Integer.parseInt(effect1);
				} catch (Exception e) {
				}
				int programs1[] = new int[] { i };
				if (isBeautifyEnabled() && getTextureCallback() == null) {
					programs1 = new int[] { i,
							65538 };
				}
				// i keeps the first parsed value if effect2 is not numeric, so effect1 "5" with
				// effect2 "x" gives both chains {5}.
				try {
					i = Integer.parseInt(effect2);
				} catch (Exception e) {
				}
				int programs2[] = new int[] { i };
				if (isBeautifyEnabled() && getTextureCallback() == null) {
					programs2 = new int[] { i,
							65538 };
				}
				if (renderer != null) {
					// amount is passed unchanged to the renderer, which blends the two chains.
					renderer.blendColorEffects(programs1, programs2, amount);
				}
			}

		}
		return this;
	}

	@Override
	public int getMinExposureCompensation() {
		if (mCamera != null) {
			Camera.Parameters parameters = mCamera.getParameters();
			if (parameters != null) {
				return parameters.getMinExposureCompensation();
			}
		}
		// 0 is returned while no camera is open, the same as for the max and current values below.
		return 0;
	}

	@Override
	public int getMaxExposureCompensation() {
		if (mCamera != null) {
			Camera.Parameters parameters = mCamera.getParameters();
			if (parameters != null) {
				return parameters.getMaxExposureCompensation();
			}
		}
		return 0;
	}

	@Override
	public boolean setExposureCompensation(int value) {
		if (mCamera != null) {
			// Stored in the config so that setCameraParameters applies it again to every camera
			// opened later.
			previewConfig.setExposureCompensation(value);
			CameraUtils.setExposureCompensation(mCamera,value);
			return true;
		}
		return false;
	}

	@Override
	public int getExposureCompensation() {
		if (mCamera != null) {
			Camera.Parameters parameters = mCamera.getParameters();
			if (parameters != null) {
				return parameters.getExposureCompensation();
			}
		}
		return 0;
	}

	@Override
	public ICameraPreviewer setPreviewCallBack(
			IRecorderPreivewCallBack callback) {
		previewCallBack = callback;
		return this;
	}

	@Override
	public ICameraPreviewer setTextureCallBack(
			IRecorderTextureCallBack callback) {
		textureCallBack = callback;
		return this;
	}

	// ////////////////////////////////////////////////////////////////////

	// & Handler.CallBack implements
	@Override
	public boolean handleMessage(Message msg) {
		// Messages 0, 1 and 2 are sent to cameraHandler and run on the render thread; 3 and 4 are
		// sent to mainHandler and run on the main thread, with arg1 as the result code.
		switch (msg.what) {
		case 0: // 创建 EGL 表面
			createSurface();
			break;
		case 1: // 释放 EGL 表面
			releaseSurface();
			break;
		case 2: // 绘制一帧
			renderer.onDrawFrame(null);
			// On KitKat and later the swap hands the drawn image to the ImageReader, which then
			// calls the image listener.
			eglHelper.swapBuffers(eglSurface);
			break;
		case 3: // 预览器准备结果
			if (previewerCallback != null) {
				previewerCallback.onPrepared(this, msg.arg1, null);
			}
			break;
		case 4: // 打开摄像头结果
			if (previewerCallback != null) {
				previewerCallback.onCamera(this, msg.arg1, null);
			}
			break;

		default:
			LogUtil.w("CameraPreviewer", "unknown msg what:" + msg.what);
			break;
		}
		return false;
	}

	private void createSurface() {
		try {
			// Any earlier EGL state is released before a new helper is made, so repeated message 0
			// does not leak contexts.
			if (eglHelper != null) {
				eglHelper.release();
			}
			eglHelper = new EglHelper();
			RecorderManager.RecordSize recordSize = getConfig();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// The reader holds one image, sized by getConfig, which swaps width and height at
				// 90 or 270 degrees.
				imageReader = ImageReader.newInstance(recordSize.width,
						recordSize.height, ImageFormatHelper.getReaderFormat(), 1);
				imageReader.setOnImageAvailableListener(createImageListener(),
						mainHandler);
				eglSurface = eglHelper.createWindowSurface(imageReader.getSurface());
			} else {
				eglSurface = eglHelper.createOffscreenSurface(recordSize.width,
						recordSize.height);
			}
			// The context must be current before the renderer callbacks, so their GL calls go to
			// this surface.
			eglHelper.makeCurrent(eglSurface);

			renderer.onSurfaceCreated(null, null);
			renderer.onSurfaceChanged(null, recordSize.width, recordSize.height);
		} catch (Exception e) {
			// Failure is reported as -1; success is reported later from onSurfaceReady with 1.
			mainHandler.obtainMessage(3, -1, 0)
					.sendToTarget();
		}
	}

	private void releaseSurface() {
		// The renderer is torn down first, while the context is still alive.
		renderer.onSurfaceDestroyed(null);
		// The reader is null when the surface failed before it was made.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && imageReader != null) {
			imageReader.close();
		}

		if (eglHelper != null) {
			if (eglSurface != null) {
				eglHelper.releaseSurface(eglSurface);
				eglSurface = null;
			}
			eglHelper.release();
			eglHelper = null;
		}
	}

	// GL2Renderer.RendererHost implements

	@Override
	public void onSurfaceReady(SurfaceTexture st, EGLContext eglContext,
								   int textureId) {
		// Lollipop added the handler argument; on older releases the listener is registered from
		// the main thread instead.
		surfaceTexture = st;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			surfaceTexture.setOnFrameAvailableListener(this, mainHandler);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					surfaceTexture.setOnFrameAvailableListener(CameraPreviewer.this);
				}
			});

		}
		rendererReady = true;
		// The front camera is chosen only when it is enabled and more than one camera exists; the
		// facing constants are used as camera indexes.
		if (previewConfig.isEnableFront() && Camera.getNumberOfCameras() > 1) {
			cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
		} else {
			cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
		}

		mainHandler.obtainMessage(3, 1, 0).sendToTarget();
		if (startPreviewPending) {
			startPreview();
		}
	}

	@Override
	public void onNoFilters() {
		// With this cleared, startPreview only queues the request and effect calls do nothing.
		rendererReady = false;
	}

	@Override
	public String[] getFilterNames() throws IOException {
		return context.getResources().getAssets().list("filter");
	}

	@Override
	public void onFrameRendered(EGLContext eglContext,
			SurfaceTexture surfaceTexture, ColorEffectParams cep) {

	}

	@Override
	public void setRenderState(int res) {
		// Result 1 asks for one more draw on the render thread.
		if (res == 1) {
			sendFrameMessage();
		}
	}

	@Override
	public void setProcessing(boolean processing) {
	}

	@Override
	public PreviewSize getPreviewSize() {
		return previewConfig.getPreviewSize();
	}

	@Override
	public boolean isFrameSkipped() {
		return false;
	}

	@Override
	public void onRendererReady() {
	}

	@Override
	public void onViewportChanged() {

	}

	@Override
	public void onSizeChanged() {

	}

	@Override
	public RdMediaPlayer[] getPlayers() {
		return null;
	}

	@Override
	public int getDegree() {
		// This orientation decides the reader size in getConfig and the camera's display
		// orientation in openCamera.
		return CameraUtils.getDisplayOrientation(context, cameraId);
	}

	@Override
	public RectF getCropRect() {
		return null;
	}

	@Override
	public float getCameraOffset() {
		return 0;
	}

	@Override
	public RecorderManager.RecordSize getConfig() {
		PreviewSize previewSize = getPreviewSize();
		RecorderManager.RecordSize recordSize = null;
		// Portrait angles swap the output: a 720x1280 output at 90 degrees gives a 1280x720 record
		// size.
		if (getDegree() % 180 != 0) {
			recordSize = new RecorderManager.RecordSize(previewSize.getOutputHeight(),
					previewSize.getOutputWidth());
		} else {
			recordSize = new RecorderManager.RecordSize(previewSize.getOutputWidth(),
					previewSize.getOutputHeight());
		}
		return recordSize;
	}

	@Override
	public IRecorderTextureCallBack getTextureCallback() {
		return textureCallBack;
	}

	@Override
	public Object getLock() {
		return mainHandler;
	}

	@Override
	public boolean isStopped() {
		return false;
	}

	@Override
	public ICameraPreviewer setBeautifyLevel(int level) {
		previewConfig.setBeautifyLevel(level);
		return this;
	}

	@Override
	public int getOrientation() {
		return getDegree();
	}

	@Override
	public float[] getPreviewMatrix() {
		return new float[0];
	}

	@Override
	public Bitmap getFrameBitmap() {
		return null;
	}

	@Override
	public void onFrameDone() {
		// Seeds "0" to "4" into a new or cleared list only, so the defaults stand once however
		// many paused frames finish.
		if (colorEffects == null) {
			// A new list is created and seeded here; a list that already holds entries is left
			// unchanged.
			colorEffects = new ArrayList<>();
		} else if (!colorEffects.isEmpty()) {
			return;
		}
		colorEffects
				.add("0");
		colorEffects
				.add("1");
		colorEffects
				.add("2");
		colorEffects
				.add("3");
		colorEffects.add(
				"4");
	}

	@Override
	public List<String> addColorEffect(int id,boolean isCover){
		// A null list is created and seeded, and isCover clears and reseeds it; the id is then
		// appended even if present, so addColorEffect(9, true) gives 0 to 4 then 9, and the live
		// list is returned.
		if(colorEffects==null){
			colorEffects = new ArrayList<>();
			onFrameDone();
		}else  if (isCover){
			colorEffects.clear();
			onFrameDone();
		}
		colorEffects.add(id+"");
		return colorEffects;
	}

	@Override
	public void onRendererDestroy() {
	}

	@Override
	public InputStream openFilter(String name) throws IOException {
		return context.getResources().getAssets().open(name);
	}

	// ////////////////////////////////////////////////////////////////////
	// Camera methods

	private boolean openCamera() {
		// The earlier camera is remembered so the error path only closes a camera opened by this
		// call.
		Camera previous = mCamera;
		try {
			if (CoreUtils.hasFroyo()) {
				mCamera = Camera.open(cameraId);
			} else {
				mCamera = Camera.open();
			}

			if (mCamera == null) {
				return false;
			}
			if (zoomHandler != null) {
				zoomHandler.setMainCamera(mCamera);
			}

			// preparePreview must come first: it sets the preview size used for the buffer below
			// and the facing that setCameraParameters and setFacingFront read.
			preparePreview();
			setCameraParameters();

			if (zoomHandler != null) {
				zoomHandler.initializeZoom();
			}
			renderer.setFacingFront(getPreviewSize().isFacingFront());
			mCamera.setDisplayOrientation(getDegree());

			try {
				// For a 1280x720 preview this is 1280 * 720 * 1.5 = 1382400 bytes.
				previewBuffer = new byte[(int) (getPreviewSize().getPreviewWidth() * getPreviewSize().getPreviewHeight() * 1.5f)];
				mCamera.addCallbackBuffer(previewBuffer);
				mCamera.setPreviewCallbackWithBuffer(this);
				// Errors from binding the buffer or texture are only printed, and the preview
				// still starts.
				mCamera.setPreviewTexture(surfaceTexture);
			} catch (IOException e) {
				e.printStackTrace();
			}

			renderer.setPaused(true);
			mCamera.startPreview();
			previewing = true;
			cameraAutoFocus();
			return true;
		} catch (Exception e) {
			// Open failures are reported to the callback as -2; a null camera returns false
			// without a report. A camera opened here before the failure is released so it is not
			// left locked.
			if (mCamera != previous) {
				closeCamera();
			}
			mainHandler.obtainMessage(4, -2, 0).sendToTarget();
		}
		return false;
	}

	private void closeCamera() {
		// stopPreview runs only if a preview was started; the camera is always released and set to
		// null.
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.setPreviewCallbackWithBuffer(null);
			if (previewing) {
				mCamera.stopPreview();
				previewing = false;
			}
			mCamera.release();
			mCamera = null;
		}
	}

	@SuppressLint("NewApi")
	private boolean setCameraParameters() {

		if (mCamera == null) {
			LogUtil.i("CameraPreviewer", "The Camera is closed the time!");
			return false;
		}
		try {
			Camera.Parameters parameters = mCamera.getParameters();
			// 30000 is 30 frames per second in the Camera API's thousandths.
			CameraUtils.setPreviewFpsRange(parameters, 30000);

			List<String> focusModes = parameters.getSupportedFocusModes();
			// Auto focus is preferred, continuous video is the fallback, and with neither the mode
			// is left as is.
			if (CameraUtils.isSupported(
					Camera.Parameters.FOCUS_MODE_AUTO, focusModes)) {
				parameters
						.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			} else if (CameraUtils.isSupported(
					Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, focusModes))
				parameters
						.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			parameters
					.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);

			if (isFacingFront()) {
				// Spot metering is asked for only on a front camera that lists it among its vendor
				// auto-exposure values.
				String exposureValues = parameters.get("auto-exposure-values");
				if (exposureValues != null && exposureValues.contains("spot-metering"))
					parameters.set("auto-exposure", "spot-metering");
			}
			if (parameters.isZoomSupported() && zoomHandler != null) {
				parameters.setZoom(zoomHandler.getZoomValue());
			}
			// Torch is asked for only where the camera supports it, as in setFlashMode; an
			// unsupported mode would make setParameters throw and drop every parameter set here.
			parameters
					.setFlashMode(flashOn && CameraUtils.isSupported(Camera.Parameters.FLASH_MODE_TORCH,
							parameters.getSupportedFlashModes()) ? Camera.Parameters.FLASH_MODE_TORCH
							: Camera.Parameters.FLASH_MODE_OFF);

			// The stabilization key is set only when the camera reports it as supported.
			String stab = parameters.get("video-stabilization-supported");
			if ("true".equals(stab)) {
				parameters.set("video-stabilization", "true");
			}
			// The exposure is applied after these parameters are set, so they do not overwrite it.
			mCamera.setParameters(parameters);
			CameraUtils.setExposureCompensation(mCamera, previewConfig.getExposureCompensation());
		} catch (Exception e) {
			RecorderLog
					.writeLog("setCameraParameters->" + e.getMessage() + "..");
			// On any error the whole parameter set is dropped and false is returned, which
			// openCamera does not check.
			return false;
		}
		return true;
	}

	private void preparePreview() {
		int defSize = 1280;
		Camera.Size size=null;
		try {
			Camera.Parameters parameters = mCamera.getParameters();
			// In the normal mode the configured size is adjusted to a supported one; in the low
			// modes PreviewSizeHelper picks one, with 1280x720 (1280 * 9 / 16 = 720) as the
			// default.
			if (!previewConfig.isEnableLowPreview()&&!previewConfig.isEnableLowBeautify()) {
				Camera.Size sz = mCamera.new Size(getPreviewSize().getPreviewWidth(),
						getPreviewSize().getPreviewHeight());
				CameraUtils.adjustPreviewSize(sz, parameters
						.getSupportedPreviewSizes());
				getPreviewSize().setPreviewSize(sz.width, sz.height);
				parameters.setPreviewSize(
						getPreviewSize().getPreviewWidth(), getPreviewSize().getPreviewHeight());
			} else  {
				if((size=PreviewSizeHelper.findLowPreviewSize(mCamera,parameters.getSupportedPreviewSizes()))!=null){
					parameters.setPreviewSize(size.width, size.height);
					getPreviewSize().setPreviewSize(size.width, size.height);
				}else {
					parameters.setPreviewSize(defSize,
							defSize * 9 / 16);
					getPreviewSize().setPreviewSize(defSize,
							defSize * 9 / 16);
				}
			}
			mCamera.setParameters(parameters);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e("CameraPreviewer", "preparePreview->" + e.getMessage() + "..");
			// If the first attempt throws, the same choice is tried again starting from 1280x720.
			Camera.Size sz = mCamera.new Size(defSize, defSize * 9 / 16);
			Camera.Parameters parameters = mCamera.getParameters();
			if (!previewConfig.isEnableLowPreview() && !previewConfig.isEnableLowBeautify()) {
				CameraUtils.adjustPreviewSize(sz, parameters
						.getSupportedPreviewSizes());
				parameters.setPreviewSize(sz.width, sz.height);
				getPreviewSize().setPreviewSize(sz.width, sz.height);
			} else  {
				if((size=PreviewSizeHelper.findLowPreviewSize(mCamera,parameters.getSupportedPreviewSizes()))!=null){
					parameters.setPreviewSize(size.width, size.height);
					getPreviewSize().setPreviewSize(size.width, size.height);
				}else {
					CameraUtils.adjustPreviewSize(sz, parameters
							.getSupportedPreviewSizes());
					parameters.setPreviewSize(sz.width, sz.height);
					getPreviewSize().setPreviewSize(sz.width, sz.height);
				}
			}
			mCamera.setParameters(parameters);

		}
		// Facing comes from CameraInfo; before Froyo a back camera is assumed.
		if (CoreUtils.hasFroyo()) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			getPreviewSize().setFacingFront(
					info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
		} else
			getPreviewSize().setFacingFront(false);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (mCamera != null) {
			if (previewCallBack != null) {
				PreviewSize previewSize = getPreviewSize();
				// A frame whose length differs from the buffer is reported as null with zero size.
				if (data != null && data.length == previewBuffer.length) {
					previewCallBack.onPreviewFrame(data,
							previewSize.getPreviewWidth(), previewSize.getPreviewHeight());
				} else {
					previewCallBack.onPreviewFrame(null, 0, 0);
				}
			}
			// With only one buffer the camera has nowhere to write the next frame until it is
			// queued again, so this runs for every frame.
			mCamera.addCallbackBuffer(previewBuffer);
		}
	}

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		// The first frame after a switch pauses the renderer again and ends the switch, so
		// switchCamera accepts calls once more.
		if (switchingCamera) {
			renderer.setPaused(true);
			switchingCamera = false;
		}
		sendFrameMessage();
	}

	/**
	 * 通知渲染线程绘制一帧
	 */
	private void sendFrameMessage() {
		// Draws are requested only until onDestroy sets the handler to null.
		if (cameraHandler != null)
			cameraHandler.obtainMessage(2).sendToTarget();
	}

	/**
	 * Returns null below KitKat; the listener keeps its byte array and crop rect between frames,
	 * so each callback gets the same array, rewritten per frame.
	 */
	private ImageReader.OnImageAvailableListener createImageListener() {
		ImageReader.OnImageAvailableListener yuvlistener = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			yuvlistener = new ImageReader.OnImageAvailableListener() {
				byte[] imageData;
				private Rect cropRect = null;

				private PixelFormat pixelFormat = null;

				@TargetApi(Build.VERSION_CODES.KITKAT)
				public void onImageAvailable(ImageReader reader) {
					try {
						Image image = reader.acquireNextImage();
						if (image != null) {
							byte[] bytes = getImageBytes(image);
							// getImageBytes has already set cropRect, so its size matches the
							// bytes.
							if (previewerCallback != null) {
								previewerCallback.onPreviewFrame(
										CameraPreviewer.this, image.getFormat(),
										bytes, cropRect.width(),
										cropRect.height());
							}
							// The reader holds one image, so it must be closed before the next one
							// can be acquired.
							image.close();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@TargetApi(Build.VERSION_CODES.KITKAT)
				private byte[] getImageBytes(Image image) {
					Assert.assertNotNull("Invalid image:", image);
					int format = image.getFormat();
					int width = image.getWidth();
					int height = image.getHeight();
					if (cropRect == null) {
						cropRect = new Rect();
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						cropRect.set(image.getCropRect());
						width = cropRect.width();
						height = cropRect.height();
					} else {
						cropRect.set(0, 0, width, height);
					}
					Image.Plane[] planes = image.getPlanes();
					Assert.assertTrue("Fail to get image planes",
							planes != null && planes.length > 0);
					ByteBuffer buffer = null;
					if (pixelFormat == null) {
						pixelFormat = new PixelFormat();
					}
					// Read image data
					int bitsPerPixel = 0;
					try {
						// PixelFormat is tried first; formats it rejects fall back to
						// ImageFormat.getBitsPerPixel.
						PixelFormat.getPixelFormatInfo(format, pixelFormat);
						bitsPerPixel = pixelFormat.bitsPerPixel;
					} catch (Exception e) {
						bitsPerPixel = ImageFormat.getBitsPerPixel(format);
					}
					int offset = 0;
					// Allocated once from the first frame's size as width * height * bits / 8; a
					// 32-bit 1280x720 image gives 3686400 bytes.
					if (imageData == null) {
						imageData = new byte[width * height * bitsPerPixel / 8];
					}
					LogUtil.v("CameraPreviewer",
							"get m_aImageData from " + planes.length
									+ " planes");

					for (int i = 0; i < planes.length; ++i) {
						int nShift = (i == 0) ? 0 : 1;
						buffer = planes[i].getBuffer();
						Assert.assertNotNull("Fail to get bytebuffer from plane",
								buffer);
						int rowStride = planes[i].getRowStride();
						int pixelStride = planes[i].getPixelStride();

						int w = (cropRect.width() >> nShift);
						int h = (cropRect.height() >> nShift);
						buffer.position(rowStride * (cropRect.top >> nShift)
								+ pixelStride * (cropRect.left >> nShift));
						for (int row = 0; row < h; row++) {
							int bl;
							// When pixels are packed, the row is copied in one read; otherwise the
							// row is read into a temporary array and every pixelStride-th byte is
							// kept: a 640-wide row with stride 2 and one byte per pixel reads 1279
							// bytes and keeps 640.
							if (pixelStride == (bitsPerPixel / 8)) {
								bl = w * (bitsPerPixel / 8);
								buffer.get(imageData, offset, bl);
								offset += bl;
							} else {
								bl = (w - 1) * pixelStride
										+ (bitsPerPixel / 8);
								byte[] rowData = new byte[planes[0]
										.getRowStride()];
								buffer.get(rowData, 0, bl);
								for (int col = 0; col < w; col++) {
									imageData[offset++] = rowData[col
											* pixelStride];
								}
							}
							// The jump to the next row start is skipped after the last row, which
							// can end before a full rowStride and would put the position past the
							// buffer limit.
							if (row < h - 1) {
								buffer.position(buffer.position() + rowStride
										- bl);
							}
						}
					}
					return imageData;
				}
			};
		}

		return yuvlistener;
	}

}
