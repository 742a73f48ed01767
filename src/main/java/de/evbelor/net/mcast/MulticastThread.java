/*
 * Sends and receives EVBELOR datagrams on one multicast group and port over every non-loopback,
 * multicast-capable network interface. The constructor opens one MulticastSocket per such
 * interface. run() then starts one MulticastListener thread per socket; each joins the group and
 * hands datagrams to the v1 or v2 handlers, which notify the registered DatagramListeners. A
 * separate beacon thread sends a v2 beacon through sendBytes on all sockets every 30 seconds.
 * Callers construct the object, add listeners and call start(); interrupting the thread makes
 * run() interrupt the listeners and close the sockets.
 */
package de.evbelor.net.mcast;

import de.evbelor.net.mcast.packets.v1.Beacon;
import de.evbelor.net.mcast.packets.v1.DatagramHeader;
import de.evbelor.net.mcast.packets.v2.EpDatagram;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Multicast related code for EVBELOR v1 (binary) and v2 (json)
 */
public class MulticastThread extends Thread {

    public static final String DEFAULT_IP = "239.192.168.27";
    public static final int DEFAULT_PORT = 1735;
    /**
     * Built from a four-byte literal in the static block below; it stays null if that construction
     * throws.
     */
    public static InetAddress DEFAULT_GROUP_ADDRESS;

    /**
     * Slot i holds the listener thread for sockets.get(i); the shutdown loop in run() relies on
     * that pairing.
     */
    private Thread[] listenerThread;

    /**
     * One socket per usable interface, filled only by the constructor; an empty list makes sending
     * and listening do nothing.
     */
    private ArrayList<MulticastSocket> sockets = new ArrayList<MulticastSocket>();

    static {
        try {
            DEFAULT_GROUP_ADDRESS = InetAddress.getByAddress(new byte[]{
                    (byte) 0xef,
                    (byte) 0xc0,
                    (byte) 0xa8,
                    (byte) 0x1b}
            );
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    private InetAddress inetAddress;
    private int port;

    /**
     * Copy-on-write, so listener threads can iterate a snapshot while other threads add or remove
     * listeners.
     */
    private CopyOnWriteArrayList<DatagramListener> listener = new CopyOnWriteArrayList<DatagramListener>();

    /**
     * Our own device type, sent in our beacons.
     */
    private short ownerType = 0;

    private boolean sendBeacons = true;

    /**
     * Null when no beacon thread has been started or after stopBeacons().
     */
    private Thread beaconThread = null;


    private Runnable beaconSender = new Runnable() {
        @Override
        public void run() {
            // An anonymous Runnable has no isInterrupted(), so this reads the MulticastThread's
            // flag; interrupting the beacon thread itself ends the loop through the
            // InterruptedException from sleep.
            while (!isInterrupted()) {

                sendBytes(EpDatagram.getBeaconDatagram(ownerType).getBytes());

                try {
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    };

    /**
     * @param address	the multicast group address
     * @param port	the multicast port
     * @param type	this tells EVBELOR what kind
     * 				of device has send a beacon.
     * @param sendBeacons	whether to send beacons periodically
     */
    public MulticastThread(InetAddress address, int port, short type, boolean sendBeacons) {
        this.ownerType = type;
        this.inetAddress = address;
        this.port = port;
        this.sendBeacons = sendBeacons;

        // MulticastSocket enables address reuse before binding, which lets every socket here bind
        // the same port; each socket's interface selects where its multicast packets go out.
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while(ifaces.hasMoreElements()) {

                NetworkInterface iface = ifaces.nextElement();
                if (iface.isLoopback() || !iface.supportsMulticast()) continue;

                MulticastSocket mcs = null;
                try {
                    mcs = new MulticastSocket(port);
                    mcs.setNetworkInterface(iface);
                    sockets.add(mcs);
                    System.out.println("bound multicast socket to " + iface.getDisplayName());
                } catch (Exception e) {
                    // not a deadly problem, just continue
                    if (mcs != null) mcs.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one identical packet to the configured group and port on each socket; an error on one
     * interface is printed and the remaining sockets are still tried.
     */
    public void sendBytes(byte[] b) {
        System.out.println("sendBytes(byte[]) " + sockets.size());
        DatagramPacket dp = new DatagramPacket(b, b.length, inetAddress, port);
        for(MulticastSocket socket : sockets) {
            NetworkInterface ni = null;
            try {
                ni = socket.getNetworkInterface();
                socket.send(dp);
            } catch(Exception e) {
                System.err.println("failed to send on interface: " + (ni == null ? "" : ni.getDisplayName()) + ": " + e.getMessage());
            }
        }
    }

    @Override
    public void run() {
        listenerThread = new Thread[sockets.size()];
        for(int i = 0; i < sockets.size(); i++) {
            try {
                listenerThread[i] = new Thread(new MulticastListener(sockets.get(i)), "MulticastSocket_" + sockets.get(i).getNetworkInterface().getDisplayName());
                listenerThread[i].start();
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }


        // wait 1 second, so the listener threads can initialize,
        // then start sending beacons
        try {
            // If this sleep is interrupted, interrupt() restores the cleared flag, so the wait
            // loop below exits at once and shutdown runs.
            sleep(1000);
        } catch (InterruptedException e) {
            interrupt();
        }

        if (sendBeacons) {
            startBeacons();
        }

        // Polls every 100 ms; an interrupt during sleep clears the flag, so it is set again to end
        // the loop.
        while (!isInterrupted()) {
            try {
                sleep(100);
            } catch (InterruptedException e) {
                interrupt();
            }
        }

        // Closing a socket unblocks its listener's receive(); the listener then sees isClosed()
        // and leaves its loop.
        for(int i = 0; i < listenerThread.length; i++) {
            System.out.println("INTERRUPTING LISTENER");
            listenerThread[i].interrupt();
            sockets.get(i).close();
        }
    }


    /**
     * Synchronized together with stopBeacons() so only one beacon thread is referenced; a running
     * one is interrupted before a new one starts.
     */
    public synchronized void startBeacons() {
        if (beaconThread != null && beaconThread.isAlive()) {
            stopBeacons();
        }
        beaconThread = new Thread(beaconSender);
        beaconThread.start();
    }

    public synchronized void stopBeacons() {
        if (beaconThread != null) {
            beaconThread.interrupt();
            beaconThread = null;
        }
    }

    /**
     * Handle datagram v1
     * @param p
     */
    private void gotDatagramV1(DatagramPacket p) {

        // The v1 header is 12 bytes (magic, version, two-byte command, two-byte flags, six-byte
        // MAC), so the beacon body starts at offset 12; commands other than 2 are dropped.
        DatagramHeader dh = new DatagramHeader(p);

        switch (dh.getCommand()) {
        case 2: // beacon
            Beacon b = new Beacon(dh, p.getData(), 12);

            gotBeaconV1(b);
            break;
        }
    }

    private void gotBeaconV1(Beacon b) {
        // A listener that throws ends this loop; the exception reaches MulticastListener.run(),
        // which prints it, and later listeners miss this beacon.
        for (DatagramListener dl : listener) {
            dl.receivedBeacon(b);
        }
    }


    /**
     * Handle datagram v2
     * @param p
     * @throws Exception if a JSON datagram is received, which is not supported
     */
    private void gotDatagramV2(DatagramPacket p) throws Exception {
        EpDatagram datagram = null;
        try {
            // A datagram that fails to parse is printed and dropped.
            datagram = new EpDatagram(p.getData(), 0, p.getLength());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        switch (datagram.getHeader().getPropertyShort("hCommand")) {
        case 1: // beacon request
            // The reply runs on its own thread so the receiving loop is not blocked during the
            // delay.
            new Thread() {
                @Override
                public void run() {
                    // wait some time for a better distribution of beacons
                    // (up to 3s)
                    try {
                        // The random delay of 0 to 2999 ms spreads replies when many devices
                        // answer the same request.
                        sleep(new Random().nextInt(3000));
                    } catch (InterruptedException e) {
                        interrupt();
                    }
                    if (isInterrupted()) return;
                    EpDatagram dg = EpDatagram.getBeaconDatagram(ownerType);
                    if (dg != null) {
                        sendBytes(dg.getBytes());
                    }
                }
            }.start();
            break;

        case 2: // beacon
            // Only the listed hType values reach listeners; beacons of any other type are ignored.
            switch (datagram.getHeader().getPropertyShort("hType")) {
            case 2:
            case 4:
            case 256:
            case 1024:
            case 2048:
            case 4096:
            case 8192:
                gotBeaconV2(datagram);
                break;
            }
            break;

        case 4: // config
            for (DatagramListener dl : listener) {
                // Each listener gets its own try, so one failing listener does not keep the rest
                // from getting the config.
                try {
                    dl.receivedConfig(datagram, p.getAddress(), p.getPort());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
        case 8: // JSON
            // The thrown exception is caught and printed by MulticastListener.run(); hCommand
            // values not listed in this switch are ignored.
            throw new Exception("BodyJSON missing");
        }
    }

    private void gotBeaconV2(EpDatagram b) {
        for (DatagramListener dl : listener) {
            dl.receivedBeacon(b);
        }
    }


    /**
     * Duplicates are kept, so a listener added twice is called twice; remove takes out one
     * occurrence.
     */
    public synchronized void addListener(DatagramListener dl) {
        this.listener.add(dl);
    }

    public synchronized void removeListener(DatagramListener dl) {
        this.listener.remove(dl);
    }

    /**
     * Inner class, so it shares the group address, the handlers and the listener list; its
     * isInterrupted() calls read the MulticastThread's flag.
     */
    class MulticastListener implements Runnable {

        MulticastSocket socket;

        public MulticastListener(MulticastSocket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                System.out.println("Listening on interface " + socket.getNetworkInterface().getDisplayName());
                // A failed join is printed, and receiving still goes ahead.
                socket.joinGroup(inetAddress);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // One 1024-byte buffer is reused for every receive; longer datagrams are truncated.
            DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
            while (!isInterrupted() && !socket.isClosed()) {
                try {
                    socket.receive(p);
                } catch (IOException e) {
                    // Receive errors are printed and retried; once the socket is closed, the loop
                    // condition ends the loop.
                    System.err.println(e.getMessage());
                    continue;
                }

                try {
                    // Byte 1 holds the protocol version: 1 goes to the binary handler, 2 to the
                    // JSON handler, and any other value is ignored.
                    switch(p.getData()[1]) {
                    case 0x01:
                        gotDatagramV1(p);
                        break;
                    case 0x02:
                        gotDatagramV2(p);
                        break;
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            System.out.println("Finished MulticastListener");
            try {
                // The end of any one listener also stops periodic beacons for the whole object.
                stopBeacons();
                socket.leaveGroup(inetAddress);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
