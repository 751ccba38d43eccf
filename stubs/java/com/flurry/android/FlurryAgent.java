/* Stand-in for Flurry analytics (the served versions lack these calls): logs each call. */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	/**
	 * Only logs and ignores apiKey; the real call starts a session that is reported to Flurry's
	 * servers.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "onStartSession");
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "onEndSession");
	}

	public static void setUserId(String userId) {
		Log.i(TAG, "setUserId " + userId);
	}

	public static void logEvent(String event) {
		Log.i(TAG, "logEvent " + event);
	}

	public static void logEvent(String event, boolean timed) {
		Log.i(TAG, "logEvent " + event + (timed ? " (timed)" : ""));
	}

	public static void logEvent(String event, Map<String, String> parameters) {
		Log.i(TAG, "logEvent " + event + " " + parameters);
	}

	public static void endTimedEvent(String event) {
		Log.i(TAG, "endTimedEvent " + event);
	}
}
