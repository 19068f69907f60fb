/*
 * Keeps one process-wide static flag, which activityResumed sets and activityPaused clears, so
 * every caller shares the same value.
 */
package com.zalvibex.suecaonline;

import android.app.Application;

/**
 * The application class; keeps whether the activity is visible.
 */
public class MyApplication extends Application {
	private static boolean activityVisible;

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}
}
