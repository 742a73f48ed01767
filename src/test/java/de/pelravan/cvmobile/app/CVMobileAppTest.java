/*
 * Runs CVMobileApp under Robolectric and drives its CVNativePlugin through execute, as the page
 * would. Each test sets up the activity with start, which looks up the plugin through PageStandIn.
 * It then checks the system bar flags, the requested orientation, the stored preferences or the
 * results sent back. Discovery tests start a DeviceStandIn that answers discovers on the multicast
 * group. They read the plugin's private mcast and lock fields by reflection to see that threads
 * end and the multicast lock is released; the @After step closes the DeviceStandIn's sockets.
 */
package de.pelravan.cvmobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import de.evbelor.net.mcast.MulticastThread;
import de.evbelor.net.mcast.packets.v2.EpDatagram;
import de.pelravan.cvmobile.stubs.DeviceStandIn;
import de.pelravan.cvmobile.stubs.PageStandIn;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CVMobileAppTest
{
	/**
	 * The three flags that fullscreen sets; the tests compare only these bits.
	 */
	private static final int HIDDEN = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

	private ActivityController<CVMobileApp> app;
	private DeviceStandIn devices;

	/** Collects the results that the plugin sends. */
	static class Results extends CallbackContext
	{
		/**
		 * Copy-on-write, so the test thread can read the list while discovery results are added
		 * from another thread.
		 */
		final List<PluginResult> results = new CopyOnWriteArrayList<PluginResult>();

		Results()
		{
			// No web view is given; results are only collected, never passed on.
			super("test", null);
		}

		@Override
		public void sendPluginResult(PluginResult result)
		{
			results.add(result);
		}
	}

	private CordovaPlugin start() throws Exception
	{
		app = Robolectric.buildActivity(CVMobileApp.class).setup();
		return PageStandIn.plugin(app.get());
	}

	private Results execute(CordovaPlugin plugin, String action, String args) throws Exception
	{
		Results callback = new Results();
		// execute must report the action as handled.
		assertTrue(plugin.execute(action, new JSONArray(args), callback));
		return callback;
	}

	private int barFlags()
	{
		return app.get().getWindow().getDecorView().getSystemUiVisibility();
	}

	private static void storeFullscreen(boolean fullscreen)
	{
		// commit writes synchronously, so the value is in place before the next start reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("CVMobileApp", Context.MODE_PRIVATE).edit().putBoolean("fullscreen_mode", fullscreen).commit();
	}

	private static Object field(CordovaPlugin plugin, String name) throws Exception
	{
		Field f = CVNativePlugin.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(plugin);
	}

	private static void await(List<?> list, int size) throws InterruptedException
	{
		// Polls up to 100 times, every 100 ms, for about 10 seconds in all, and returns silently
		// if the size is never reached; the later assertions then fail.
		for(int i = 0; i < 100 && list.size() < size; i++)
			Thread.sleep(100);
	}

	@After
	public void stop()
	{
		if(devices != null)
			devices.close();
	}

	@Test
	public void startRegistersThePluginThatSaysHello() throws Exception
	{
		CordovaPlugin plugin = start();
		assertTrue(plugin instanceof CVNativePlugin);
		assertEquals("https://localhost/index.html", plugin.webView.getUrl());

		Results callback = execute(plugin, "hello", "[]");
		assertEquals(PluginResult.Status.OK.ordinal(), callback.results.get(0).getStatus());
		assertEquals("Plugin says HELLO!", callback.results.get(0).getStrMessage());
	}

	@Test
	public void startShowsTheBarsUnlessFullscreenWasStored() throws Exception
	{
		start();
		// Without a stored preference, only LAYOUT_STABLE is set.
		assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, barFlags());

		storeFullscreen(true);
		start();
		// The second start reads the stored true and hides the bars.
		assertEquals(HIDDEN, barFlags() & HIDDEN);
	}

	@Test
	public void resumeAppliesTheStoredBarStateAgain() throws Exception
	{
		storeFullscreen(true);
		start();
		// Clearing the flags shows that pause and resume set them again from the stored value.
		app.get().getWindow().getDecorView().setSystemUiVisibility(0);
		app.pause().resume();
		assertEquals(HIDDEN, barFlags() & HIDDEN);
	}

	@Test
	public void setOrientationTakesFreeLandscapeAndPortraitOnly() throws Exception
	{
		CordovaPlugin plugin = start();
		execute(plugin, "SET_ORIENTATION", "[\"LANDSCAPE\"]");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.get().getRequestedOrientation());
		execute(plugin, "SET_ORIENTATION", "[\"SIDEWAYS\"]");
		// An unknown orientation is ignored, and the previous one stays.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.get().getRequestedOrientation());
		execute(plugin, "SET_ORIENTATION", "[\"PORTRAIT\"]");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.get().getRequestedOrientation());
		execute(plugin, "SET_ORIENTATION", "[\"FREE\"]");
		// FREE maps to sensor-driven rotation.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, app.get().getRequestedOrientation());
	}

	@Test
	public void setFullscreenAppliesAtTheNextStart() throws Exception
	{
		execute(start(), "SET_FULLSCREEN", "[true]");
		assertTrue(app.get().getSharedPreferences("CVMobileApp", Context.MODE_PRIVATE).getBoolean("fullscreen_mode", false));
		// Storing does not change the current bars; they stay shown until the activity is built
		// again.
		assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, barFlags());
		app.pause().stop().destroy();

		execute(start(), "SET_FULLSCREEN", "[false]");
		// The next start hides the bars because of the stored true, and storing false leaves them
		// hidden for this run.
		assertEquals(HIDDEN, barFlags() & HIDDEN);
		app.pause().stop().destroy();

		start();
		assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, barFlags());
	}

	private Results startDiscovery(CordovaPlugin plugin) throws Exception
	{
		// Three devices; the one of type 0x0040 is expected never to be reported.
		devices = new DeviceStandIn("Dropped,7,0.1,80,198.51.100.9,0x0040", "Kitchen,1234567890,2.1.0,80,198.51.100.2,0x0002",
				"Hall,42,1.0.19,40000,198.51.100.3,0x0004");
		devices.start();
		Results callback = execute(plugin, "START_DISCOVERY", "[]");
		// Waits for the two reports of the accepted types.
		await(callback.results, 2);
		return callback;
	}

	@Test
	public void startDiscoveryReportsEachDeviceOfAnAcceptedType() throws Exception
	{
		CordovaPlugin plugin = start();
		List<PluginResult> results = startDiscovery(plugin).results;
		// The extra wait gives a third report time to arrive, so the size check also shows that
		// the 0x0040 device is dropped.
		Thread.sleep(300);
		assertEquals(2, results.size());
		// Serial 42 becomes BT0000000042, BT plus ten zero-padded digits; host is the InetAddress
		// text with its leading slash.
		String[] expected = { "{\"host\":\"/198.51.100.2\",\"port_http\":80,\"name\":\"Kitchen\",\"sernr\":\"BT1234567890\",\"version\":\"2.1.0\"}",
				"{\"host\":\"/198.51.100.3\",\"port_http\":40000,\"name\":\"Hall\",\"sernr\":\"BT0000000042\",\"version\":\"1.0.19\"}" };
		for(int i = 0; i < 2; i++)
		{
			assertEquals(PluginResult.Status.OK.ordinal(), results.get(i).getStatus());
			// The callback is kept open, so later devices can report through it.
			assertTrue(results.get(i).getKeepCallback());
			// Both sides are parsed and serialised the same way, so content is compared rather
			// than spacing.
			assertEquals(new JSONObject(expected[i]).toString(), new JSONObject(results.get(i).getMessage()).toString());
		}
		execute(plugin, "STOP_DISCOVERY", "[]");
	}

	@Test
	public void stopDiscoveryEndsTheThreadAndTheReports() throws Exception
	{
		CordovaPlugin plugin = start();
		List<PluginResult> results = startDiscovery(plugin).results;
		// Read before the stop, because this is the thread that STOP_DISCOVERY is expected to end.
		MulticastThread thread = (MulticastThread) field(plugin, "mcast");

		execute(plugin, "STOP_DISCOVERY", "[]");
		thread.join(2000);
		assertFalse(thread.isAlive());

		// another discover: the devices answer again, and nothing reaches the page
		int before = results.size();
		try(MulticastSocket s = new MulticastSocket())
		{
			s.setNetworkInterface(NetworkInterface.getByName("v0"));
			byte[] discover = EpDatagram.getDiscoverDatagram((short) 0x0800).getBytes();
			// A discover from a plain socket on v0 makes the still-running DeviceStandIn answer,
			// and no answer may reach the stopped plugin's callback.
			s.send(new DatagramPacket(discover, discover.length, MulticastThread.DEFAULT_GROUP_ADDRESS, MulticastThread.DEFAULT_PORT));
		}
		Thread.sleep(1500);
		assertEquals(before, results.size());
	}

	@Test
	public void destroyReleasesTheMulticastLock() throws Exception
	{
		CordovaPlugin plugin = start();
		startDiscovery(plugin);
		WifiManager.MulticastLock lock = (WifiManager.MulticastLock) field(plugin, "lock");
		// The lock is held while discovery runs.
		assertTrue(lock.isHeld());

		app.pause().stop().destroy();
		assertFalse(lock.isHeld());
	}

	@Test
	public void restartOrEarlyStopLeavesNoThreadOrLockBehind() throws Exception
	{
		CordovaPlugin plugin = start();
		startDiscovery(plugin);
		MulticastThread thread = (MulticastThread) field(plugin, "mcast");
		WifiManager.MulticastLock lock = (WifiManager.MulticastLock) field(plugin, "lock");

		// A second start ends the running thread and releases the first lock.
		execute(plugin, "START_DISCOVERY", "[]");
		thread.join(2000);
		assertFalse(thread.isAlive());
		assertFalse(lock.isHeld());

		execute(plugin, "STOP_DISCOVERY", "[]");

		// a stop before the discovery's own thread has run
		synchronized(plugin)
		{
			execute(plugin, "START_DISCOVERY", "[]");
			execute(plugin, "STOP_DISCOVERY", "[]");
		}
		Thread.sleep(500);
		// Once the delayed thread has had time to run, no lock is left in the field.
		assertNull(field(plugin, "lock"));
	}
}
