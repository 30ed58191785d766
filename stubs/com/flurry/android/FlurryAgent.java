// Stand-in for the Flurry analytics service, which is not reachable here: it writes to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	public static void setContinueSessionMillis(long millis) {
	}

	public static void init(Context context, String apiKey) {
	}

	public static void onStartSession(Context context) {
		logEvent("session start");
	}

	public static void onEndSession(Context context) {
		logEvent("session end");
	}

	public static void logEvent(String event) {
		Log.i("FlurryAgent", event);
	}
}
