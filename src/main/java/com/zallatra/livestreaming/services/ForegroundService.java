/*
 * Captures 16-bit mono microphone audio, encodes it and streams it to listeners, either as a raw
 * HTTP response body or as RTP packets set up over RTSP. A start intent opens the TCP server
 * socket and two UDP sockets, then launches three threads. One accepts connections and hands each
 * to its own serving thread; one records and encodes 100 ms chunks and writes every frame to each
 * listener; one reads RTCP receiver reports for the loss figure. The streaming flag and the client
 * and player lists are shared by these threads. A stop intent clears the flag and closes the
 * sockets, which unblocks the waiting threads so they end, and every command is answered with a
 * local broadcast of the current state.
 */
package com.zallatra.livestreaming.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.portable.zallatra.R;
import com.zallatra.livestreaming.utils.NetworkUtils;

import de.sciss.jump3r.lowlevel.LameEncoder;

import org.xiph.vorbis.VorbisEncoder;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records the microphone and serves it at the port; the screen drives it, and hears back by broadcasts. */
public class ForegroundService extends Service {
	private static final String TAG = "ForegroundService";
	private static final String ACTION = "com.zallatra.livestreaming.services.foregroundservice.action.";
	/**
	 * TCP connections: HTTP listeners that receive frames, or RTSP control connections kept here
	 * so stop can close them; copy-on-write lets the recording thread iterate while serving
	 * threads add and remove.
	 */
	private final List<Socket> clients = new CopyOnWriteArrayList<>();
	/**
	 * Every worker thread loops on this flag, so it is volatile; it is set only after all sockets
	 * are open.
	 */
	private volatile boolean streaming;
	private String protocol;
	private String encoderName;
	private int sampleRate;
	private int port;
	private ServerSocket serverSocket;
	private Encoder encoder;
	private String contentType;
	private byte[] header;
	private MediaCodec codec;
	/**
	 * RTP destinations (the client's address and the first port of its client_port pair) of
	 * sessions between PLAY and TEARDOWN.
	 */
	private final List<InetSocketAddress> players = new CopyOnWriteArrayList<>();
	private DatagramSocket rtp;
	private DatagramSocket rtcp;
	/**
	 * Written by the report thread and read by the recording thread, hence volatile; holds a
	 * percentage.
	 */
	private volatile short loss;
	/**
	 * RTP sequence number; wraps as a short.
	 */
	private short sequence;
	/**
	 * RTP timestamp in samples, so its clock runs at the sample rate.
	 */
	private int timestamp;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// A second start while already streaming is ignored, but it is still answered with the
		// state below.
		if (action.equals(ACTION + "start") && !streaming) {
			start(intent.getStringExtra("type"), intent.getStringExtra("encoder"), intent.getIntExtra("samplerate", 44100));
		} else if (action.equals(ACTION + "stop")) {
			stop();
		}
		// The state goes out after either action, so the screen also learns when a start failed.
		sendState();
		return START_NOT_STICKY;
	}

	/**
	 * The encoder and sockets are opened before streaming is set, so a port that can't be bound
	 * leaves the flag false and the service stops itself without starting any thread.
	 */
	private void start(String type, String encoderLabel, int rate) {
		protocol = type;
		encoderName = encoderLabel;
		sampleRate = rate;
		port = NetworkUtils.getPort(this);
		try {
			createEncoder();
			serverSocket = new ServerSocket(port);
			rtp = new DatagramSocket();
			rtcp = new DatagramSocket();
		} catch (IOException e) {
			Log.e(TAG, "Can't serve at port " + port, e);
			stopSelf();
			return;
		}
		streaming = true;
		loss = 0;
		// Android 8 and later need a channel before a foreground notification can be posted; TAG
		// is both the channel ID and the ID given to the builder.
		if (Build.VERSION.SDK_INT >= 26) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(TAG, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
		startForeground(1, new NotificationCompat.Builder(this, TAG).setSmallIcon(android.R.drawable.ic_btn_speak_now)
				.setContentTitle(getString(R.string.started_record)).setContentText(protocol + " " + port).build());
		// The threads start only once streaming is true, since each loops on it.
		new Thread(this::accept).start();
		new Thread(this::record).start();
		new Thread(this::receiveReports).start();
	}

	/**
	 * Clearing the flag first lets the loops end; closing the server and UDP sockets throws out of
	 * blocked accept and receive calls, and closing each client ends its serving thread. The
	 * recording thread sees the flag after its current read and releases the codec itself.
	 */
	private void stop() {
		streaming = false;
		close(serverSocket);
		close(rtp);
		close(rtcp);
		players.clear();
		for (Socket client : clients) {
			close(client);
		}
		clients.clear();
		stopForeground(true);
		stopSelf();
	}

	private void sendState() {
		// When idle, the saved port is reported, so the screen shows the port a start would use.
		send(update("port").putExtra("port", streaming ? port : NetworkUtils.getPort(this)));
		if (streaming) {
			send(update("encoder").putExtra("encoder", encoderName));
			send(update("protocol").putExtra("protocol", protocol));
			send(update("sampleRate").putExtra("sampleRate", sampleRate));
			send(update("connection").putExtra("num", connections()));
		}
		send(update("status").putExtra("status", streaming));
	}

	private Intent update(String action) {
		return new Intent(ACTION + "update").putExtra("action", action);
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Each accepted socket gets its own thread, so one slow request doesn't hold up others; after
	 * stop closes the server socket, accept throws, the exception is logged and the flag ends the
	 * loop.
	 */
	private void accept() {
		while (streaming) {
			try {
				final Socket socket = serverSocket.accept();
				new Thread(() -> serve(socket)).start();
			} catch (IOException e) {
				Log.i(TAG, "Closed", e);
			}
		}
	}

	/**
	 * RTSP counts playing sessions rather than control connections.
	 */
	private int connections() {
		return protocol.equals("rtsp") ? players.size() : clients.size();
	}

	/**
	 * For HTTP, the response head and the encoder's stream header are written before the socket
	 * joins clients, so no frame reaches a listener ahead of them. The flag check then closes a
	 * socket added after stop had already closed the list, and any I/O failure (an RTSP client
	 * hanging up included) closes the socket.
	 */
	private void serve(Socket socket) {
		try {
			if (protocol.equals("rtsp")) {
				rtsp(socket);
			} else {
				readHead(socket.getInputStream());
				socket.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes());
				socket.getOutputStream().write(header);
				clients.add(socket);
			}
			if (!streaming) {
				close(socket);
			}
		} catch (IOException e) {
			close(socket);
		}
	}

	/**
	 * Answers requests on one control connection until a read fails; the finally block then drops
	 * this session's player and connection so frames stop going to them.
	 */
	private void rtsp(Socket socket) throws IOException {
		clients.add(socket);
		InetSocketAddress player = null;
		try {
			while (true) {
				String request = readHead(socket.getInputStream());
				String status = "200 OK";
				// The client's source port serves as the session ID.
				String reply = "\r\nSession: " + socket.getPort();
				String body = "";
				switch (request.substring(0, request.indexOf(' '))) {
				case "OPTIONS":
					reply += "\r\nPublic: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN";
					break;
				case "DESCRIBE":
					// Maps the rate to the MPEG-4 sampling-frequency index, where 44100 is index 4
					// and the list continues in the standard's order.
					int rateIndex = Arrays.asList(44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000).indexOf(sampleRate) + 4;
					// The AAC config is an AudioSpecificConfig: object type 2 in the top five
					// bits, the rate index in the next four and one channel in the next four. For
					// 44100 Hz, 0x1000 | 4<<7 (0x200) | 1<<3 (8) gives "1208".
					body = "v=0\r\no=- 0 0 IN IP4 0.0.0.0\r\ns=Live\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\nm=audio 0 RTP/AVP 96\r\n"
					       + (encoderName.equals("AAC") ? "a=rtpmap:96 mpeg4-generic/" + sampleRate + "\r\na=fmtp:96 streamtype=5;"
					          + "profile-level-id=15;mode=AAC-hbr;config=" + String.format("%04x", 2 << 11 | rateIndex << 7 | 1 << 3)
					          + ";sizelength=13;indexlength=3;indexdeltalength=3\r\n" : "a=rtpmap:96 AMR/8000\r\na=fmtp:96 octet-align=1\r\n")
					       + "a=control:trackID=0\r\n";
					// The SDP is ASCII, so its character count equals its byte count.
					reply += "\r\nContent-Type: application/sdp\r\nContent-Length: " + body.length();
					break;
				case "SETUP":
					// Takes the "a-b" pair from the Transport header; RTP goes to the first port,
					// and the reply names this server's RTP and RTCP UDP ports.
					String ports = request.replaceAll("(?s).*client_port=([0-9]+-[0-9]+).*", "$1");
					player = new InetSocketAddress(socket.getInetAddress(), Integer.parseInt(ports.split("-")[0]));
					reply += "\r\nTransport: RTP/AVP;unicast;client_port=" + ports + ";server_port=" + rtp.getLocalPort() + "-"
					         + rtcp.getLocalPort();
					break;
				case "PLAY":
					players.add(player);
					break;
				case "TEARDOWN":
					players.remove(player);
					break;
				default:
					status = "501 Not Implemented";
				}
				// CSeq is echoed from the request so the client can match each reply to its
				// request.
				socket.getOutputStream().write(("RTSP/1.0 " + status + "\r\nCSeq: " + request.replaceAll("(?s).*CSeq: *([0-9]+).*", "$1")
				                                + reply + "\r\n\r\n" + body).getBytes());
			}
		} finally {
			players.remove(player);
			clients.remove(socket);
		}
	}

	/** The loss from the RTCP receiver reports. */
	private void receiveReports() {
		byte[] report = new byte[1500];
		try {
			// Ends when stop closes the socket and receive throws.
			while (streaming) {
				rtcp.receive(new DatagramPacket(report, report.length));
				// Byte 1 equal to 201 marks a receiver report, and the low five bits of byte 0
				// count its report blocks. The first block's fraction-lost byte sits at offset 12
				// as a share of 256; for example 64 gives 64*100/256 = 25 percent.
				if (report[1] == (byte) 201 && (report[0] & 0x1f) > 0) {
					loss = (short) ((report[12] & 0xff) * 100 / 256);
				}
			}
		} catch (IOException e) {
			Log.i(TAG, "Closed", e);
		}
	}

	private void record() {
		AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
		                                       AudioFormat.ENCODING_PCM_16BIT, sampleRate * 2); // a second
		// Reads 100 ms at a time: at 44100 Hz that is 4410 samples, or 8820 bytes.
		byte[] pcm = new byte[sampleRate / 10 * 2];
		long second = SystemClock.elapsedRealtime();
		long sent = 0;
		recorder.startRecording();
		while (streaming) {
			int read = recorder.read(pcm, 0, pcm.length);
			// A failed or empty read ends recording.
			if (read <= 0) {
				break;
			}
			int peak = 0; // the magnitude, which the screen reads unsigned
			for (int i = 0; i + 1 < read; i += 2) {
				// Little-endian samples: the low byte is masked and the high byte carries the
				// sign. The absolute value of -32768 is 32768, which still fits the two bytes
				// sent.
				peak = Math.max(peak, Math.abs((short) ((pcm[i + 1] << 8) | (pcm[i] & 0xff))));
			}
			send(update("progressbar1").putExtra("byte1", (byte) peak).putExtra("byte2", (byte) (peak >> 8)));
			for (byte[] frame : encoder.encode(pcm, read)) {
				sent += frame.length;
				deliver(frame);
			}
			// Advances by samples, not bytes: 4410 for an 8820-byte chunk.
			timestamp += read / 2;
			long now = SystemClock.elapsedRealtime();
			if (now - second >= 1000) {
				send(update("connection").putExtra("num", connections()));
				send(update("loss").putExtra("loss", loss));
				// Bytes per elapsed millisecond times 8 gives kilobits per second; WAV at 44100 Hz
				// sends 88200 bytes a second, so 88200*8/1000 = 705.
				send(update("rate").putExtra("rate", (short) (sent * 8 / (now - second))));
				second = now;
				sent = 0;
			}
		}
		// The codec is released here, on the recording thread, after its last use in encode.
		recorder.stop();
		recorder.release();
		if (codec != null) {
			codec.release();
			codec = null;
		}
	}

	private void deliver(byte[] frame) {
		if (protocol.equals("rtsp")) {
			// 12-byte RTP header: 0x80e0 is version 2 with the marker bit and payload type 96 (as
			// in the SDP), then sequence, timestamp and a fixed source ID. The 16 bytes allow for
			// up to four bytes of payload header.
			ByteBuffer packet = ByteBuffer.allocate(16 + frame.length).putShort((short) 0x80e0).putShort(sequence++)
			                              .putInt(timestamp).putInt(0x5a11a7);
			if (encoderName.equals("AAC")) {
				// This is the AU-headers length of 16 bits followed by one AU header holding the
				// frame size in 13 bits and index 0 in 3, matching sizelength and indexlength in
				// the SDP.
				packet.putShort((short) 16).putShort((short) (frame.length << 3)); // RFC 3640
			} else {
				packet.put((byte) 0xf0); // RFC 4867: CMR; the frame brings its TOC
			}
			packet.put(frame);
			for (InetSocketAddress player : players) {
				try {
					// position() is the length actually written, since AMR's one-byte header
					// leaves the last allocated byte unused.
					rtp.send(new DatagramPacket(packet.array(), packet.position(), player));
				} catch (IOException e) {
					// A failed send drops that player; the copy-on-write list allows removal
					// during the loop.
					players.remove(player);
				}
			}
			return;
		}
		for (Socket client : clients) {
			try {
				client.getOutputStream().write(frame);
			} catch (IOException e) {
				clients.remove(client);
				close(client);
			}
		}
	}

	/**
	 * Sets encoder, content type and stream header together for the chosen name. The header starts
	 * empty, so MP3 listeners get frames alone, and any name not matched falls to raw PCM in a WAV
	 * wrapper.
	 */
	private void createEncoder() throws IOException {
		header = new byte[0];
		switch (encoderName) {
		case "MP3":
			int kbps = 64;
			LameEncoder lame = new LameEncoder(new javax.sound.sampled.AudioFormat(sampleRate, 16, 1, true, false), kbps,
			                                   LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
			// Carries MP3 output between calls: the partial frame kept by compact plus the next
			// call's output.
			ByteBuffer mp3 = ByteBuffer.allocate(sampleRate * 2 + 7200);
			contentType = "audio/mpeg";
			encoder = (pcm, length) -> { // whole frames, so that a listener joins at one
				byte[] out = new byte[length + 7200];
				mp3.put(out, 0, lame.encodeBuffer(pcm, 0, length, out)).flip();
				List<byte[]> frames = new ArrayList<>();
				// Frame length is 144 (72 below 32000 Hz) times the bit rate over the sample rate,
				// plus the padding bit (bit 1 of the frame's third byte). At 44100 Hz and 64 kbps
				// that is 144*64000/44100 = 208 bytes, or 209 when padded. The remaining > 2 check
				// keeps the third byte readable; a shorter tail waits for more output.
				for (int size; mp3.remaining() > 2 && mp3.remaining() >= (size = (sampleRate < 32000 ? 72 : 144) * kbps * 1000
				                                                                / sampleRate + (mp3.get(mp3.position() + 2) >> 1 & 1)); ) {
					frames.add(new byte[size]);
					mp3.get(frames.get(frames.size() - 1));
				}
				// Moves the incomplete tail to the front for the next call's put.
				mp3.compact();
				return frames;
			};
			break;
		case "AMR":
		case "AAC":
			MediaFormat format = MediaFormat.createAudioFormat(encoderName.equals("AAC") ? "audio/mp4a-latm" : "audio/3gpp",
			                                                   sampleRate, 1);
			// 12200 bit/s is AMR-NB's highest mode.
			format.setInteger(MediaFormat.KEY_BIT_RATE, encoderName.equals("AAC") ? 64000 : 12200);
			codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();
			contentType = "audio/amr";
			// HTTP listeners get the single-channel AMR file magic before the frames.
			header = "#!AMR\n".getBytes();
			encoder = this::encodeWithCodec;
			break;
		case "OGG":
			VorbisEncoder vorbis = new VorbisEncoder();
			contentType = "audio/ogg";
			header = vorbis.header(sampleRate);
			encoder = (pcm, length) -> Collections.singletonList(vorbis.encode(pcm, length));
			break;
		default:
			ByteBuffer wav = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
			// The RIFF and data sizes are written as -1 (all ones), since a live stream has no
			// known length. 0x10001 packs format 1 and one channel as two little-endian shorts,
			// and 0x100002 packs block align 2 and 16 bits.
			wav.put("RIFF".getBytes()).putInt(-1).put("WAVEfmt ".getBytes()).putInt(16).putInt(0x10001) // PCM, mono
			   .putInt(sampleRate).putInt(sampleRate * 2).putInt(0x100002).put("data".getBytes()).putInt(-1); // 16-bit
			contentType = "audio/wav";
			header = wav.array();
			// Copies only the bytes read, which may be fewer than the buffer holds.
			encoder = (pcm, length) -> Collections.singletonList(Arrays.copyOf(pcm, length));
		}
	}

	/**
	 * Feeds the chunk into input buffers, waiting up to 10 ms for each, and after every attempt
	 * drains all output ready without waiting. Output trails input, so a call may return frames
	 * from earlier chunks, or none. Codec-config buffers are dropped, and each output buffer is
	 * released after its copy so the codec can reuse it.
	 */
	private List<byte[]> encodeWithCodec(byte[] pcm, int length) {
		List<byte[]> frames = new ArrayList<>();
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		for (int offset = 0; offset < length; ) {
			int index = codec.dequeueInputBuffer(10000);
			if (index >= 0) {
				ByteBuffer input = codec.getInputBuffer(index);
				int size = Math.min(input.remaining(), length - offset);
				input.put(pcm, offset, size);
				codec.queueInputBuffer(index, 0, size, 0, 0);
				offset += size;
			}
			for (int out; (out = codec.dequeueOutputBuffer(info, 0)) >= 0; codec.releaseOutputBuffer(out, false)) {
				byte[] frame = new byte[info.size];
				codec.getOutputBuffer(out).get(frame);
				if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
					frames.add(frame);
				}
			}
		}
		return frames;
	}

	/**
	 * Reads one byte at a time through the blank line, leaving the stream at the body or the next
	 * request; each byte becomes one char. End of stream before the blank line throws
	 * EOFException.
	 */
	private static String readHead(InputStream in) throws IOException {
		StringBuilder head = new StringBuilder();
		while (!head.toString().endsWith("\r\n\r\n")) {
			int c = in.read();
			if (c < 0) {
				throw new EOFException();
			}
			head.append((char) c);
		}
		return head.toString();
	}

	/**
	 * Accepts null for sockets never opened and logs rather than throws, so stop can close
	 * everything in turn.
	 */
	private static void close(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			Log.w(TAG, e);
		}
	}

	/** 16-bit mono PCM to the stream's frames. */
	interface Encoder {
		/**
		 * Returns zero or more whole frames for the first length bytes of pcm; an implementation
		 * may hold bytes over to a later call.
		 */
		List<byte[]> encode(byte[] pcm, int length);
	}
}
