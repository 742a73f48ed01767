/*
 * Checks EpDatagram's builders and parser against each other: discover, beacon, config and control
 * datagrams are built, turned into bytes and parsed back. Malformed input must be refused with the
 * exact exception message. The config case pins down that the builder puts the changed string
 * right after the two codes, while the parser reads it four bytes later.
 */
package de.evbelor.net.mcast.packets.v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class EpDatagramTest {

	private static EpDatagram parse( final byte[] bytes ) throws Exception {
		return new EpDatagram( bytes, 0, bytes.length );
	}

	/**
	 * Passes only if construction throws with exactly this message; fail throws an Error, not an
	 * Exception, so the catch does not swallow it.
	 */
	private static void assertRefused( final String message, final byte[] input, final int offset, final int length ) {
		try {
			new EpDatagram( input, offset, length );
			fail( "accepted: " + message );
		} catch( final Exception e ) {
			assertEquals( message, e.getMessage() );
		}
	}

	@Test
	public void discoverAndBeaconParseBack() throws Exception {
		final byte[] discover = EpDatagram.getDiscoverDatagram( (short) 0x0800 ).getBytes();
		// A discover is the 22-byte header alone, so body and toString are null and the header's
		// bytes equal the whole datagram.
		assertEquals( 22, discover.length );
		final EpDatagram d = parse( discover );
		assertEquals( 3, d.getHeader().getPropertyInteger( "hMagic" ) );
		assertEquals( 2, d.getHeader().getPropertyInteger( "hVersion" ) );
		assertEquals( 1, d.getHeader().getPropertyShort( "hCommand" ) );
		assertEquals( 0x0800, d.getHeader().getPropertyShort( "hType" ) );
		assertEquals( "/127.0.0.1", d.getHeader().getInetAddress( "hIP" ).toString() );
		assertNull( d.getBody() );
		assertNull( d.toString() );
		assertArrayEquals( discover, d.getHeader().getBytes() );

		final byte[] beacon = EpDatagram.getBeaconDatagram( (short) 0x0200 ).getBytes();
		// A beacon is padded to 192 bytes; its zero body parses as serial 0, shown as BT plus ten
		// zero digits, and an empty name.
		assertEquals( 192, beacon.length );
		final EpDatagram b = parse( beacon );
		assertEquals( 2, b.getHeader().getPropertyShort( "hCommand" ) );
		assertEquals( 0x0200, b.getHeader().getPropertyShort( "hType" ) );
		assertTrue( b.getBody() instanceof BodyBeaconEP );
		assertEquals( "BT0000000000", ( (BodyBeaconEP) b.getBody() ).getSerialNrString() );
		assertEquals( "", b.getBody().getPropertyString( "bName" ) );
		// Type 0x0008 gets no beacon datagram at all.
		assertNull( EpDatagram.getBeaconDatagram( (short) 0x0008 ) );
	}

	@Test
	public void configBuilderWritesTheStringAfterTheCodesAndParserReadsItFourBytesLater() throws Exception {
		final byte[] config = EpDatagram.getConfigDatagram( (short) 0x0040, (byte) 0x00, "abcdefgh" ).getBytes();
		assertEquals( 192, config.length );
		// Byte 22 is config version 1, byte 23 the message code, and the string follows at 24.
		assertEquals( 0x01, config[ 22 ] );
		assertEquals( 0x00, config[ 23 ] );
		assertArrayEquals( "abcdefgh".getBytes(), Arrays.copyOfRange( config, 24, 32 ) );

		// Cut to 32 bytes, the datagram gives the parser the string bytes 28 to 32, so only efgh
		// of abcdefgh comes back.
		final EpDatagram c = parse( Arrays.copyOf( config, 32 ) );
		assertEquals( 4, c.getHeader().getPropertyShort( "hCommand" ) );
		assertEquals( (byte) 0x01, c.getBody().getPropertyByte( "configVersion" ) );
		assertEquals( (byte) 0x00, c.getBody().getPropertyByte( "configMessage" ) );
		assertEquals( "efgh", c.getBody().getPropertyString( "configChangedString" ) );
		final byte[] shifted = new byte[ 37 ];
		System.arraycopy( config, 0, shifted, 5, 32 );
		// The same bytes at offset 5 of a longer array give the same result, so fields are read
		// relative to the offset.
		assertEquals( "efgh", new EpDatagram( shifted, 5, 32 ).getBody().getPropertyString( "configChangedString" ) );

		// A string too long for 192 bytes makes the datagram longer.
		final String longString = new String( new char[ 200 ] ).replace( '\0', 'x' );
		// 226 bytes: 22 header, 2 codes, 200 string bytes and 2 more, which is above 192.
		assertEquals( 22 + 2 + 200 + 2, EpDatagram.getConfigDatagram( (short) 0x0040, (byte) 0x00, longString ).getBytes().length );

		// Another message code carries no string.
		final EpDatagram other = parse( Arrays.copyOf( EpDatagram.getConfigDatagram( (short) 0x0040, (byte) 0x07, "" ).getBytes(), 24 ) );
		assertEquals( (byte) 0x07, other.getBody().getPropertyByte( "configMessage" ) );
		assertNull( other.getBody().getPropertyString( "configChangedString" ) );
	}

	@Test
	public void controlParsesBack() throws Exception {
		final byte[] control = EpDatagram.getControlDatagram( (short) 0x0040, (byte) 3, (short) 0xBEEF ).getBytes();
		final EpDatagram c = parse( control );
		assertEquals( 5, c.getHeader().getPropertyShort( "hCommand" ) );
		assertEquals( (byte) 3, c.getBody().getPropertyByte( "controlType" ) );
		assertEquals( (short) 0xBEEF, c.getBody().getPropertyShort( "controlAction" ) );
	}

	@Test
	public void shortOrOutOfBoundsInputIsRefused() {
		final byte[] beacon = EpDatagram.getBeaconDatagram( (short) 0x0040 ).getBytes();
		assertRefused( "INVALID DATAGRAM BOUNDS", null, 0, 0 );
		// Offset -1, offset 1 with 192 bytes in a 192-byte array, and length -1 all fall outside
		// the array.
		assertRefused( "INVALID DATAGRAM BOUNDS", beacon, -1, 22 );
		assertRefused( "INVALID DATAGRAM BOUNDS", beacon, 1, 192 );
		assertRefused( "INVALID DATAGRAM BOUNDS", beacon, 0, -1 );
		// 21 is below the 22-byte header; 165 is one short of the 166 that a header plus a
		// 144-byte beacon body needs.
		assertRefused( "DATAGRAM TOO SHORT", beacon, 0, 21 );
		assertRefused( "DATAGRAM TOO SHORT", beacon, 0, 22 + 143 );

		final byte[] config = EpDatagram.getConfigDatagram( (short) 0x0040, (byte) 0x00, "x" ).getBytes();
		// 23 bytes hold the version code but not the message code.
		assertRefused( "DATAGRAM TOO SHORT", config, 0, 23 );
		// Message 0x00 needs four bytes beyond the two codes.
		assertRefused( "DATAGRAM TOO SHORT", config, 0, 27 );

		final byte[] json = EpDatagram.getDatagram( (short) 8, (short) 0x0040, BodyDiscover.getInstance() ).getBytes();
		// Command 8 with an empty body is refused as a JSON datagram without its body.
		assertRefused( "JSON BODY MISSING", json, 0, json.length );
	}
}
