/*
 * Routes every recorder log line through LogUtil at error priority under one fixed tag.
 */
package com.rd.recorder.utils;

import com.rd.lib.utils.LogUtil;

public class RecorderLog {

	public static void writeLog(String msg) {
		LogUtil.e("RecorderLog", msg);
	}
}
