/*
 * Drives the screen under Robolectric against the real ForegroundService and checks the streams
 * over local sockets: HTTP WAV, MP3 and AMR bodies, and RTSP with RTP packets and an RTCP report.
 * It also covers the port, share, permission and menu flows. Each test saves a free port before
 * launch, and a stream still running is stopped afterwards.
 */
package com.zallatra.livestreaming.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.*;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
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
import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecordServerActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	private int port;
	private RecordServerActivity activity;
	private OutputStream out;
	private DataInputStream in;

	@Before
	public void savePort() throws IOException {
		// Binds port 0 to find a free port, then closes it so the service can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// commit writes synchronously, before the screen reads the port.
		app.getSharedPreferences("zallatra", 0).edit().putInt("port", port).commit();
	}

	@After
	public void stopStream() {
		// Stops a stream still running so the next test can bind its own port.
		if (RecordServerActivity.recording) {
			toggle();
		}
	}

	@Test
	public void launchShowsTheAddressWithTheSavedPort() {
		activity = host.launch(false);
		assertTrue(text(R.id.device_address).matches("http:/.*:" + port));
	}

	@Test
	public void toggleServesWavWithLevelRateAndClientsAndStopFreesThePort() throws Exception {
		// 444 bytes are the 44-byte header and then 400 PCM bytes.
		byte[] wav = listen(0, "audio/wav", 444);
		assertEquals("RIFF", new String(wav, 0, 4));
		// Bytes 85 and 87 are the high bytes of samples 20 and 21; the tone starts at zero, so
		// later samples are checked.
		assertTrue(wav[85] != 0 || wav[87] != 0);
		assertTrue(host.await(() -> text(R.id.clients).equals("1 clients"), 5));
		assertTrue(text(R.id.share_msg).matches("kbit/s: [1-9][0-9]*"));
		assertEquals(799, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
		toggle();
		assertEquals("Stopped", text(R.id.recordingStatus));
		// Binding succeeds only if stop released the port.
		new ServerSocket(port).close();
	}

	@Test
	public void mp3StreamIsMpegFrames() throws Exception {
		byte[] mp3 = listen(1, "audio/mpeg", 2);
		// An MPEG audio frame starts with 11 set sync bits.
		assertTrue((mp3[0] & 0xff) == 0xff && (mp3[1] & 0xe0) == 0xe0);
	}

	@Test
	public void amrStreamIsItsHeaderThenTheCodecsFrames() throws Exception {
		byte[] amr = listen(2, "audio/amr", 10);
		assertEquals("#!AMR\n", new String(amr, 0, 6));
		// Bytes 8 and 9 lie in the codec output after the six-byte magic.
		assertTrue(amr[8] != 0 || amr[9] != 0);
	}

	@Test
	public void rtspServesAacAsRtpAndShowsTheReportedLoss() throws Exception {
		stream(R.id.radiobutton_rtsp, 0, "DESCRIBE rtsp://127.0.0.1/ RTSP/1.0\r\nCSeq: 2\r\n\r\n");
		// The DESCRIBE reply's Content-Length sizes the SDP body read next.
		byte[] sdp = new byte[Integer.parseInt(head().replaceAll("(?s)RTSP/1.0 200 OK\r\nCSeq: 2.*Length: (\\d+).*", "$1"))];
		in.readFully(sdp);
		// config=1208 is the AAC setting for 44100 Hz mono.
		assertTrue(new String(sdp).matches("(?s).*m=audio 0 RTP/AVP 96\r\na=rtpmap:96 mpeg4-generic/44100\r\n.*config=1208;.*"));
		try (DatagramSocket player = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			int p = player.getLocalPort();
			// SETUP and PLAY go in one write; the service reads one head at a time, so two replies
			// follow in order.
			out.write(("SETUP rtsp://127.0.0.1/trackID=0 RTSP/1.0\r\nCSeq: 3\r\nTransport: RTP/AVP;unicast;client_port=" + p + "-"
			           + (p + 1) + "\r\n\r\nPLAY * RTSP/1.0\r\nCSeq: 4\r\n\r\n").getBytes());
			// The second server_port number is the RTCP port the report goes to.
			int rtcp = Integer.parseInt(head().replaceAll("(?s).*server_port=\\d+-(\\d+).*", "$1"));
			assertTrue(head().startsWith("RTSP/1.0 200 OK\r\nCSeq: 4"));
			byte[] packet = new byte[1500];
			int[] starts = new int[2];
			player.setSoTimeout(5000);
			for (int i = 0; i < 2; i++) {
				player.receive(new DatagramPacket(packet, 1500));
				// The first four bytes hold 0x80e0 above the sequence number, so consecutive
				// packets differ by one.
				starts[i] = ByteBuffer.wrap(packet).getInt();
			}
			assertEquals(0x80e0, starts[0] >>> 16);
			assertEquals(starts[0] + 1, starts[1]);
			// 0x81 is version 2 with one report block, 201 marks a receiver report and length 7
			// means 32 bytes; 64 at offset 12 becomes 64*100/256 = 25 percent.
			byte[] report = Arrays.copyOf(new byte[]{(byte) 0x81, (byte) 201, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 64}, 32); // 1/4 lost
			player.send(new DatagramPacket(report, 32, InetAddress.getLoopbackAddress(), rtcp));
		}
		// The loss reaches the screen with the recording thread's once-a-second update.
		assertTrue(host.await(() -> text(R.id.address_help_text).equals("Packet loss: 25%"), 5));
		out.write("TEARDOWN * RTSP/1.0\r\nCSeq: 5\r\n\r\n".getBytes());
		assertTrue(head().startsWith("RTSP/1.0 200 OK\r\nCSeq: 5"));
		toggle();
		new ServerSocket(port).close();
	}

	@Test
	public void rtspAnswersAnUnknownMethodWithAnError() throws Exception {
		// RECORD isn't among the methods the service handles.
		stream(R.id.radiobutton_rtsp, 0, "RECORD * RTSP/1.0\r\nCSeq: 9\r\n\r\n");
		assertTrue(head().startsWith("RTSP/1.0 501 Not Implemented\r\nCSeq: 9"));
	}

	@Test
	public void aReturningScreenRestoresTheStreamFromTheServiceUpdate() {
		activity = host.launch(true);
		((Spinner) activity.findViewById(R.id.sampleRateSpinner)).setSelection(2);
		toggle();
		// A new screen launched while streaming must show the running stream's settings.
		activity = host.launch(true);
		assertTrue(((ToggleButton) activity.findViewById(R.id.toggle_button)).isChecked());
		assertEquals(2, ((Spinner) activity.findViewById(R.id.sampleRateSpinner)).getSelectedItemPosition());
	}

	@Test
	public void withoutTheMicrophoneTheToggleSpringsBackAndAsksForIt() {
		activity = host.launch(false);
		// Without RECORD_AUDIO the toggle does not stay on and the permission is requested.
		toggle();
		assertFalse(((ToggleButton) activity.findViewById(R.id.toggle_button)).isChecked());
		assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void shareSendsTheUrlPrivacyOpensThePolicyAndBackGoesHome() {
		activity = host.launch(false);
		activity.findViewById(R.id.share_button).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertTrue(intent.getAction().equals(Intent.ACTION_SEND) && intent.getType().equals("text/plain") && intent.getStringExtra(Intent.EXTRA_TEXT).matches("http:/.*:" + port));
		shadowOf(activity).clickMenuItem(R.id.privacy);
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://app.example/zallatra_privacy_policy", intent.getAction() + " " + intent.getData());
		activity.onBackPressed();
		intent = shadowOf(activity).getNextStartedActivity();
		assertTrue(intent.getAction().equals(Intent.ACTION_MAIN) && intent.hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void defaultPortDialogSavesOnlyANumberFrom2To65535() {
		activity = host.launch(false);
		// 65536 is out of range and an empty entry is not a number; neither changes the saved
		// port.
		enterPort("65536");
		assertEquals("Not from 2 to 65535", ShadowToast.getTextOfLatestToast());
		enterPort("");
		assertEquals("Not a number", ShadowToast.getTextOfLatestToast());
		assertEquals(port, app.getSharedPreferences("zallatra", 0).getInt("port", 0));
		enterPort("65535");
		assertEquals(65535, app.getSharedPreferences("zallatra", 0).getInt("port", 0));
		assertTrue(text(R.id.device_address).endsWith(":65535"));
	}

	@Test
	public void libraryTapShowsItsNotice() {
		shadowOf(host.launch(false)).clickMenuItem(R.id.libraries);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(null, 0, 0);
		// Lets the notice dialog open before it is read.
		host.pump();
		WebView notice = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
		String html = shadowOf(notice).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("LicensesDialog") && html.contains("Apache License"));
	}

	/**
	 * Streams over HTTP with the given encoder position, checks the content type and returns the
	 * first count bytes of the body.
	 */
	private byte[] listen(int encoder, String contentType, int count) throws IOException {
		stream(R.id.radiobutton_http, encoder, "GET / HTTP/1.0\r\n\r\n");
		assertTrue(head().startsWith("HTTP/1.0 200 OK\r\nContent-Type: " + contentType));
		byte[] bytes = new byte[count];
		in.readFully(bytes);
		return bytes;
	}

	/**
	 * Each call launches a fresh screen and starts the service from its controls; the five-second
	 * timeout makes a silent server fail the test instead of hanging it.
	 */
	private void stream(int protocol, int encoder, String request) throws IOException {
		activity = host.launch(true);
		activity.findViewById(protocol).performClick();
		((Spinner) activity.findViewById(R.id.encoderSpinner)).setSelection(encoder);
		toggle();
		Socket socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(5000);
		out = socket.getOutputStream();
		out.write(request.getBytes());
		in = new DataInputStream(socket.getInputStream());
	}

	/**
	 * readByte throws EOFException if the server closes before the blank line.
	 */
	private String head() throws IOException {
		StringBuilder head = new StringBuilder();
		while (!head.toString().endsWith("\r\n\r\n")) {
			head.append((char) in.readByte());
		}
		return head.toString();
	}

	/**
	 * Opens the default-port dialog, types the value and confirms it.
	 */
	private void enterPort(String value) {
		shadowOf(activity).clickMenuItem(R.id.defaultport);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText(value);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
	}

	/**
	 * pump hands the resulting start or stop intent to the service.
	 */
	private void toggle() {
		activity.findViewById(R.id.toggle_button).performClick();
		host.pump();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
