/*
 * Stand-in for the Flurry analytics SDK, which no registry serves with these calls. It sends
 * nothing: events are only written to the log, so that the app runs without the service.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

	public static void setReportLocation(boolean bReportLocation) {
	}

	/**
	 * The empty body starts no session, unlike the Flurry SDK, whose onStartSession opens the
	 * analytics session that later events are reported in.
	 */
	public static void onStartSession(Context context, String sApiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void logEvent(String sEvent) {
		Log.d("FlurryAgent", sEvent);
	}
}
