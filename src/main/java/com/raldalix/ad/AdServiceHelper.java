/*
 * Static helpers: a debug log line tagged "sdk" that joins a code with its arguments, and the
 * builder of the position map that goes with a display handed to another engine.
 */
package com.raldalix.ad;

import android.util.Log;

import com.raldalix.ad.extend.AbsBaseAdRealize;

import java.util.Arrays;
import java.util.HashMap;

public class AdServiceHelper {

	public static void log(int code, String... args) {
		// Arrays.toString prints the varargs as [a, b], or [] when none are passed.
		Log.d("sdk", code + ":" + Arrays.toString(args));
	}

	/**
	 * The position handed to the next engine: x, y, w, h for a display at a rectangle (3, 13),
	 * the parent view for a display in a layout (2, 12), and nothing for any other error.
	 */
	public static HashMap<String, Object> buildAdPosition(int error, AbsBaseAdRealize ad) {
		// A new map on every call, so callers may keep or change it.
		HashMap<String, Object> map = new HashMap<String, Object>();
		if (ad == null) {
			return map;
		}
		if (error == 3 || error == 13) {
			map.put("x", ad.Point_X);
			map.put("y", ad.Point_Y);
			map.put("w", ad.Point_W);
			map.put("h", ad.Point_H);
		} else if (error == 2 || error == 12) {
			map.put("view", ad.mParentView);
		}
		return map;
	}
}
