/*
 * Handler whose messages run on a new background thread named by the caller; getLooper waits until
 * that thread has prepared its Looper.
 */
package com.raldalix.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * A Handler on a HandlerThread of its own.
 */
public class HandlEx extends Handler {

	public HandlEx(String name) {
		super(startThread(name));
	}

	private static Looper startThread(String name) {
		HandlerThread thread = new HandlerThread(name);
		thread.start();
		return thread.getLooper();
	}
}
