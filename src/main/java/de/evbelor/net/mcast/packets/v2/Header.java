package de.evbelor.net.mcast.packets.v2;

import de.evbelor.net.mcast.utils.DataContainer;
import de.evbelor.net.mcast.utils.MCastTools;

/**
 * Fixed 22-byte header, multi-byte fields little-endian.
 */
public class Header extends DataContainer {

	public Header(byte[] input, int offset) {

		// Parsed magic and version are kept as Integer 0..255, so on a parsed header they must be
		// read with getPropertyInteger, not getPropertyByte.
		setProperty( "hMagic", input[ offset + 0 ] & 0xFF );

		// hVersion: UINT8 Protokoll Version
		setProperty( "hVersion", input[ offset + 1 ] & 0xFF );

		// hCommand: UINT16
		setProperty( "hCommand", MCastTools.getShort( input, offset + 2 ) );

		// hMac: BYTE[6] MAC Adresse des Sendegeräts
		setProperty( "hMac", MCastTools.getBytes( input, offset + 6, 6 ) );

		// hType: UINT16 Ursprungsgerät
		setProperty( "hType", MCastTools.getShort( input, offset + 12 ) );

		// hIP: BYTE[4] IP Adresse des Sendegeräts
		setProperty( "hIP", MCastTools.getBytes( input, offset + 14, 4 ) );

		// hNetmask: BYTE[4] Netzwerkmaske des Sendegeräts
		setProperty( "hNetmask", MCastTools.getBytes( input, offset + 18, 4 ) );

	}

	public Header() {
	}

	/**
	 * Builds an outgoing header with an all-zero MAC and netmask and the IP 127.0.0.1.
	 */
	public static Header getInstance( short cmd, short srcType ) {
		Header header = new Header();

		header.setProperty( "hMagic", (byte) 0x03 );
		header.setProperty( "hVersion", (byte) 0x02 );
		header.setProperty( "hCommand", cmd );
		header.setProperty( "hMac", new byte[ 6 ] );
		header.setProperty( "hType", srcType );
		header.setProperty( "hIP", new byte[] { 127, 0, 0, 1 } );
		header.setProperty( "hNetmask", new byte[ 4 ] );

		return header;
	}

	public byte[] getBytes() {
		// Offsets here must match the parsing constructor.
		byte[] ret = new byte[ 22 ];

		// Built headers hold magic and version as Byte, parsed ones as Integer.
		ret[ 0 ] = ( (Number) getPropertyObject( "hMagic" ) ).byteValue();

		ret[ 1 ] = ( (Number) getPropertyObject( "hVersion" ) ).byteValue();

		MCastTools.setShort( getPropertyShort( "hCommand" ), ret, 2 );

		MCastTools.setBytes( getPropertyByteArray( "hMac" ), ret, 6, 6 );

		MCastTools.setShort( getPropertyShort( "hType" ), ret, 12 );

		MCastTools.setBytes( getPropertyByteArray( "hIP" ), ret, 14, 4 );

		MCastTools.setBytes( getPropertyByteArray( "hNetmask" ), ret, 18, 4 );

		return ret;
	}

}
