/*
 * Wraps one event name and sends it to the Flurry agent whenever log is called.
 */
package com.zallatra.livestreaming.utils;

import android.content.Context;

import com.flurry.android.FlurryAgent;

public class EventLogger {
	private final String name;

	public EventLogger(String name) {
		this.name = name;
	}

	public void log(Context context) {
		FlurryAgent.logEvent(name);
	}
}
