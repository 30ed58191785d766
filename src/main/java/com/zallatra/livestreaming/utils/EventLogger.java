package com.zallatra.livestreaming.utils;

import android.content.Context;

import com.flurry.android.FlurryAgent;

/** Records one named event with the analytics agent. */
public class EventLogger {
	private final String name;

	public EventLogger(String name) {
		this.name = name;
	}

	public void log(Context context) {
		FlurryAgent.logEvent(name);
	}
}
