/*
 * Stores named values as boxed objects in a HashMap and offers typed getters that cast the stored
 * value back. A getter must match the type that was stored: a Byte read through getPropertyInteger
 * throws ClassCastException. A missing key makes the primitive getters throw NullPointerException
 * on unboxing.
 */
package de.evbelor.net.mcast.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;

public class DataContainer extends HashMap<String, Object> {
	public void setProperty( final String key, final Object value ) {
		put( key, value );
	}

	public Object getPropertyObject( final String key ) {
		return get( key );
	}

	public String getPropertyString( final String key ) {
		return (String) get( key );
	}

	public int getPropertyInteger( final String key ) {
		return (Integer) get( key );
	}

	public short getPropertyShort( final String key ) {
		return (Short) get( key );
	}

	public long getPropertyLong( final String key ) {
		return (Long) get( key );
	}

	public double getPropertyDouble( final String key ) {
		return (Double) get( key );
	}

	public boolean getPropertyBoolean( final String key ) {
		return (Boolean) get( key );
	}

	public byte getPropertyByte( final String key ) {
		return (Byte) get( key );
	}

	public char getPropertyChar( final String key ) {
		return (Character) get( key );
	}

	public byte[] getPropertyByteArray( final String key ) {
		return (byte[]) get( key );
	}

	public int[] getPropertyIntegerArray( final String key ) {
		return (int[]) get( key );
	}

	public InetAddress getInetAddress( final String key ) {
		InetAddress address = null;

		try {
			// getByAddress accepts only 4 or 16 bytes; any other length ends in the catch and a
			// null result.
			address = InetAddress.getByAddress( getPropertyByteArray( key ) );
		} catch( final UnknownHostException e ) {
			// ignore
		}
		return address;
	}

	public String getPropertyIP( final String key ) {
		final byte[] ba = getPropertyByteArray( key );
		// Masking with 0xFF prints each byte as unsigned, so byte -64 shows as 192; only the first
		// four bytes are used.
		return ( ba[ 0 ] & 0xFF ) + "." + ( ba[ 1 ] & 0xFF ) + "." + ( ba[ 2 ] & 0xFF ) + "." + ( ba[ 3 ] & 0xFF );
	}

}
