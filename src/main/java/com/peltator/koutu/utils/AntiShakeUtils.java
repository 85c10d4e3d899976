package com.peltator.koutu.utils;

import android.os.SystemClock;
import android.view.View;

public class AntiShakeUtils {
	private static final long INTERVAL = 1000;
	private static int lastView;
	private static long lastClickTime;
	/**
	 * True for a second click on the same view within INTERVAL milliseconds of the one before.
	 */
	public static boolean isInvalidClick(View target){
		long now = SystemClock.elapsedRealtime();
		int view = System.identityHashCode(target);
		boolean invalid = view == lastView && now - lastClickTime < INTERVAL;
		lastView = view;
		lastClickTime = now;
		return invalid;
	}
}
