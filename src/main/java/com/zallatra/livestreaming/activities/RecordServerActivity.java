/*
 * An Android screen that controls a foreground audio streaming service and mirrors its state. The
 * user picks HTTP or RTSP, an encoder and a sample rate, and the toggle sends start or stop
 * intents to ForegroundService. The service answers with local broadcasts on its update action,
 * and statusReceiver dispatches them on the "action" extra to update progress bars, the address
 * line, stream and client stats, and the locked or unlocked controls. The receiver is registered
 * in onResume and removed in onPause, and each resume asks the service to resend its state. The
 * screen also shows ads, starts analytics sessions and checks the app's signing signature when it
 * is created.
 */
package com.zallatra.livestreaming.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.zallatra.livestreaming.utils.EventLogger;
import com.zallatra.livestreaming.utils.NetworkUtils;
import com.zallatra.livestreaming.services.ForegroundService;
import com.portable.zallatra.R;

import java.net.InetAddress;

import de.psdev.licensesdialog.LicensesDialog;
import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20;
import de.psdev.licensesdialog.licenses.BSD3ClauseLicense;
import de.psdev.licensesdialog.licenses.GnuGeneralPublicLicense30;
import de.psdev.licensesdialog.licenses.License;
import de.psdev.licensesdialog.model.Notice;

public class RecordServerActivity extends AppCompatActivity {
	private InetAddress localAddress;
	/**
	 * Captured in onCreate before any red or green is applied, so resetStatusText can restore the
	 * help text's original color.
	 */
	private static int defaultTextColor;
	private TextView deviceAddress;
	/**
	 * Overwritten with the chosen spinner label ("WAV", "MP3", ...) on start, or with what the
	 * service reports; restoreSettings maps any value it does not list, including this default, to
	 * spinner position 0.
	 */
	public static String encoder = "wave";
	private ProgressBar progressBar;
	private TextView shareMsg;
	private TextView addressHelpText;
	private ToggleButton toggleButton;
	private TextView clientsText;
	private ProgressBar progressBar1;
	/**
	 * Last rate reported by the service; in RTSP mode a value of 0 makes showStreamRate fall back
	 * to the idle texts.
	 */
	private static short streamRate;
	short packetLoss;
	private Button shareButton;
	private AdView adView;
	Intent serviceIntent;
	private TextView recordingStatus;
	/**
	 * Static, so it outlives a single instance of the activity; the port dialog reads it to decide
	 * whether a new port is shown at once.
	 */
	public static boolean recording = false;
	private Spinner sampleRateSpinner;
	private Spinner encoderSpinner;
	private RadioButton httpRadio;
	private RadioButton rtspRadio;
	/**
	 * Only receives while the activity is between onResume and onPause; anything broadcast while
	 * paused is missed, which is why onResume asks the service to resend its state.
	 */
	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Check intent is for us.
			if (intent.getAction().equals("com.zallatra.livestreaming.services.foregroundservice.action.update")) {
				String action = intent.getStringExtra("action");
				if (action.equals("progressbar1")) {
					// The two bytes form a little-endian 16-bit level: byte1 is the low byte and
					// byte2 the high byte.
					byte bytes1 = intent.getByteExtra("byte1", (byte) 0);
					byte bytes2 = intent.getByteExtra("byte2", (byte) 0);
					updateProgressFromBytes(bytes1, bytes2);
				} else if (action.equals("progressbar2")) {
					updateProgress(intent.getShortExtra("short1", (short) 0));
				} else if (action.equals("port")) {
					port = intent.getIntExtra("port", 0);
					updateDeviceAddress();
				} else if (action.equals("encoder")) {
					encoder = intent.getStringExtra("encoder");
				} else if (action.equals("protocol")) {
					protocol = intent.getStringExtra("protocol");
				} else if (action.equals("sampleRate")) {
					sampleRate = intent.getIntExtra("sampleRate", 0);
				} else if (action.equals("loss")) {
					packetLoss = intent.getShortExtra("loss", (short) 0);
				} else if (action.equals("rate")) {
					// The same rate update is shown differently per protocol: RTSP shows rate and
					// loss, HTTP also needs at least one connected client.
					streamRate = intent.getShortExtra("rate", (short) 0);
					if (protocol.equals("rtsp")) {
						showStreamRate();
					} else {
						showClientStats();
					}
				} else if (action.equals("connection")) {
					connectionCount = intent.getIntExtra("num", 0);
				} else if (action.equals("status")) {
					// On "started", restoreSettings moves the radio buttons and spinners to the
					// protocol, encoder and sample rate the service reported in earlier
					// broadcasts.
					if (intent.getBooleanExtra("status", false)) {
						showRecordingStarted();
						restoreSettings();
					} else {
						showRecordingStopped();
						// The interstitial loaded when streaming began is shown once the service
						// confirms it stopped.
						showInterstitialAd();
					}
				}
			}
		}
	};
	int sampleRate;
	/**
	 * Holds "http" or "rtsp"; it stays null until selectHttp runs in onCreate or a "protocol"
	 * broadcast arrives.
	 */
	String protocol;
	private InterstitialAd interstitialAd;
	private String[] httpEncoders = {"WAV", "MP3", "AMR", "OGG"};
	private String[] rtspEncoders = {"AAC", "AMR"};
	private int port;
	private int connectionCount = 0;

	private void updateProgressFromBytes(byte byte1, byte byte2) {

		// We want to use an unsigned not a signed value.
		int data = ((byte2 & 0xFF) << 8) + (byte1 & 0xFF);

		progressBar.setProgress(data / 10);
	}

	private void updateProgress(short level) {
		// Wraps the level into 0..999, so 2345 becomes 345; a negative short stays negative.
		progressBar.setProgress(level % 1000);
	}

	/**
	 * AMR sits at index 2 in the HTTP list and index 1 in the RTSP list. Choosing it locks the
	 * sample rate at position 5, which restoreSettings ties to 8000. For other encoders, status
	 * decides whether the rate spinner is enabled.
	 */
	private void updateSampleRateSpinner(boolean status) {
		if (httpRadio.isChecked()) {
			if (encoderSpinner.getSelectedItemPosition() == 2) {
				sampleRateSpinner.setEnabled(false);
				sampleRateSpinner.setSelection(5);
			} else {
				sampleRateSpinner.setEnabled(status);
			}
		} else {
			if (encoderSpinner.getSelectedItemPosition() == 1) {
				sampleRateSpinner.setEnabled(false);
				sampleRateSpinner.setSelection(5);
			} else {
				sampleRateSpinner.setEnabled(status);
			}
		}
	}

	private void showStreamRate() {
		if (streamRate != 0) {
			shareMsg.setText(getString(R.string.streaming) + streamRate);
			addressHelpText.setText(getString(R.string.packetloss) + packetLoss + "%");

			// Loss above 5 percent is shown in red, and 5 or below in green.
			if (packetLoss > 5) {
				addressHelpText.setTextColor(Color.RED);
			} else {
				addressHelpText.setTextColor(Color.GREEN);
			}
		} else {
			resetStatusText();
		}
	}

	/**
	 * Asks for a new port and stores it under "port" in the private "zallatra" preferences. Values
	 * from 2 to 65535 are accepted. While recording the value is only saved, and the address line
	 * keeps the port in use.
	 */
	private void showDefaultPortDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.defaultport));
		builder.setMessage(getString(R.string.defaultportmessage));

		final EditText editText = new EditText(this);
		// Only digits can be typed, but an empty field or a number too large for int still fails
		// in parseInt and ends in the "not a number" toast.
		editText.setKeyListener(new DigitsKeyListener());
		builder.setView(editText);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String value = editText.getText().toString();
				try {
					int newPort = Integer.parseInt(value);
					if (newPort > 1 && newPort <= 65535) {
						SharedPreferences preferences = getSharedPreferences("zallatra", MODE_PRIVATE);
						preferences.edit().putInt("port", newPort).apply();

						if (!recording) {
							port = newPort;
							updateDeviceAddress();
						}
					} else {
						Toast.makeText(RecordServerActivity.this,
						               getString(R.string.portnotinrange), Toast.LENGTH_LONG).show();
					}
				} catch (NumberFormatException nfe) {
					Toast.makeText(RecordServerActivity.this,
					               getString(R.string.notanumber), Toast.LENGTH_LONG).show();
				}

			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Lists the bundled libraries. Tapping one builds a Notice and opens its license text; the
	 * final else covers AndroidLame, the only name not tested.
	 */
	private void showLibrariesDialog() {
		Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.listview);
		ListView listView = dialog.findViewById(R.id.listview);
		String[] list = new String[]{"LicensesDialog", "libstreaming", "AndroidLame", "libvorbis-libogg-android"};
		ArrayAdapter listAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1, list);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String selected = (String) parent.getItemAtPosition(position);
				String name;
				String url;
				String copyrightText;
				License license;
				if (selected.equals("LicensesDialog")) {
					name = "LicensesDialog";
					url = "https://code.example/LicensesDialog";
					copyrightText = "Copyright 2013 Alex Example <alex@mail.example>";
					license = new ApacheSoftwareLicense20();

				} else if (selected.equals("libstreaming")) {
					name = "libstreaming";
					url = "https://code.example/libstreaming";
					copyrightText = "";
					license = new GnuGeneralPublicLicense30();
				} else if (selected.equals("libvorbis-libogg-android")) {
					name = "libvorbis-libogg-android";
					url = "https://code.example/libvorbis-libogg-android";
					copyrightText = "";
					license = new BSD3ClauseLicense();
				} else {
					name = "AndroidLame";
					url = "https://code.example/TAndroidLame";
					copyrightText = "(c) 2015 Sam Example";
					license = new GnuGeneralPublicLicense30();
				}
				Notice notice = new Notice(name, url, copyrightText, license);
				new LicensesDialog.Builder(RecordServerActivity.this).setNotices(notice).build().show();
			}
		});
		dialog.setCancelable(true);
		dialog.setTitle(getString(R.string.libraries));
		dialog.show();
	}

	private void updateDeviceAddress() { // sets the device's address.
		try {
			// If the lookup throws, localAddress keeps its previous value, which may still be
			// null, and is formatted anyway.
			localAddress = NetworkUtils.getLocalAddress(getApplicationContext());
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.cantgetlocalip), Toast.LENGTH_LONG).show();
		}
		deviceAddress.setText(protocol + ":/" + localAddress + ":" + port);
	}

	private void selectHttp() {
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, httpEncoders);
		adapter.setDropDownViewResource(R.layout.dropdown_item);
		encoderSpinner.setAdapter(adapter);
		// This listener stays attached after selectRtsp swaps the adapter, and
		// updateSampleRateSpinner branches on the radio state, so the AMR index stays right for
		// both lists.
		encoderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				updateSampleRateSpinner(true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		protocol = "http";
		updateDeviceAddress();
	}

	private void selectRtsp() {
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, rtspEncoders);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		encoderSpinner.setAdapter(adapter);
		protocol = "rtsp";
		updateDeviceAddress();
	}

	/**
	 * Called when streaming starts, so an ad can be ready by the time the stop status arrives.
	 */
	private void loadInterstitialAd() {
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("");

		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("emulator-5554")
				.addTestDevice("").addTestDevice("").addTestDevice("").addTestDevice("")
				.addTestDevice("").build();
		interstitialAd.loadAd(adRequest);

		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				new EventLogger("InterstitialAdFailedToLoad").log(RecordServerActivity.this);
			}
		});
	}

	private void showInterstitialAd() {
		// interstitialAd is null until streaming has been started once in this instance, and an ad
		// that has not finished loading is skipped.
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
	}

	private void startStreamingService() {
		serviceIntent = new Intent(this, ForegroundService.class);
		serviceIntent.setAction("com.zallatra.livestreaming.services.foregroundservice.action.start");
		serviceIntent.putExtra("type", protocol);
		// The encoder and rate are read from the spinner labels, so each sample rate label must
		// parse as an integer or parseInt throws here.
		encoder = String.valueOf(encoderSpinner.getSelectedItem());
		sampleRate = Integer.parseInt(sampleRateSpinner.getSelectedItem()
		                                              .toString());
		serviceIntent.putExtra("encoder", encoder);
		serviceIntent.putExtra("samplerate", sampleRate);
		startService(serviceIntent);
	}

	private void showRecordingStopped() {
		// Only changes the status text on a real stop, so repeated or first-time "stopped"
		// broadcasts do not replace the initial text.
		if (recording) {
			recordingStatus.setText(R.string.stopped_record);
		}
		recording = false;
		toggleButton.setChecked(false);
		updateSampleRateSpinner(true);
		encoderSpinner.setEnabled(true);
		rtspRadio.setEnabled(true);
		httpRadio.setEnabled(true);
		progressBar.setProgress(0);
		resetStatusText();
		// Undoes the bar swap made in showRecordingStarted for RTSP, bringing back the level bar.
		if (protocol != null && protocol.equals("rtsp")) {
			progressBar.setVisibility(View.VISIBLE);
			progressBar1.setVisibility(View.GONE);
		}
	}

	private void stopStreamingService() {
		serviceIntent = new Intent(this, ForegroundService.class);
		serviceIntent.setAction("com.zallatra.livestreaming.services.foregroundservice.action.stop");
		startService(serviceIntent);
	}

	private void restoreSettings() {
		// The HTTP branch assumes the HTTP adapter is already on the spinner. The RTSP branch
		// calls selectRtsp first so the positions refer to the RTSP list.
		if (protocol.equals("http")) {
			httpRadio.setChecked(true);
			if (encoder.equals("MP3")) {
				encoderSpinner.setSelection(1);
			} else if (encoder.equals("AMR")) {
				encoderSpinner.setSelection(2);
			} else if (encoder.equals("OGG")) {
				encoderSpinner.setSelection(3);
			} else {
				encoderSpinner.setSelection(0);
			}
		} else {
			selectRtsp();
			rtspRadio.setChecked(true);
			if (encoder.equals("AMR")) {
				encoderSpinner.setSelection(1);
			} else {
				encoderSpinner.setSelection(0);
			}
		}
		// Spinner positions run from 44100 at 0 down to 8000 at 5; a rate not listed leaves the
		// current selection unchanged.
		switch (sampleRate) {
		case 8000:
			sampleRateSpinner.setSelection(5);
			break;
		case 11025:
			sampleRateSpinner.setSelection(4);
			break;
		case 16000:
			sampleRateSpinner.setSelection(3);
			break;
		case 22050:
			sampleRateSpinner.setSelection(2);
			break;
		case 32000:
			sampleRateSpinner.setSelection(1);
			break;
		case 44100:
			sampleRateSpinner.setSelection(0);
			break;
		}
	}

	private void showClientStats() {
		// connectionCount comes from "connection" broadcasts; with no clients the idle texts are
		// shown even when a rate arrives.
		if (connectionCount > 0) {
			shareMsg.setText(getString(R.string.streaming) + streamRate);
			addressHelpText.setText(getString(R.string.packetloss) + packetLoss + "%");

			if (packetLoss > 5) {
				addressHelpText.setTextColor(Color.RED);
			} else {
				addressHelpText.setTextColor(Color.GREEN);
			}
			showClientCount();
		} else {
			resetStatusText();
		}
	}

	private void showClientCount() {
		// resetStatusText hides the count, so it is made visible again before being set.
		if (clientsText.getVisibility() == View.GONE) {
			clientsText.setVisibility(View.VISIBLE);
		}
		clientsText.setText(connectionCount + " " + getString(R.string.clientsconnected));
	}

	private void resetStatusText() {
		// Also refreshes the address line, so a changed port or network shows up whenever stats go
		// idle.
		updateDeviceAddress();
		shareMsg.setText(R.string.share_msg);
		addressHelpText.setTextColor(defaultTextColor);
		addressHelpText.setText(R.string.address_help_text);
		clientsText.setVisibility(View.GONE);
	}

	private final View.OnClickListener shareClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// Shares the same protocol, address and port string built by updateDeviceAddress.
				intent.putExtra(Intent.EXTRA_TEXT, protocol + ":/" + localAddress + ":" + port);
				startActivity(intent);
				Log.i("Share", "Sent URL");
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	};

	/**
	 * To quickly start/stop the recording service.
	 *
	 * @param v toggle button view.
	 */
	public void onToggleClicked(View v) {
		boolean toggle = ((ToggleButton) v).isChecked();

		// Without the audio permission the toggle is set back and the permission is requested with
		// code 1111; streaming only starts on a later tap once it is granted.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			if (toggle) {
				((ToggleButton) v).setChecked(false);
			}
			ActivityCompat.requestPermissions(this,
			                                  new String[]{Manifest.permission.RECORD_AUDIO}, 1111);
		} else {
			if (toggle) {
				// Locks the controls at once, before the service confirms. The later "status"
				// broadcast applies the same state again.
				loadInterstitialAd();
				startStreamingService();
				showRecordingStarted();
			} else {
				// Resets the UI before sending the stop, and a later "stopped" broadcast leaves
				// the status text as it is because recording is already false.
				showRecordingStopped();
				stopStreamingService();
			}

		}
	}

	@Override // on create
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_server);
		FlurryAgent.setContinueSessionMillis(5000);
		FlurryAgent.init(this, "");
		deviceAddress = findViewById(R.id.device_address);
		progressBar = findViewById(R.id.progressBar);
		shareMsg = findViewById(R.id.share_msg);
		addressHelpText = findViewById(R.id.address_help_text);
		toggleButton = findViewById(R.id.toggle_button);
		clientsText = findViewById(R.id.clients);
		progressBar1 = findViewById(R.id.progressBar1);
		// Read before anything recolors the view, so it is the layout's own default color.
		defaultTextColor = addressHelpText.getTextColors().getDefaultColor();
		shareButton = findViewById(R.id.share_button);
		shareButton.setOnClickListener(shareClickListener);
		recordingStatus = findViewById(R.id.recordingStatus);
		sampleRateSpinner = findViewById(R.id.sampleRateSpinner);
		encoderSpinner = findViewById(R.id.encoderSpinner);
		httpRadio = findViewById(R.id.radiobutton_http);
		rtspRadio = findViewById(R.id.radiobutton_rtsp);
		updateDeviceAddress();
		// Sets protocol to "http", loads the HTTP encoder list and redraws the address with the
		// protocol in place.
		selectHttp();

		httpRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectHttp();
			}
		});

		rtspRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// RTSP needs API level 14 or later; on older devices the choice is refused and
				// HTTP stays selected.
				if (Build.VERSION.SDK_INT < 14) {
					Toast.makeText(RecordServerActivity.this, getString(R.string.rtspnotsupported), Toast.LENGTH_SHORT).show();
					httpRadio.setChecked(true);
				} else {
					selectRtsp();
				}
			}
		});

		adView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("emulator-5554")
				.addTestDevice("").addTestDevice("").addTestDevice("").addTestDevice("")
				.addTestDevice("").addTestDevice("").build();
		adView.loadAd(adRequest);

		adView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				new EventLogger("BannerAdFailedToLoad").log(RecordServerActivity.this);
			}
		});

		port = NetworkUtils.getPort(getApplicationContext());

		char[] b = "".toCharArray();
		char[] c = {};
		final Handler handler = new Handler();
		// Ends this app's own process when run.
		final Runnable r = new Runnable() {
			public void run() {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		};

		// Compares a checksum of the characters of the app's first signing signature with one
		// derived from the embedded arrays. A mismatch or an error ends the process.
		try {	// Validate that application hasn't been tampered with.
			char[] a = this.getApplicationContext().getPackageManager()
			               .getPackageInfo(this.getApplicationContext().getPackageName(),
			                               PackageManager.GET_SIGNATURES).signatures[0].toChars();
			long valA = 0, valD = 0;
			int d = -7, temp, cLength = c.length, bLength = b.length;
			// Reverse the expected signature.
			for (int x = 0; x < cLength / 2; x++) {
				temp = c[(cLength - 1) - x];
				c[(cLength - 1) - x] = c[x];
				c[x] = (char) temp;
			}
			// Decode it with the key, walking the key backwards.
			int keyIndex = 0;
			// Each character is XORed with a key character and then shifted by d (-7). The key
			// index starts at 0 and then wraps to the last index, so the key is read at 0, then
			// last, last-1 and so on.
			for (int z = 0; z < cLength; z++) {
				c[z] = (char) (c[z] ^ b[keyIndex]);
				if (--keyIndex == -1) {
					keyIndex = bLength - 1;
				}
				c[z] = (char) (c[z] + (d));
			}
			try {
				// Sums the first c.length characters of both arrays. A signature shorter than c
				// runs out of bounds here and ends the process at once.
				for (int f = 0; f < c.length; f++) {
					valA += c[f];
					valD += a[f];
				}
			} catch (IndexOutOfBoundsException iob) {
				r.run();
			}
			// Folding each length into its sum makes equal sums from arrays of different lengths
			// compare as different in most cases.
			valA = valA ^ c.length;
			valD = valD ^ a.length;

			// On mismatch, a session is started so the event can be logged, and the process is
			// ended 10000 ms later.
			if (valD != valA) {
				FlurryAgent.onStartSession(RecordServerActivity.this);
				new EventLogger("SignatureMismatch").log(this);
				handler.postDelayed(r, 10000);
			}
		} catch (PackageManager.NameNotFoundException e) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}

	}

	@Override // on create options menu
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_record_server_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		boolean wasClicked = true;
		// Returns true for the three handled items and leaves every other item to the superclass.
		switch (item.getItemId()) {
		case R.id.defaultport:

			showDefaultPortDialog();
			break;

		case R.id.libraries:

			showLibrariesDialog();
			break;
		case R.id.privacy:
			startActivity(new Intent(Intent.ACTION_VIEW,
			                         Uri.parse("http://app.example/zallatra_privacy_policy")));

			break;
		default:
			wasClicked = super.onOptionsItemSelected(item);
			break;

		}
		return wasClicked;
	}

	@Override // on pause
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so no UI updates reach a paused screen.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
	}

	@Override // on resume
	protected void onResume() {
		super.onResume();
		adView.resume();
		// Get notified about the recording status event
		IntentFilter updateIntentFilter = new IntentFilter(
		"com.zallatra.livestreaming.services.foregroundservice.action.update");
		LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, updateIntentFilter);
		// Ask the service for the current count and status of the stream
		if (serviceIntent == null) {
			serviceIntent = new Intent(this, ForegroundService.class);
		}
		serviceIntent.setAction("com.zallatra.livestreaming.services.foregroundservice.action.update");
		startService(serviceIntent);
	}

	@Override // on start
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Sends the user to the home screen instead of finishing, so this activity stays alive while
	 * the service streams.
	 */
	@Override
	public void onBackPressed() {
		Intent i = new Intent();
		i.setAction(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		startActivity(i);
	}

	public void showRecordingStarted() {
		recordingStatus.setText(R.string.started_record);
		recording = true;
		toggleButton.setChecked(true);
		encoderSpinner.setEnabled(false);
		updateSampleRateSpinner(false);
		rtspRadio.setEnabled(false);
		httpRadio.setEnabled(false);
		// Unlike showRecordingStopped, protocol must be non-null here. In RTSP mode the level bar
		// is swapped for progressBar1 until streaming stops.
		if (protocol.equals("rtsp")) {
			progressBar.setVisibility(View.GONE);
			progressBar1.setVisibility(View.VISIBLE);
		}
	}


}
