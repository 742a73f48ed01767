package de.pelravan.cvmobile.stubs;

import de.evbelor.net.mcast.MulticastThread;
import de.evbelor.net.mcast.packets.v2.EpDatagram;
import de.evbelor.net.mcast.packets.v2.Header;
import de.evbelor.net.mcast.utils.MCastTools;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Stand-in for EVBELOR devices on the network: joins the multicast group on each multicast
 * interface and answers each v2 beacon request, after a short random delay, with one v2 beacon
 * per device that it was given, its body laid out as BodyBeaconEP reads it. A device is given as
 * "name,serial,version,httpPort,ip,type", e.g. "Kitchen,1234,2.1.0,80,198.51.100.2,0x0002".
 */
public class DeviceStandIn
{
	private final List<byte[]> beacons = new ArrayList<byte[]>();
	private final List<MulticastSocket> sockets = new ArrayList<MulticastSocket>();
	private final Random random = new Random();

	public DeviceStandIn(String... devices) throws IOException
	{
		for(String device : devices)
		{
			String[] f = device.split(",");
			byte[] b = new byte[22 + 144];
			Header header = Header.getInstance((short) 2, Integer.decode(f[5]).shortValue());
			header.setProperty("hIP", InetAddress.getByName(f[4]).getAddress());
			MCastTools.setBytes(header.getBytes(), b, 0, 22);
			MCastTools.setInt(Integer.parseInt(f[1]), b, 22);
			MCastTools.setString(f[0], b, 22 + 8, 31);
			MCastTools.setString(f[2], b, 22 + 40, 15);
			MCastTools.setShort((short) Integer.parseInt(f[3]), b, 22 + 126);
			beacons.add(b);
		}
		for(NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces()))
		{
			if(iface.isLoopback() || !iface.supportsMulticast() || !iface.isUp())
				continue;
			MulticastSocket socket = new MulticastSocket(MulticastThread.DEFAULT_PORT);
			socket.setNetworkInterface(iface);
			socket.joinGroup(new InetSocketAddress(MulticastThread.DEFAULT_GROUP_ADDRESS, MulticastThread.DEFAULT_PORT), iface);
			sockets.add(socket);
		}
	}

	public void start()
	{
		for(final MulticastSocket socket : sockets)
		{
			Thread t = new Thread("DeviceStandIn")
			{
				@Override
				public void run()
				{
					answer(socket);
				}
			};
			t.setDaemon(true);
			t.start();
		}
	}

	public void close()
	{
		for(MulticastSocket socket : sockets)
			socket.close();
	}

	private void answer(MulticastSocket socket)
	{
		DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
		while(!socket.isClosed())
		{
			try
			{
				socket.receive(p);
				EpDatagram request = new EpDatagram(p.getData(), 0, p.getLength());
				if(request.getHeader().getPropertyInteger("hVersion") != 2 || request.getHeader().getPropertyShort("hCommand") != 1)
					continue;
				Thread.sleep(100 + random.nextInt(900));
				for(byte[] b : beacons)
					socket.send(new DatagramPacket(b, b.length, MulticastThread.DEFAULT_GROUP_ADDRESS, MulticastThread.DEFAULT_PORT));
			}
			catch(Exception e)
			{
				// closed, or not a datagram that a device reads
			}
		}
	}
}
