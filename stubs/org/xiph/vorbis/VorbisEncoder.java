// Stand-in for libvorbis-libogg-android, whose native encoder can't be had here. It does not compress or write
// Vorbis: it puts the PCM as it comes into Ogg pages, after a first page that names the rate.
package org.xiph.vorbis;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VorbisEncoder {
	private int sequence;
	private long granule;

	public byte[] header(int sampleRate) {
		byte[] name = ("PCM " + sampleRate).getBytes();
		return page(2, name, name.length);
	}

	public byte[] encode(byte[] pcm, int length) {
		granule += length / 2;
		return page(0, pcm, length);
	}

	private byte[] page(int type, byte[] packet, int length) {
		int segments = length / 255 + 1;
		ByteBuffer page = ByteBuffer.allocate(27 + segments + length).order(ByteOrder.LITTLE_ENDIAN);
		page.put("OggS".getBytes()).put((byte) 0).put((byte) type).putLong(granule).putInt(1).putInt(sequence++)
		    .putInt(0).put((byte) segments);
		for (int i = 1; i < segments; i++) {
			page.put((byte) 255);
		}
		page.put((byte) (length % 255)).put(packet, 0, length);
		int crc = 0;
		for (byte b : page.array()) {
			crc ^= (b & 0xff) << 24;
			for (int bit = 0; bit < 8; bit++) {
				crc = crc < 0 ? crc << 1 ^ 0x04c11db7 : crc << 1;
			}
		}
		return page.putInt(22, crc).array();
	}
}
