/*
 * Parses a beacon body from a fixed 144-byte little-endian layout into named properties read
 * through MCastTools, then formats the serial number and description from them. Serializing yields
 * no body bytes, but the reported length of 192 makes EpDatagram pad a beacon to that size.
 */
package de.evbelor.net.mcast.packets.v2;

import de.evbelor.net.mcast.utils.MCastTools;

import java.text.DecimalFormat;

public class BodyBeaconEP extends EpDatagramBody {
	public BodyBeaconEP(final byte[] input, final int offset) {
		setProperty( "bSernr", MCastTools.getInt( input, offset ) );

		setProperty( "bSysid", MCastTools.getShort( input, offset + 4 ) );

		// EIB-Adresse als Bereich/Linie/Teilnehmer
		final short addr = MCastTools.getShort( input, offset + 6 );
		// Splits the 16-bit address into 4, 4 and 8 bits, so 0x1203 gives "1/2/3".
		setProperty( "bAddress", ( ( 0xF000 & addr ) >> 12 ) + "/" + ( ( addr & 0x0F00 ) >> 8 ) + "/" + ( addr & 0x00FF ) );

		// Each text field stops at the first zero byte or at its fixed width, whichever comes
		// first.
		setProperty( "bName", MCastTools.getString( input, offset + 8, 32 ) );
		setProperty( "bVersion", MCastTools.getString( input, offset + 40, 16 ) );
		setProperty( "bBuild", MCastTools.getString( input, offset + 56, 64 ) );
		setProperty( "bTime", MCastTools.getInt( input, offset + 120 ) );
		setProperty( "bPortSsh", MCastTools.getShort( input, offset + 124 ) );
		setProperty( "bPortHttp", MCastTools.getShort( input, offset + 126 ) );
		setProperty( "bPortBmx", MCastTools.getShort( input, offset + 128 ) );
		setProperty( "bPortUdp", MCastTools.getShort( input, offset + 130 ) );

		setProperty( "bFlags", MCastTools.getShort( input, offset + 132 ) );
		setProperty( "bFlashUsed", MCastTools.getInt( input, offset + 134 ) );
		setProperty( "bFlashFree", MCastTools.getInt( input, offset + 138 ) );
		setProperty( "bConfigureSystem", input[ offset + 142 ] );
		// The last field sits at offset 143, so the body spans 144 bytes, the minimum EpDatagram
		// checks before calling this constructor.
		setProperty( "bTtlOrig", input[ offset + 143 ] );

	}

	public String getCompleteVersion() {
		return getPropertyString( "bVersion" );
	}

	public String getSerialNrString() {
		// The letters are a literal prefix and the ten zeros force ten digits, so serial 1234
		// gives "BT0000001234".
		final DecimalFormat sernr = new DecimalFormat( "BT0000000000" );

		return sernr.format( getPropertyInteger( "bSernr" ) );
	}

	@Override
	public String getDescription() {
		return getPropertyString( "bName" ) + " (" + getSerialNrString() + ")";

	}

	@Override
	public byte[] getBytes() {
		return new byte[ 0 ];
	}

	@Override
	public int getLength() {

		return 192;
	}
}
