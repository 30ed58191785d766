package com.zallatra.livestreaming.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.*;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.portable.zallatra.R;
import com.zallatra.livestreaming.Host;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.*;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RecordServerActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	private int port;

	@Before
	public void savePort() throws IOException {
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		app.getSharedPreferences("zallatra", 0).edit().putInt("port", port).commit();
	}

	@Test
	public void launchShowsTheAddressWithTheSavedPort() {
		assertTrue(text(host.launch(false), R.id.device_address).matches("http:/.*:" + port));
	}

	@Test
	public void toggleServesWavWithLevelRateAndClientsAndStopFreesThePort() throws Exception {
		RecordServerActivity activity = host.launch(true);
		toggle(activity);
		assertEquals("Recording", text(activity, R.id.recordingStatus));
		try (Socket client = connect("GET / HTTP/1.0\r\n\r\n")) {
			DataInputStream in = new DataInputStream(client.getInputStream());
			assertTrue(head(in).startsWith("HTTP/1.0 200 OK\r\nContent-Type: audio/wav"));
			byte[] wav = new byte[444];
			in.readFully(wav);
			assertEquals("RIFF", new String(wav, 0, 4));
			assertTrue(wav[85] != 0 || wav[87] != 0);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertTrue(host.await(() -> text(activity, R.id.clients).equals("1 clients")));
			assertTrue(text(activity, R.id.share_msg).matches("kbit/s: [1-9][0-9]*"));
			assertTrue(((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress() > 700);
		}
		toggle(activity);
		assertEquals("Stopped", text(activity, R.id.recordingStatus));
		new ServerSocket(port).close();
	}

	@Test
	public void mp3StreamIsMpegFrames() throws Exception {
		byte[] mp3 = firstBytes(1, "audio/mpeg", 2);
		assertTrue((mp3[0] & 0xff) == 0xff && (mp3[1] & 0xe0) == 0xe0);
	}

	@Test
	public void amrStreamIsItsHeaderThenTheCodecsFrames() throws Exception {
		byte[] amr = firstBytes(2, "audio/amr", 10);
		assertEquals("#!AMR\n", new String(amr, 0, 6));
		assertTrue(amr[8] != 0 || amr[9] != 0);
	}

	@Test
	public void aReturningScreenRestoresTheStreamFromTheServiceUpdate() {
		RecordServerActivity first = host.launch(true);
		((Spinner) first.findViewById(R.id.sampleRateSpinner)).setSelection(2);
		toggle(first);
		RecordServerActivity returning = host.launch(true);
		assertTrue(((ToggleButton) returning.findViewById(R.id.toggle_button)).isChecked());
		assertEquals(2, ((Spinner) returning.findViewById(R.id.sampleRateSpinner)).getSelectedItemPosition());
		assertEquals("Recording", text(returning, R.id.recordingStatus));
		toggle(returning);
	}

	@Test
	public void withoutTheMicrophoneTheToggleSpringsBackAndAsksForIt() {
		RecordServerActivity activity = host.launch(false);
		toggle(activity);
		assertFalse(((ToggleButton) activity.findViewById(R.id.toggle_button)).isChecked());
		assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
		                  shadowOf(activity).getLastRequestedPermission().requestedPermissions);
	}

	@Test
	public void shareHandsOnTheUrl() {
		RecordServerActivity activity = host.launch(false);
		activity.findViewById(R.id.share_button).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).matches("http:/.*:" + port));
	}

	@Test
	public void privacyOpensThePolicy() {
		RecordServerActivity activity = host.launch(false);
		shadowOf(activity).clickMenuItem(R.id.privacy);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://app.example/zallatra_privacy_policy", intent.getDataString());
	}

	@Test
	public void backGoesHome() {
		RecordServerActivity activity = host.launch(false);
		activity.onBackPressed();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertTrue(intent.getAction().equals(Intent.ACTION_MAIN) && intent.hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void defaultPortDialogSavesOnlyANumberFrom2To65534() {
		RecordServerActivity activity = host.launch(false);
		enterPort(activity, "65535");
		assertEquals("Not from 2 to 65534", ShadowToast.getTextOfLatestToast());
		enterPort(activity, "");
		assertEquals("Not a number", ShadowToast.getTextOfLatestToast());
		assertEquals(port, app.getSharedPreferences("zallatra", 0).getInt("port", 0));
		enterPort(activity, "65534");
		assertEquals(65534, app.getSharedPreferences("zallatra", 0).getInt("port", 0));
		assertTrue(text(activity, R.id.device_address).endsWith(":65534"));
	}

	@Test
	public void libraryTapShowsItsNotice() {
		shadowOf(host.launch(false)).clickMenuItem(R.id.libraries);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(null, 0, 0);
		host.pump();
		WebView notice = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
		String html = shadowOf(notice).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("LicensesDialog") && html.contains("Apache License"));
	}

	private byte[] firstBytes(int encoder, String contentType, int count) throws Exception {
		RecordServerActivity activity = host.launch(true);
		((Spinner) activity.findViewById(R.id.encoderSpinner)).setSelection(encoder);
		toggle(activity);
		byte[] bytes = new byte[count];
		try (Socket client = connect("GET / HTTP/1.0\r\n\r\n")) {
			DataInputStream in = new DataInputStream(client.getInputStream());
			assertTrue(head(in).contains("Content-Type: " + contentType));
			in.readFully(bytes);
		}
		toggle(activity);
		return bytes;
	}

	private void enterPort(RecordServerActivity activity, String value) {
		shadowOf(activity).clickMenuItem(R.id.defaultport);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText(value);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
	}

	private void toggle(RecordServerActivity activity) {
		activity.findViewById(R.id.toggle_button).performClick();
		host.pump();
	}

	private static String text(RecordServerActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private Socket connect(String request) throws IOException {
		Socket socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(5000);
		socket.getOutputStream().write(request.getBytes());
		return socket;
	}

	private static String head(InputStream in) throws IOException {
		StringBuilder head = new StringBuilder();
		while (!head.toString().endsWith("\r\n\r\n")) {
			head.append((char) in.read());
		}
		return head.toString();
	}
}
