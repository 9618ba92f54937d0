/*
 * Robolectric tests that drive a previewer from RecorderManager against shadow cameras. Callback
 * results are recorded in events, and every camera handed to the zoom handler is recorded in
 * opened. setUp registers a back camera as id 0 and a front one as id 1, both at orientation 0.
 * After each asynchronous step, idle drains every looper so work posted to the renderer thread has
 * run before anything is asserted. Rendering results are read from ShadowGL2Renderer's static
 * fields, and camera settings from the Parameters of the camera last passed to the zoom handler.
 */
package com.rd.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rd.recorder.api.ICameraPreviewer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewerTest {

	/**
	 * Ordered log of onPrepared and onCamera results; an onPrepared entry gets " main" when it is
	 * delivered on the main looper.
	 */
	private final List<String> events = new ArrayList<>();
	/**
	 * Every Camera passed to setMainCamera, in order; camera() reads the newest one.
	 */
	private final List<Camera> opened = new ArrayList<>();
	private int zoomInitializations;
	private ICameraPreviewer previewer;

	private final ICameraPreviewer.ICameraPreviewerCallback callback = new ICameraPreviewer.ICameraPreviewerCallback() {
		@Override
		public void onPrepared(ICameraPreviewer p, int result, String message) {
			events.add("onPrepared " + result + (Looper.myLooper() == Looper.getMainLooper() ? " main" : ""));
		}

		@Override
		public void onCamera(ICameraPreviewer p, int result, String message) {
			events.add("onCamera " + result);
		}

		@Override
		public void onPreviewFrame(ICameraPreviewer p, int format, byte[] data, int width, int height) {
		}
	};

	private final ICameraPreviewer.ICameraZoomHandler zoomHandler = new ICameraPreviewer.ICameraZoomHandler() {
		@Override
		public void setMainCamera(Camera camera) {
			opened.add(camera);
		}

		@Override
		public void initializeZoom() {
			zoomInitializations++;
		}

		@Override
		public int getZoomValue() {
			// The zoom test expects the opened camera's zoom to end up at this value when zoom is
			// supported.
			return 2;
		}
	};

	@Before
	public void setUp() {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 0);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 0);
		previewer = newPreviewer();
	}

	private static void addCamera(int id, int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		// Adding an id again replaces that camera's info, which is how one test moves camera 0 to
		// orientation 90.
		ShadowCamera.addCameraInfo(id, info);
	}

	private ICameraPreviewer newPreviewer() {
		return RecorderManager.createCameraPreviewer().setCameraZoomHandler(zoomHandler);
	}

	private void initialize(ICameraPreviewer p, int width, int height, boolean front) {
		ICameraPreviewer.PreviewerConfig config = new ICameraPreviewer.PreviewerConfig();
		config.outputWidth = width;
		config.outputHeight = height;
		config.isEnableFront = front;
		p.initialize(RuntimeEnvironment.getApplication(), config, callback);
		// Draining here lets the asynchronous onPrepared fire before the test moves on.
		idle();
	}

	/** Initializes with 640x360 output and opens the back camera. */
	private void start() {
		initialize(previewer, 640, 360, false);
		previewer.startPreview();
		idle();
	}

	private static void idle() {
		// Three passes over every looper, since idling one looper can post work to another that
		// was already idled in the same pass.
		for (int i = 0; i < 3; i++) {
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				shadowOf(looper).idle();
			}
		}
	}

	/** The camera's SurfaceTexture reports a frame, which the renderer thread draws. */
	private void frame() {
		((SurfaceTexture.OnFrameAvailableListener) previewer).onFrameAvailable(null);
		idle();
	}

	private Camera camera() {
		return opened.get(opened.size() - 1);
	}

	/** Parameters that camera id keeps from one open to the next. */
	private static Camera.Parameters parametersOf(int id) {
		Camera camera = Camera.open(id);
		camera.release();
		// Reading after release works on the shadow camera; tests edit this object to change what
		// the next open of that id reports.
		return camera.getParameters();
	}

	@Test
	public void initializeReportsPreparedOnMainThreadAndASecondOneReports301() {
		initialize(previewer, 640, 360, false);
		// A second initialize on the same previewer is expected to report -301 rather than set up
		// again.
		initialize(previewer, 640, 360, false);
		// No image reader can be 0x0, so this surface fails before one is made, and its release
		// (message 1 on the renderer thread) must still run.
		ICameraPreviewer failing = newPreviewer();
		initialize(failing, 0, 0, false);
		((Handler.Callback) failing).handleMessage(Message.obtain(null, 1));
		// The three results keep call order, and all of them are delivered on the main looper.
		assertEquals(Arrays.asList("onPrepared 1 main", "onPrepared -301 main", "onPrepared -1 main"), events);
	}

	@Test
	public void startPreviewBeforeReadyOpensTheBackCameraWithItsParameters() {
		// Called before initialize; the camera is expected to open once the renderer is ready,
		// without another startPreview.
		previewer.startPreview();
		initialize(previewer, 640, 360, false);
		assertEquals(1, opened.size());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera()).isPreviewing());
		Camera.Parameters parameters = camera().getParameters();
		// 1280x720 is asked for and 640x480 is the supported size nearest it.
		assertEquals(640, parameters.getPreviewSize().width);
		assertEquals(480, parameters.getPreviewSize().height);
		int[] fps = new int[2];
		parameters.getPreviewFpsRange(fps);
		// The range is in thousandths of a frame per second, so this is 10 to 30 fps.
		assertArrayEquals(new int[] { 10000, 30000 }, fps);
		assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
		assertEquals(Camera.Parameters.WHITE_BALANCE_AUTO, parameters.getWhiteBalance());
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters.getFlashMode());
		assertEquals(0, parameters.getExposureCompensation());
		assertFalse(previewer.isFacingFront());

		ICameraPreviewer front = newPreviewer();
		// A front-facing config is expected to open id 1, the camera registered as front in setUp.
		initialize(front, 640, 360, true);
		front.startPreview();
		idle();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(front.isFacingFront());
	}

	@Test
	public void cameraFramesReachThePreviewCallbackWithThePreviewSize() {
		final List<String> frames = new ArrayList<>();
		previewer.setPreviewCallBack((data, width, height) -> frames.add(
				(data == null ? "null" : data.length) + " " + width + "x" + height));
		start();
		// 640 * 480 * 3 / 2 = 460800 bytes is one NV21 frame at the 640x480 preview size, so it
		// passes through with that size.
		shadowOf(camera()).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		// A 100-byte buffer matches no frame size, so it arrives as null with 0x0.
		shadowOf(camera()).invokePreviewCallback(new byte[100]);
		assertEquals(Arrays.asList("460800 640x480", "null 0x0"), frames);
	}

	@Test
	public void aRenderedFramePassesTheCameraTextureToTheTextureCallback() {
		final List<String> calls = new ArrayList<>();
		previewer.setTextureCallBack((textureId, matrix, type) -> {
			calls.add((textureId > 0) + " " + matrix.length + " " + type);
			// Returning the id it was given keeps the camera frame as the texture that is drawn.
			return textureId;
		});
		start();
		frame();
		frame();
		// Two available frames give a single call, so not every frame reaches the callback.
		assertEquals(Arrays.asList("true 16 1"), calls);
	}

	@Test
	public void stopPreviewReleasesTheCameraAndOnDestroyTheRenderer() {
		start();
		// initilize in the shadow resets this static flag, so a release from an earlier test does
		// not carry into this check.
		assertFalse(ShadowGL2Renderer.released);
		previewer.stopPreview();
		// stopPreview releases the camera with no idle, while the renderer's release needs
		// onDestroy and an idle.
		assertTrue(shadowOf(camera()).isReleased());
		previewer.onDestroy();
		idle();
		assertTrue(ShadowGL2Renderer.released);
		// A second onDestroy is expected not to throw.
		previewer.onDestroy();
	}

	@Test
	public void switchCameraOpensTheOtherCamera() {
		start();
		Camera back = camera();
		assertTrue(previewer.switchCamera());
		// The switch releases the back camera and opens id 1 without any idle.
		assertTrue(shadowOf(back).isReleased());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(previewer.isFacingFront());
	}

	@Test
	public void autoFocusIsAskedOfTheBackCameraInAutoModeOnly() {
		start();
		// Opening the back camera is expected to request auto focus by itself.
		assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
		previewer.switchCamera();
		previewer.cameraAutoFocus();
		// After the switch to the front camera, an explicit cameraAutoFocus is expected to request
		// nothing.
		assertFalse(shadowOf(camera()).hasRequestedAutoFocus());
	}

	@Test
	public void flashIsTorchWhereSupportedAndAFlagSetWithNoCameraWaitsForTheOpen() {
		// Torch support is added to camera 0's shared Parameters before the camera opens.
		shadowOf(parametersOf(0)).setSupportedFlashModes("off", "torch");
		// With no camera open yet, setFlashMode still returns true, and the flag is applied when
		// start opens the camera.
		assertTrue(previewer.setFlashMode(true));
		start();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
		previewer.setFlashMode(false);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
		assertFalse(previewer.getFlashMode());
		// The front camera has no torch, so no torch is asked of it.
		previewer.setFlashMode(true);
		previewer.switchCamera();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
	}

	@Test
	public void exposureGoesThroughTheCamera() {
		start();
		// -6 and 6 are the shadow camera's default limits, read back through the previewer.
		assertEquals(-6, previewer.getMinExposureCompensation());
		assertEquals(6, previewer.getMaxExposureCompensation());
		assertTrue(previewer.setExposureCompensation(3));
		assertEquals(3, previewer.getExposureCompensation());
		assertEquals(3, camera().getParameters().getExposureCompensation());
	}

	@Test
	public void theZoomHandlerGetsTheCameraAndSetsItsZoom() {
		Camera.Parameters parameters = parametersOf(0);
		parameters.set("zoom-supported", "true");
		// Raw parameter keys turn zoom on with a maximum of 10, so the handler's value of 2 lies
		// inside the range.
		parameters.set("max-zoom", "10");
		start();
		assertEquals(1, opened.size());
		// One open camera gives one initializeZoom call.
		assertEquals(1, zoomInitializations);
		assertEquals(2, camera().getParameters().getZoom());
	}

	@Test
	public void colourEffectsAreListedOnceAndReachTheRenderer() {
		start();
		frame();
		previewer.switchCamera();
		frame();
		frame();
		// Frames were drawn on both cameras before this read, and each id still appears once, in
		// numeric order.
		assertEquals(Arrays.asList("0", "1", "2", "3", "4", "5"), previewer.getSupportedColorEffects());
		previewer.setColorEffect("5");
		frame();
		assertArrayEquals(new int[] { 5 }, ShadowGL2Renderer.lastFirstIds);
		previewer.setColorEffect("3", "4", 0.5);
		frame();
		assertArrayEquals(new int[] { 3 }, ShadowGL2Renderer.lastFirstIds);
		assertArrayEquals(new int[] { 4 }, ShadowGL2Renderer.lastSecondIds);
		assertEquals(0.5, ShadowGL2Renderer.lastAmount, 0);
		// A name that is not a numeric id is expected to fall back to effect 0.
		previewer.setColorEffect("gray");
		frame();
		assertArrayEquals(new int[] { 0 }, ShadowGL2Renderer.lastFirstIds);
	}

	@Test
	public void beautifyAppendsItsProgramToTheCurrentEffectOnceTheRendererIsReady() {
		previewer.enableBeautify(true);
		start();
		// Enabling before the renderer was ready is expected to be dropped, so the flag reads
		// false after start.
		assertFalse(previewer.isBeautifyEnabled());
		previewer.setColorEffect("5");
		previewer.enableBeautify(true);
		assertTrue(previewer.isBeautifyEnabled());
		frame();
		frame();
		// The beautify program's id follows the chosen effect 5 in the first list; two frames are
		// drawn before this check.
		assertArrayEquals(new int[] { 5, 65538 }, ShadowGL2Renderer.lastFirstIds);
		previewer.enableBeautify(false);
		frame();
		assertArrayEquals(new int[] { 5 }, ShadowGL2Renderer.lastFirstIds);
	}

	@Test
	public void thePreviewSizeFollowsTheOutputShape() {
		// Adds an exact 16:9 size to the back camera before it opens.
		shadowOf(parametersOf(0)).addSupportedPreviewSize(1280, 720);
		initialize(previewer, 480, 480, false);
		previewer.startPreview();
		// The square 480x480 output gets a 640-wide preview, while the 640x360 output below gets
		// the added 1280x720 exactly.
		assertEquals(640, camera().getParameters().getPreviewSize().width);
		// The first previewer is destroyed before a new one opens the same camera id.
		previewer.onDestroy();
		previewer = newPreviewer();
		start();
		assertEquals(1280, camera().getParameters().getPreviewSize().width);
		assertEquals(720, camera().getParameters().getPreviewSize().height);
	}

	@Test
	public void theRecordSizeIsSwappedAt90Degrees() {
		// Overrides camera 0 from setUp with a sensor orientation of 90.
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		start();
		// A back camera at 90 on a display at rotation 0 gives (90 - 0 + 360) % 360 = 90.
		assertEquals(90, shadowOf(camera()).getDisplayOrientation());
		assertEquals(90, ((GL2Renderer.RendererHost) previewer).getOrientation());
		RecorderManager.RecordSize size = ((GL2Renderer.RendererHost) previewer).getConfig();
		assertEquals(360, size.width);
		// At 90 degrees the 640x360 output is swapped to 360x640 for recording.
		assertEquals(640, size.height);
	}

	@Test
	public void anOpenFailureIsReportedAsOnCameraMinus2() {
		initialize(previewer, 640, 360, false);
		// With the camera info cleared after initialize, the open started by startPreview fails.
		ShadowCamera.clearCameraInfo();
		previewer.startPreview();
		idle();
		assertEquals(Arrays.asList("onPrepared 1 main", "onCamera -2"), events);
		// The failed camera still reaches the zoom handler, and it is released afterwards.
		assertTrue(shadowOf(camera()).isReleased());
	}
}
