/*
 * Checks MulticastThread end to end over real multicast sockets on the default group and port.
 * Each test starts one or more threads, sends hand-built or builder-made datagrams through one of
 * them, and watches Recorder listeners or a raw socket joined to the group. The tests cover type
 * filtering of v2 beacons, v1 beacon parsing, config delivery past a throwing listener, which type
 * answers a discover, beacon sending and shutdown. Every started thread goes into threads, so the
 * @After step can interrupt and join it.
 */
package de.evbelor.net.mcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.evbelor.net.mcast.packets.v1.Beacon;
import de.evbelor.net.mcast.packets.v2.BodyBeaconEP;
import de.evbelor.net.mcast.packets.v2.EpDatagram;
import de.evbelor.net.mcast.packets.v2.Header;
import de.evbelor.net.mcast.utils.MCastTools;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Runs in the tests' own network namespace (tools/netns), where v0 is the only multicast interface.
 */
public class MulticastThreadTest {

	private static final int PORT = MulticastThread.DEFAULT_PORT;
	private static final InetAddress GROUP = MulticastThread.DEFAULT_GROUP_ADDRESS;

	private final List<MulticastThread> threads = new ArrayList<MulticastThread>();
	private MulticastSocket raw;

	/** Records what reaches it; throws after recording a config when asked to. */
	static class Recorder extends DatagramListenerAdapter {
		/**
		 * A blocking queue, because the MulticastThread's own threads call the listeners while the
		 * test thread waits on the queue.
		 */
		final BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();
		boolean throwOnConfig;

		@Override
		public void receivedBeacon(Beacon b) { got.add(b); }

		@Override
		public void receivedBeacon(EpDatagram b) { got.add(b); }

		@Override
		public void receivedConfig(EpDatagram b, InetAddress srcAddr, int srcPort) {
			// The source address is recorded too, so the test can check what the thread reports as
			// the sender.
			got.add(new Object[] { b, srcAddr });
			if (throwOnConfig) throw new IllegalStateException("listener fails");
		}

		/**
		 * Returns null when nothing arrives in time, which the tests use to assert that no further
		 * datagram was delivered.
		 */
		Object next(long ms) throws InterruptedException { return got.poll(ms, TimeUnit.MILLISECONDS); }
	}

	private MulticastThread start(int type, boolean sendBeacons, DatagramListener... listeners) throws Exception {
		MulticastThread t = new MulticastThread(GROUP, PORT, (short) type, sendBeacons);
		for (DatagramListener l : listeners) t.addListener(l);
		t.start();
		threads.add(t);
		// the listener threads join the group right after the start
		Thread.sleep(1000);
		return t;
	}

	/** A plain socket of the test's that sees every datagram sent to the group. */
	private MulticastSocket raw() throws Exception {
		raw = new MulticastSocket(PORT);
		raw.joinGroup(new InetSocketAddress(GROUP, PORT), NetworkInterface.getByName("v0"));
		return raw;
	}

	/** The v2 beacons that reach the raw socket within ms milliseconds. */
	private List<EpDatagram> beacons(long ms) throws Exception {
		List<EpDatagram> ret = new ArrayList<EpDatagram>();
		long end = System.currentTimeMillis() + ms;
		DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
		while (System.currentTimeMillis() < end) {
			// Waits only for the time left, and for at least 1 ms, because a timeout of 0 would
			// mean waiting forever.
			raw.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
			try {
				raw.receive(p);
			} catch (SocketTimeoutException e) {
				break;
			}
			EpDatagram d = new EpDatagram(p.getData(), 0, p.getLength());
			// Keeps only command 2, the beacons, so discovers and other traffic on the group are
			// skipped.
			if (d.getHeader().getPropertyShort("hCommand") == 2) ret.add(d);
		}
		return ret;
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = MulticastThread.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static byte[] beaconV2(int type, int sernr, String name, String version) {
		// 22 header bytes plus a 144-byte beacon body: the serial at body offset 0, the name in up
		// to 31 bytes at 8, and the version in up to 15 bytes at 40.
		byte[] b = new byte[22 + 144];
		MCastTools.setBytes(Header.getInstance((short) 2, (short) type).getBytes(), b, 0, 22);
		MCastTools.setInt(sernr, b, 22);
		MCastTools.setString(name, b, 22 + 8, 31);
		MCastTools.setString(version, b, 22 + 40, 15);
		return b;
	}

	@After
	public void stop() throws Exception {
		for (MulticastThread t : threads) t.interrupt();
		for (MulticastThread t : threads) t.join(2000);
		if (raw != null) raw.close();
	}

	@Test
	public void v2BeaconsOfAcceptedTypesReachEachListener() throws Exception {
		Recorder one = new Recorder(), two = new Recorder();
		start(0x0008, false, one, two);
		MulticastThread sender = start(0x0001, false);

		// Sent first, so that if type 0x0040 were delivered it would be what next returns, and the
		// type assertion would fail.
		sender.sendBytes(beaconV2(0x0040, 7, "dropped", "0.0"));
		sender.sendBytes(beaconV2(0x0002, 1234, "Device A", "2.1.0"));
		for (Recorder r : new Recorder[] { one, two }) {
			EpDatagram d = (EpDatagram) r.next(2000);
			assertNotNull(d);
			assertEquals(0x0002, d.getHeader().getPropertyShort("hType"));
			BodyBeaconEP body = (BodyBeaconEP) d.getBody();
			assertEquals("Device A", body.getPropertyString("bName"));
			assertEquals("BT0000001234", body.getSerialNrString());
			assertEquals("2.1.0", body.getCompleteVersion());
			// Nothing more follows, so each listener got the accepted beacon once and the other
			// one not at all.
			assertNull(r.next(300));
		}
	}

	@Test
	public void v1BeaconReachesTheListener() throws Exception {
		Recorder r = new Recorder();
		start(0x0008, false, r);
		MulticastThread sender = start(0x0001, false);

		byte[] b = new byte[12 + 93];
		b[0] = 0x03; b[1] = 0x01; b[2] = 0x02;
		MCastTools.setInt(4242, b, 12);
		// The assertion below expects these two bytes, 0x05 then 0x12, to read as 1.2.5.
		b[12 + 8] = 0x05; b[12 + 9] = 0x12;
		MCastTools.setString("Old Device", b, 12 + 10, 30);
		MCastTools.setBytes(new byte[] { 10, 1, 2, 3 }, b, 12 + 42, 4);
		// Version parts at body offsets 46, 50 and 58, with 54 left zero, give 2.1.0.pre3 below.
		MCastTools.setInt(2, b, 12 + 46); MCastTools.setInt(1, b, 12 + 50); MCastTools.setInt(3, b, 12 + 58);
		sender.sendBytes(b);

		Beacon beacon = (Beacon) r.next(2000);
		assertNotNull(beacon);
		assertEquals("BT0000004242", beacon.getSerialNrString());
		assertEquals("Old Device", beacon.getName());
		assertEquals("1.2.5", beacon.getEibAddress());
		assertEquals("/10.1.2.3", beacon.getInetAddress().toString());
		assertEquals("2.1.0.pre3", beacon.getCompleteVersion());
	}

	@Test
	public void configReachesEveryListenerEvenAfterOneThrows() throws Exception {
		Recorder failing = new Recorder(), next = new Recorder();
		failing.throwOnConfig = true;
		start(0x0008, false, failing, next);
		MulticastThread sender = start(0x0001, false);

		// configVersion, configMessage 0x00, then the changed string four bytes later, where it is read
		byte[] c = new byte[22 + 6 + 7];
		MCastTools.setBytes(Header.getInstance((short) 4, (short) 0x0040).getBytes(), c, 0, 22);
		c[22] = 0x01;
		// Offset 28 is 22 plus the 2 code bytes plus 4, so the seven bytes fill the datagram to
		// its 35-byte end.
		MCastTools.setBytes("changed".getBytes(), c, 28, 7);
		sender.sendBytes(c);

		// The failing listener still records the config before it throws.
		assertNotNull(failing.next(2000));
		Object[] got = (Object[]) next.next(2000);
		assertNotNull(got);
		assertEquals("changed", ((EpDatagram) got[0]).getBody().getPropertyString("configChangedString"));
		assertEquals("/198.51.100.1", got[1].toString());
	}

	@Test
	public void onlyAnApplicationTypeAnswersABeaconRequest() throws Exception {
		raw();
		start(0x0040, false);
		MulticastThread other = start(0x0008, false);

		// The discover carries type 0x0800; of the two threads, only the 0x0040 one is expected to
		// answer with a beacon within 3.5 seconds.
		other.sendBytes(EpDatagram.getDiscoverDatagram((short) 0x0800).getBytes());
		List<EpDatagram> answers = beacons(3500);
		assertEquals(1, answers.size());
		assertEquals(0x0040, answers.get(0).getHeader().getPropertyShort("hType"));
	}

	@Test
	public void sendsABeaconAtOnceUntilStopped() throws Exception {
		raw();
		// The raw socket is opened before the thread starts, so the beacon sent at once is already
		// buffered when beacons reads.
		MulticastThread t = start(0x0200, true);

		List<EpDatagram> sent = beacons(1500);
		// Exactly one within 1.5 seconds: the first beacon goes out at once, and no second one
		// follows within that window.
		assertEquals(1, sent.size());
		assertEquals(0x0200, sent.get(0).getHeader().getPropertyShort("hType"));

		// Read by reflection before stopBeacons, which is then expected to let this thread end
		// within a second.
		Thread beaconThread = (Thread) field(t, "beaconThread");
		t.stopBeacons();
		beaconThread.join(1000);
		assertFalse(beaconThread.isAlive());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void interruptEndsListenersAndClosesSockets() throws Exception {
		Recorder r = new Recorder();
		MulticastThread t = start(0x0008, false, r);
		t.sendBytes(beaconV2(0x0002, 1, "Device", "1.0"));
		assertNotNull(r.next(2000));

		t.interrupt();
		t.join(2000);
		assertFalse(t.isAlive());
		for (Thread l : (Thread[]) field(t, "listenerThread")) {
			l.join(2000);
			assertFalse(l.isAlive());
		}
		List<MulticastSocket> sockets = (List<MulticastSocket>) field(t, "sockets");
		// Exactly one socket was opened, and it must be closed along with the thread.
		assertEquals(1, sockets.size());
		for (MulticastSocket s : sockets) assertTrue(s.isClosed());
		// After shutdown, nothing more reaches the listener.
		assertNull(r.next(300));
	}
}
