/*
 * Runs the app's start by hand under Robolectric: it launches with the microphone and taps the
 * toggle. It then prints the address and share text each time they change, until the process is
 * killed or the time runs out (the system property seconds, default 60).
 */
package com.zallatra.livestreaming;

import android.os.Process;
import android.widget.TextView;

import com.portable.zallatra.R;
import com.zallatra.livestreaming.activities.RecordServerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** The README's start. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * Last printed text, so only changes are printed.
	 */
	private String shown = "";

	@Test
	public void start() throws InterruptedException {
		Host host = new Host();
		RecordServerActivity activity = host.launch(true);
		activity.findViewById(R.id.toggle_button).performClick();
		host.await(() -> {
			String screen = ((TextView) activity.findViewById(R.id.device_address)).getText() + " "
			                + ((TextView) activity.findViewById(R.id.share_msg)).getText();
			if (!screen.equals(shown)) {
				System.out.println(shown = screen);
			}
			return ShadowProcess.wasKilled(Process.myPid());
		}, Integer.getInteger("seconds", 60));
		System.out.println(ShadowProcess.wasKilled(Process.myPid()) ? "Killed." : "Time is up.");
	}
}
