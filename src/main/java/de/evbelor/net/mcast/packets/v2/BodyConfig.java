/*
 * Holds a config message as a version byte, a message code and, for code 0x00, a config string.
 * The parsing constructor reads a received datagram, while getInstance builds an outgoing body
 * whose anonymous subclass supplies the serialized bytes.
 */
package de.evbelor.net.mcast.packets.v2;

import de.evbelor.net.mcast.utils.MCastTools;

public class BodyConfig extends EpDatagramBody {
		
	public BodyConfig(byte[] input, int offset,int end) {
		// configVersion: UINT8 Protokoll Version
		// configMessage: UINT8 Nachrichtencode
		//
		// Content:
		// 0x00 configChangedString: Konfigurationsstring

		int off = offset;
		setProperty( "configVersion", input[ off++ ] );
		setProperty( "configMessage", input[ off++ ] );

		switch( getPropertyByte( "configMessage" ) ) {
			case 0x00:
				// The string starts four bytes past the message code and runs to end, so end must
				// be at least off + 4; EpDatagram checks this before calling.
				setProperty( "configChangedString", new String( MCastTools.getBytes( input, off + 4, end - ( off + 4 ) ) ) );
				break;
			default:
				break;
		}

	}

	private BodyConfig() {

	}

	@Override
	public String getDescription() {

		return null;
	}

	public static BodyConfig getInstance( final String data, final byte configAction ) {
		final BodyConfig body = new BodyConfig() {
			@Override
			public byte[] getBytes() {
				final byte[] data = getPropertyString( "configChangedString" ).getBytes();
				// Version and code fill bytes 0 and 1 and the string follows at index 2, which
				// leaves two zero bytes after it.
				final byte[] ret = new byte[ data.length + 3 + 1 ];

				ret[ 0 ] = getPropertyByte( "configVersion" );

				ret[ 1 ] = getPropertyByte( "configMessage" );

				System.arraycopy( data, 0, ret, 2, data.length );

				return ret;
			}
		};
		body.setProperty( "configVersion", (byte) 0x01 );
		body.setProperty( "configMessage", configAction );
		body.setProperty( "configChangedString", data );

		return body;
	}

	@Override
	public String toString() {
		return this.getClass().getName();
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
