package de.evbelor.net.mcast.packets.v1;

/**
 * Base of the v1 datagrams, made from the header that was read before the body.
 */
public class BasicDatagram {

	protected DatagramHeader header;

	public BasicDatagram(DatagramHeader header) {
		this.header = header;
	}

}
