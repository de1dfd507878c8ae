/*
 * Holder for per-platform settings; the nested Platform keeps the ad-id map.
 */
package com.raldalix.ad;

import java.util.HashMap;

public class SdkConfig {

	/**
	 * One ad platform's settings.
	 */
	public static class Platform {
		/**
		 * Show type to this platform's ad id; null until the caller sets it.
		 */
		public HashMap<String, String> adIds;
	}
}
