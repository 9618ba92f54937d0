/*
 * Static checks of whether the device's Android API level is at or above Froyo, Jelly Bean MR2 or
 * KitKat; each stays true on later releases.
 */
package com.rd.lib.utils;

import android.os.Build;

public class CoreUtils {

	public static boolean hasFroyo() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	public static boolean hasJELLY_BEAN_MR2() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	public static boolean hasKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
}
