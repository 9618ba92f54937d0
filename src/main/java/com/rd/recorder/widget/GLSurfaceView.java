/*
 * Only declares a Renderer callback interface; it adds onSurfaceDestroyed to the created, changed
 * and draw calls of Android's own GLSurfaceView.Renderer.
 */
package com.rd.recorder.widget;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLSurfaceView {

	public interface Renderer {
		void onSurfaceCreated(GL10 gl, EGLConfig config);

		void onSurfaceChanged(GL10 gl, int width, int height);

		void onDrawFrame(GL10 gl);

		void onSurfaceDestroyed(GL10 gl);
	}
}
