/*
 * Holds a control command's two fields as properties, filled either from received bytes or through
 * getInstance, and writes them back as three bytes: the type, then the action as a short.
 */
package de.evbelor.net.mcast.packets.v2;

import de.evbelor.net.mcast.utils.MCastTools;

/**
 * Control body (command 0x0005): controlType UINT8, then controlAction UINT16.
 */
public class BodyControl extends EpDatagramBody {

	public BodyControl( final byte[] input, final int offset ) {
		setProperty( "controlType", input[ offset ] );
		setProperty( "controlAction", MCastTools.getShort( input, offset + 1 ) );
	}

	/**
	 * Only getInstance uses this; it sets both properties itself.
	 */
	private BodyControl() {
	}

	public static BodyControl getInstance( final byte type, final short action ) {
		final BodyControl body = new BodyControl();
		body.setProperty( "controlType", type );
		body.setProperty( "controlAction", action );
		return body;
	}

	@Override
	public String getDescription() {
		return "control " + getPropertyByte( "controlType" ) + "/" + getPropertyShort( "controlAction" );
	}

	@Override
	public byte[] getBytes() {
		final byte[] ret = new byte[ 3 ];
		ret[ 0 ] = getPropertyByte( "controlType" );
		MCastTools.setShort( getPropertyShort( "controlAction" ), ret, 1 );
		return ret;
	}

	@Override
	public int getLength() {
		// Zero means the packet is the header followed by the three body bytes.
		return 0;
	}
}
