/*
 * Gives every DatagramListener callback an empty body, so a subclass overrides only the v1 or v2
 * beacon, JSON or config events it cares about and silently ignores the others.
 */
package de.evbelor.net.mcast;

import de.evbelor.net.mcast.packets.v1.Beacon;
import de.evbelor.net.mcast.packets.v2.EpDatagram;

import java.net.InetAddress;

/**
 * A DatagramListener which implements all methods without doing anything.
 */
public abstract class DatagramListenerAdapter implements DatagramListener {

	@Override
	public void receivedBeacon(Beacon b) {}

	@Override
	public void receivedBeacon(EpDatagram b) {}

	@Override
	public void receivedJSON(EpDatagram b, InetAddress srcAddr, int srcPort) {}

	@Override
	public void receivedConfig(EpDatagram b, InetAddress srcAddr, int srcPort) {}


}
