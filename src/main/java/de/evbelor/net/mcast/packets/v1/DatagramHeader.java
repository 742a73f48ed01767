/*
 * Parses the fixed 12-byte v1 header from the start of a received packet's buffer: magic, version,
 * little-endian command and flags, and a six-byte MAC address.
 */
package de.evbelor.net.mcast.packets.v1;

import java.net.DatagramPacket;
import java.net.InetAddress;

public class DatagramHeader {

	private byte[] macAddress = new byte[6];
	private InetAddress inetAddress;
	private int magic, version, command, flags;

	public DatagramHeader(DatagramPacket p) {
		inetAddress = p.getAddress();
		byte[] header = p.getData();
		magic = header[0] & 0xFF;
		version = header[1] & 0xFF;
		// The bytes 02 00 give command 2, which the receiver treats as a beacon.
		command = ((header[3] & 0xFF) << 8) + (header[2] & 0xFF);
		flags = ((header[5] & 0xFF) << 8) + (header[4] & 0xFF);
		System.arraycopy(header, 6, macAddress, 0, 6);
	}

	public int getVersion() {
		return version;
	}

	public int getCommand() {
		return command;
	}

	public InetAddress getInetAddress() {
		return inetAddress;
	}

	public byte[] getMacAddress() {
		return macAddress;
	}

	public String getMacAddressAsString() {
		return dumpBytes(macAddress);
	}

	public static String dumpBytes(byte[] bs) {
		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < bs.length; i++) {
			if (i != 0) ret.append("-");
			// Adding 0x100 and dropping the first digit keeps the leading zero, so 0x0a becomes
			// "0a"; {0x00, 0x1a} dumps as "00-1a", and an empty array gives "".
			String hex = Integer.toHexString((bs[i] & 0xFF) + 0x100).substring(1);
			ret.append((hex.length() < 2 ? "0" : "") + hex);
		}
		return ret.toString();
	}

}
