package de.evbelor.net.mcast.packets.v2;

import de.evbelor.net.mcast.utils.DataContainer;

/**
 * Body of an EpDatagram: its fields are properties, and it writes itself as the bytes after the
 * header.
 */
public abstract class EpDatagramBody extends DataContainer {

	public abstract String getDescription();

	public abstract byte[] getBytes();

	/**
	 * The size of the whole outgoing packet, or 0 when it is header plus body bytes.
	 */
	public abstract int getLength();

}
