/*
 * Entry point that hands out a new previewer on every call, plus RecordSize, an immutable width
 * and height pair.
 */
package com.rd.recorder;

import com.rd.recorder.api.ICameraPreviewer;

public class RecorderManager {

	/**
	 * A new previewer; call initialize on it before anything else.
	 */
	public static ICameraPreviewer createCameraPreviewer() {
		return new CameraPreviewer();
	}

	public static class RecordSize {
		public final int width;
		public final int height;

		public RecordSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}
}
