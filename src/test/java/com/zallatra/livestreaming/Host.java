/*
 * Sets up a Robolectric host for the app. launch fakes the package signature, can grant the
 * microphone, feeds AudioRecord a tone and builds the screen. pump passes each started-service
 * intent to one ForegroundService kept across calls and runs the main looper, and await repeats
 * this against the clock.
 */
package com.zallatra.livestreaming;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import com.zallatra.livestreaming.activities.RecordServerActivity;
import com.zallatra.livestreaming.services.ForegroundService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** The host: a signed package, a microphone giving a tone, a service that runs. */
public class Host {
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<ForegroundService> service;

	public RecordServerActivity launch(boolean microphone) {
		// Gives the package a fixed signature before the screen starts.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[]{new Signature("30820122300d")};
		if (microphone) {
			shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		}
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Each read yields a 440 Hz sine of amplitude 8000 as little-endian 16-bit
				// samples, starting again at phase zero.
				for (int i = 0; i < size / 2; i++) {
					short sample = (short) (-8000 * Math.sin(2 * Math.PI * 440 * i / record.getSampleRate()));
					data[offset + 2 * i] = (byte) sample;
					data[offset + 2 * i + 1] = (byte) (sample >> 8);
				}
				// Sleeps as long as the samples would take to record: size/2 samples at the rate,
				// so 8820 bytes at 44100 Hz take 100 ms.
				LockSupport.parkNanos(size * 500_000_000L / record.getSampleRate());
				return size;
			}
		});
		RecordServerActivity activity = Robolectric.buildActivity(RecordServerActivity.class).setup().get();
		pump();
		return activity;
	}

	/** Hands the started intents to the service, runs the main looper. */
	public void pump() {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			// One controller is built and reused, so later stop and state commands reach the same
			// service that started streaming.
			if (service == null) {
				service = Robolectric.buildService(ForegroundService.class).create();
			}
			service.withIntent(intent).startCommand(0, 0);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs in step with the clock until the condition holds or the seconds pass. */
	public boolean await(BooleanSupplier condition, int seconds) throws InterruptedException {
		// Twenty 50 ms steps per second; each sleeps in real time for the worker threads and moves
		// the looper clock by the same step.
		for (int i = 0; i < 20 * seconds && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			pump();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		return condition.getAsBoolean();
	}
}
