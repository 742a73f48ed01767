/*
 * Round-trip checks for two MCastTools helpers.
 */
package de.evbelor.net.mcast.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MCastToolsTest {

	@Test
	public void setDoubleWritesWhatGetDoubleReads() {
		final byte[] bytes = new byte[ 10 ];
		// Written at offset 2 and read back exactly, with no tolerance.
		MCastTools.setDouble( -1234.5678, bytes, 2 );
		assertEquals( -1234.5678, MCastTools.getDouble( bytes, 2 ), 0.0 );
	}

	@Test
	public void setStringCutsOffAtMaxLength() {
		final byte[] bytes = new byte[ 6 ];
		bytes[ 5 ] = 7;
		// Only three bytes are written, so byte 4 stays zero and byte 5 keeps its 7.
		MCastTools.setString( "abcdefgh", bytes, 1, 3 );
		assertEquals( "abc", MCastTools.getString( bytes, 1, 4 ) );
		assertEquals( 7, bytes[ 5 ] );
	}
}
