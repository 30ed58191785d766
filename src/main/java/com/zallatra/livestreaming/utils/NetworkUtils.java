/*
 * Finds this device's IPv4 address and reads the saved streaming port.
 */
package com.zallatra.livestreaming.utils;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtils {
	/** This device's first up, non-loopback IPv4 address. */
	public static InetAddress getLocalAddress(Context context) throws SocketException {
		for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(face.getInetAddresses())) {
				// The first up, non-loopback interface in enumeration order that has an IPv4
				// address wins.
				if (face.isUp() && !face.isLoopback() && address instanceof Inet4Address) {
					return address;
				}
			}
		}
		throw new SocketException("No network address");
	}

	public static int getPort(Context context) {
		// Defaults to 8080 when nothing is saved; the tests write this same key.
		return context.getSharedPreferences("zallatra", Context.MODE_PRIVATE).getInt("port", 8080);
	}
}
