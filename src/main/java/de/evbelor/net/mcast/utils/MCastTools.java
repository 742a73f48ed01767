/*
 * Converts between byte arrays and values for the datagram classes, using little-endian order for
 * every multi-byte number, with the lowest-addressed byte least significant. Getters read at the
 * given offset with no bounds checks of their own, so an array that is too short throws
 * ArrayIndexOutOfBoundsException. Setters write into the caller's array in place. Other helpers
 * copy byte ranges, print bytes as hex and fill numbered placeholders.
 */
package de.evbelor.net.mcast.utils;

public class MCastTools {

	public static String getString( final byte[] input, final int offset, final int maxLength ) {
		final StringBuffer sb = new StringBuffer( 31 );

		for( int i = 0; i < maxLength; i++ ) {
			// A zero byte ends the string early; otherwise exactly maxLength bytes are read. Each
			// byte is cast to char on its own, so no multi-byte character decoding takes place.
			if( input[ offset + i ] == 0 ) {
				break;
			}
			sb.append( (char) input[ offset + i ] );
		}

		return sb.toString();
	}

	public static int getInt( final byte[] input, final int offset ) {

		// Bytes 01 02 03 04 give 0x04030201.
		return ( ( input[ offset + 3 ] & 0xff ) << 24 ) + ( ( input[ offset + 2 ] & 0xff ) << 16 ) + ( ( input[ offset + 1 ] & 0xff ) << 8 ) + ( input[ offset ] & 0xff );
	}

	public static short getShort( final byte[] input, final int offset ) {

		return (short) ( ( ( input[ offset + 1 ] & 0xff ) << 8 ) + ( input[ offset ] & 0xff ) );
	}

	public static long getLong( final byte[] input, final int offset ) {

		// The other bytes are cast to long before shifting so that shifts of 32 and more keep
		// their bits, and the OR widens the lowest byte.
		return ( (long) ( input[ offset + 7 ] & 0xff ) << 56 ) | ( (long) ( input[ offset + 6 ] & 0xff ) << 48 ) | ( (long) ( input[ offset + 5 ] & 0xff ) << 40 ) | ( (long) ( input[ offset + 4 ] & 0xff ) << 32 ) | ( (long) ( input[ offset + 3 ] & 0xff ) << 24 ) | ( (long) ( input[ offset + 2 ] & 0xff ) << 16 ) | ( (long) ( input[ offset + 1 ] & 0xff ) << 8 ) | ( input[ offset ] & 0xff );
	}

	public static double getDouble( final byte[] input, final int offset ) {

		return Double.longBitsToDouble( getLong( input, offset ) );
	}

	public static byte[] getBytes( final byte[] input, final int offset, final int length ) {

		final byte[] ret = new byte[ length ];

		System.arraycopy( input, offset, ret, 0, length );

		return ret;
	}

	public static void setString( final String str, final byte[] input, final int offset, final int maxLength ) {

		if( str.length() > maxLength ) {
			System.err.println( "String is too long, will be cut off at index " + maxLength );
		}

		final byte[] strBytes = str.getBytes();
		final int length = Math.min( strBytes.length, maxLength );
		for( int i = 0; i < length; i++ ) {
			input[ offset + i ] = strBytes[ i ];
		}

		// The terminator goes right after the copied bytes, so when the string is cut off, input
		// needs maxLength + 1 bytes from offset.
		input[ length + offset ] = 0;

	}

	public static void setInt( final int value, final byte[] input, final int offset ) {

		input[ offset ] = (byte) ( value & 0x000000FF );
		input[ offset + 1 ] = (byte) ( ( value & 0x0000FF00 ) >> 8 );
		input[ offset + 2 ] = (byte) ( ( value & 0x00FF0000 ) >> 16 );
		// The shift sign-extends when the top bit is set, but the byte cast keeps only the low
		// eight bits.
		input[ offset + 3 ] = (byte) ( ( value & 0xFF000000 ) >> 24 );

	}

	public static void setShort( final short value, final byte[] input, final int offset ) {

		input[ offset ] = (byte) ( value & 0x00FF );
		input[ offset + 1 ] = (byte) ( ( value & 0xFF00 ) >> 8 );

	}

	public static void setLong( final long value, final byte[] input, final int offset ) {

		input[ offset ] = (byte) ( ( value & 0xFF ) );
		input[ offset + 1 ] = (byte) ( ( value & 0xFF00 ) >> 8 );
		input[ offset + 2 ] = (byte) ( ( value & 0xFF0000 ) >> 16 );
		input[ offset + 3 ] = (byte) ( ( value & 0xFF000000 ) >> 24 );
		input[ offset + 4 ] = (byte) ( ( value & 0xFF00000000L ) >> 32 );
		input[ offset + 5 ] = (byte) ( ( value & 0xFF0000000000L ) >> 40 );
		input[ offset + 6 ] = (byte) ( ( value & 0xFF000000000000L ) >> 48 );
		input[ offset + 7 ] = (byte) ( ( value & 0xFF00000000000000L ) >> 56 );
	}

	public static void setDouble( final double value, final byte[] input, final int offset ) {

		setLong( Double.doubleToLongBits( value ), input, offset );
	}

	public static void setBytes( final byte[] value, final byte[] input, final int offset, final int length ) {

		System.arraycopy( value, 0, input, offset, length );

	}

	public static String dumpBytes( final byte[] bs, final String space ) {

		final StringBuffer ret = new StringBuffer();
		for( int i = 0; i < bs.length; i++ ) {
			if( i != 0 ) {
				ret.append( space );
			}
			// Adding 0x100 always gives three hex digits, and dropping the first leaves two, so
			// 0x0A becomes "10a" and then "0a".
			final String hex = Integer.toHexString( ( bs[ i ] & 0xFF ) + 0x100 ).substring( 1 );
			ret.append( ( ( hex.length() < 2 ) ? "0" : "" ) + hex );

		}

		return ret.toString();
	}

	public static String setParametersIntoString( String template, final String[] param ) {

		for( int i = 0; i < param.length; i++ ) {
			// Placeholders are one-based and replaced in order, so "{1}" takes param[0]. Later
			// passes also scan text inserted by earlier ones, so a parameter holding "{2}" is
			// itself replaced.
			template = template.replace( "{" + ( i + 1 ) + "}", param[ i ] );
		}

		return template;
	}
}
