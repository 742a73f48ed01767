package de.evbelor.net.mcast.packets.v2;

/**
 * Body of a discover datagram (command 0x0001): empty, receivers read only the header.
 */
public class BodyDiscover extends EpDatagramBody {

	public static BodyDiscover getInstance() {
		return new BodyDiscover();
	}

	@Override
	public String getDescription() {
		return "discover";
	}

	@Override
	public byte[] getBytes() {
		return new byte[ 0 ];
	}

	@Override
	public int getLength() {
		return 0;
	}
}
