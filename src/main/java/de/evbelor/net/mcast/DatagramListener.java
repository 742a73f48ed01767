package de.evbelor.net.mcast;

import de.evbelor.net.mcast.packets.v1.Beacon;
import de.evbelor.net.mcast.packets.v2.EpDatagram;

import java.net.InetAddress;

/**
 * Receives what a MulticastThread hands on: v1 and v2 beacons, v2 JSON and config datagrams.
 */
public interface DatagramListener {

	public void receivedBeacon(Beacon b);

	public void receivedBeacon(EpDatagram b);

	public void receivedJSON(EpDatagram b, InetAddress srcAddr, int srcPort);

	public void receivedConfig(EpDatagram b, InetAddress srcAddr, int srcPort);

}
