/*
 * Represents one datagram as a 22-byte header followed by a command-specific body. The parsing
 * constructor checks bounds, reads the Header, then picks the body class from hCommand. The static
 * factories pair Header.getInstance with a prebuilt body for sending. getBytes writes header and
 * body back into one array, padded to the body's length.
 */
package de.evbelor.net.mcast.packets.v2;

public class EpDatagram {

	private Header			header;
	private EpDatagramBody	body;
	/**
	 * Set to 2 here, and no constructor or method of this class changes it.
	 */
	private int				reachable	= 2;

	// header: 22 BYTES Struct hHeader

	public EpDatagram( final Header header, final EpDatagramBody body ) {
		this.header = header;
		this.body = body;
	}

	public EpDatagram( final byte[] input, final int offset, final int length ) throws Exception {

		// The subtraction avoids int overflow of offset + length: with 100 input bytes, offset 90
		// and length 20 it throws, since 90 > 80.
		if( input == null || offset < 0 || length < 0 || offset > input.length - length ) {
			throw new Exception( "INVALID DATAGRAM BOUNDS" );
		}

		final int end = offset + length;

		int off = offset;

		if( end - off < 22 ) {
			throw new Exception( "DATAGRAM TOO SHORT" );
		}

		// Header parsen
		header = new Header( input, off );

		off += 22;

		// Any other command leaves body null, and toString then returns null.
		switch( header.getPropertyShort( "hCommand" ) ) {
			case 0x0002:
				if( end - off < 144 ) {
					throw new Exception( "DATAGRAM TOO SHORT" );
				}
				body = new BodyBeaconEP( input, off );
				break;
			case 0x0004:
				// Two bytes cover version and message code; code 0x00 also needs the four bytes
				// BodyConfig skips before its string.
				if( end - off < 2 || ( input[ off + 1 ] == 0x00 && end < off + 6 ) ) {
					throw new Exception( "DATAGRAM TOO SHORT" );
				}
				body = new BodyConfig( input, off, end );
				break;
			case 0x0005:
				body = new BodyControl( input, off );
				break;
			case 0x0008:
				throw new Exception( "JSON BODY MISSING" );
		}
	}

	public Header getHeader() {
		return header;
	}

	public EpDatagramBody getBody() {
		return body;
	}

	@Override
	public String toString() {

		return ( body == null ) ? null : body.getDescription();
	}

	// command 0x0001: discover
	public static EpDatagram getDiscoverDatagram( final short type ) {
		return new EpDatagram( Header.getInstance( (short) 1, type ), BodyDiscover.getInstance() );
	}

	// command 0x0002: beacon
	public static EpDatagram getBeaconDatagram( final short srcType ) {
		EpDatagram datagram = null;

		// Only source types 0x0040 and 0x0200 get a beacon; any other returns null.
		switch( srcType ) {
			case 0x0040:
			case 0x0200:
				datagram = new EpDatagram( Header.getInstance( (short) 2, srcType ), BodyBeaconApplication.getInstance() );
				break;
		}

		return datagram;
	}

	public static EpDatagram getConfigDatagram( final short srcType, final byte configAction, final String data ) {

		return new EpDatagram( Header.getInstance( (short) 4, srcType ), BodyConfig.getInstance( data, configAction ) );
	}

	public static EpDatagram getDatagram( final short cmd, final short srcType, final EpDatagramBody body ) {

		return new EpDatagram( Header.getInstance( cmd, srcType ), body );
	}

	public static EpDatagram getControlDatagram( final short srcType, final byte type, final short action ) {

		return new EpDatagram( Header.getInstance( (short) 5, srcType ), BodyControl.getInstance( type, action ) );
	}

	public int isReachable() {
		return reachable;
	}

	public boolean isInRescueMode() {

		// Reads bFlags, which only a beacon body stores; for any other body, unboxing the missing
		// value throws NullPointerException.
		return ( ( body.getPropertyShort( "bFlags" ) & 0x0100 ) > 0 );

	}

	public byte[] getBytes() {

		final byte[] bHeader = header.getBytes();
		final byte[] bBody = body.getBytes();

		// A nonzero body length fixes the least total size, and unused bytes stay zero. For a
		// beacon, the 22-byte header is followed by zero padding up to 192; a longer header plus
		// body keeps its own length.
		final byte[] ret = new byte[ Math.max( body.getLength(), bHeader.length + bBody.length ) ];

		System.arraycopy( bHeader, 0, ret, 0, bHeader.length );
		System.arraycopy( bBody, 0, ret, bHeader.length, bBody.length );

		return ret;
	}

}
