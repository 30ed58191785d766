package com.zallatra.livestreaming;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import com.portable.zallatra.R;
import com.zallatra.livestreaming.activities.RecordServerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

/** Starts the app in its host, taps the toggle, serves until the app kills its process or -Dseconds (60) pass. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws InterruptedException {
		Host host = new Host();
		RecordServerActivity activity = host.launch(true);
		activity.findViewById(R.id.toggle_button).performClick();
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
		String shown = "";
		while (!ShadowProcess.wasKilled(Process.myPid()) && System.currentTimeMillis() < end) {
			host.pump();
			String screen = "";
			for (int id : new int[]{R.id.device_address, R.id.recordingStatus, R.id.share_msg, R.id.clients}) {
				screen += ((TextView) activity.findViewById(id)).getText() + " | ";
			}
			if (!screen.equals(shown)) {
				System.out.println(shown = screen);
			}
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		System.out.println(ShadowProcess.wasKilled(Process.myPid()) ? "The app killed its process." : "Time is up.");
		activity.findViewById(R.id.toggle_button).performClick();
		host.pump();
	}
}
