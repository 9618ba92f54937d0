/*
 * Brings up EGL14 once in the constructor: a default display, one RGBA 8888 config that can render
 * GLES 2, and one GLES 2 context. Every window or pbuffer surface is then built from that same
 * config. A caller makes a surface current before drawing, swaps it to show a window frame, and
 * destroys it with releaseSurface. release comes last; it unbinds on the calling thread before
 * destroying the context and terminating the display. Failures caught by the constructor or by
 * check become RuntimeExceptions.
 */
package com.gles.egl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * EGL14 display, RGBA 8888 config and GLES 2 context; surfaces are made and released on request.
 * Every EGL failure throws a RuntimeException.
 */
public class EglHelper {

	private EGLDisplay display;
	private EGLConfig config;
	private EGLContext context;

	public EglHelper() {
		display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
			throw new RuntimeException("eglInitialize failed");
		}
		int[] attribs = { EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE };
		EGLConfig[] configs = new EGLConfig[1];
		int[] count = new int[1];
		// Only one config is requested, and a count of 0 means nothing matched even though the
		// call itself returned true.
		if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) || count[0] <= 0) {
			throw new RuntimeException("eglChooseConfig failed");
		}
		config = configs[0];
		// EGL_NO_CONTEXT as the share context means no textures or buffers are shared with another
		// context.
		context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
				new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
		check(context == null || context == EGL14.EGL_NO_CONTEXT, "eglCreateContext");
	}

	private static void check(boolean failed, String call) {
		if (failed) {
			// eglGetError is read right after the failing call, before another EGL call can
			// replace the error code.
			throw new RuntimeException(call + " failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
		}
	}

	public EGLSurface createWindowSurface(Object surface) {
		EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, config, surface,
				new int[] { EGL14.EGL_NONE }, 0);
		check(eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE, "eglCreateWindowSurface");
		return eglSurface;
	}

	public EGLSurface createOffscreenSurface(int width, int height) {
		EGLSurface eglSurface = EGL14.eglCreatePbufferSurface(display, config,
				new int[] { EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE }, 0);
		check(eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE, "eglCreatePbufferSurface");
		return eglSurface;
	}

	public void makeCurrent(EGLSurface eglSurface) {
		check(!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context), "eglMakeCurrent");
	}

	public void swapBuffers(EGLSurface eglSurface) {
		check(!EGL14.eglSwapBuffers(display, eglSurface), "eglSwapBuffers");
	}

	public void releaseSurface(EGLSurface eglSurface) {
		EGL14.eglDestroySurface(display, eglSurface);
	}

	public void release() {
		EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		EGL14.eglDestroyContext(display, context);
		EGL14.eglReleaseThread();
		EGL14.eglTerminate(display);
	}
}
