/*
 * Decodes the body of a v1 binary beacon, starting at a given offset, into its fields, reading
 * multi-byte numbers little-endian with the helpers at the bottom.
 */
package de.evbelor.net.mcast.packets.v1;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;

public class Beacon extends BasicDatagram {

	public static final int VS_MAJOR	= 0;
	public static final int VS_MINOR	= 1;
	public static final int VS_MICRO	= 2;
	public static final int VS_PRE		= 3;

	private int[] version = new int[4];
	private int sernr;
	private int type;
	private int eibSysID;
	private String eibAddress;
	private String name;
	private InetAddress inetAddress;
	private String build;

	public Beacon(DatagramHeader header, byte[] input, int offset) {
		super(header);
		sernr = getInt(input, offset);
		type = getShort(input, offset + 4);
		eibSysID = getShort(input, offset + 6);

		// Byte 9 gives two four-bit parts and byte 8 a full byte; for example, 0x12 and 0x05 give
		// "1.2.5".
		eibAddress = ((input[offset + 9] & 0xF0) >> 4) + "." + (input[offset + 9] & 0x0F) + "." + (input[offset + 8] & 0xFF);
		name = getString(input, offset + 10, 31);
		// The four IP bytes are taken in order from body offsets 42 to 45.
		byte[] ip = new byte[]{input[offset + 42], input[offset + 43], input[offset + 44], input[offset + 45]};

		version[VS_MAJOR] = getInt(input, offset + 46);
		version[VS_MINOR] = getInt(input, offset + 50);
		version[VS_MICRO] = getInt(input, offset + 54);
		version[VS_PRE] = getInt(input, offset + 58);
		try {
			inetAddress = InetAddress.getByAddress(ip);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		build = getString(input, offset + 62, 31);
	}

	public int getSerialNr() {
		return sernr;
	}

	/**
	 * Pads to ten digits, so serial 42 becomes "BT0000000042".
	 */
	public String getSerialNrString() {
		return "BT" + new DecimalFormat("0000000000").format(getSerialNr());
	}

	public int getType() {
		return type;
	}

	public int getEibSysId() {
		return eibSysID;
	}

	public String getEibAddress() {
		return eibAddress;
	}

	public String getName() {
		return name;
	}

	public String getBuild() {
		return build;
	}

	public InetAddress getInetAddress() {
		return inetAddress;
	}

	/**
	 * Returns the internal array itself, so a caller's writes change this beacon.
	 */
	public int[] getVersion() {
		return version;
	}

	public int getVersion(int type) {
		return version[type];
	}

	public String getCompleteVersion() {
		return getVersion(VS_MAJOR) + "." +
			   getVersion(VS_MINOR) + "." +
			   getVersion(VS_MICRO) + "." +
			  (getVersion(VS_PRE) == 0 ? "" : "pre") +
			   getVersion(VS_PRE);
	}

	@Override
	public String toString() {
		return name + " (" + getSerialNrString() + ")";
	}

	/**
	 * Stops at the first zero byte or after maxLength bytes; each byte is cast straight to a char,
	 * with no charset decoding.
	 */
	public String getString(byte[] input, int offset, int maxLength) {
		StringBuffer sb = new StringBuffer(31);
		for (int i = 0; i < maxLength && input[offset + i] != 0; i++) {
			sb.append((char)input[offset + i]);
		}
		return sb.toString();
	}

	/**
	 * Little-endian: the bytes 01 00 00 00 give 1.
	 */
	public int getInt(byte[] input, int offset) {
		return
		((input[offset+3] & 0xFF) << 24) +
		((input[offset+2] & 0xFF) << 16) +
		((input[offset+1] & 0xFF) << 8) +
		((input[offset]   & 0xFF));
	}

	/**
	 * The cast to short makes values of 0x8000 and up negative, so FF FF gives -1.
	 */
	public short getShort(byte[] input, int offset) {
		return (short) (
		((input[offset+1] & 0xFF) << 8) +
		((input[offset]   & 0xFF)));
	}

}
