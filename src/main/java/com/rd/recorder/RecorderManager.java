package com.rd.recorder;

public class RecorderManager {

	public static class RecordSize {
		public final int width;
		public final int height;

		public RecordSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}
}
