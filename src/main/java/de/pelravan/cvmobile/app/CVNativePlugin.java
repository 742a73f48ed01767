/*
 * Gives the web app native functions through Cordova's execute: discovery of devices on the local
 * network over multicast, screen orientation, and the fullscreen preference that CVMobileApp
 * reads. START_DISCOVERY builds a MulticastThread and its listener. A helper thread then takes the
 * Wi-Fi multicast lock, starts the multicast thread and sends one discovery datagram. Each
 * EpDatagram beacon received becomes a JSON object sent through the kept START_DISCOVERY callback.
 * The mcast and lock fields are shared by the Cordova thread and the helper thread;
 * startDiscovery, stopDiscovery, onDestroy and the helper all guard them with the plugin's
 * monitor.
 */
package de.pelravan.cvmobile.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;

import de.evbelor.net.mcast.DatagramListener;
import de.evbelor.net.mcast.MulticastThread;
import de.evbelor.net.mcast.packets.v1.Beacon;
import de.evbelor.net.mcast.packets.v2.BodyBeaconEP;
import de.evbelor.net.mcast.packets.v2.EpDatagram;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CVNativePlugin extends CordovaPlugin
{
	/**
	 * Callback from the latest START_DISCOVERY. While it is null, beacons are dropped.
	 */
	private CallbackContext	discoveryCallback	= null;
	private MulticastThread	mcast;

	public CVNativePlugin()
	{
		System.out.println("CVNativePlugin constructor...");
	}

	/**
	 * The action checks are separate ifs. The method returns true for any action, including
	 * unknown ones, for which no callback is called.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
	{
		if("hello".equals(action))
			callbackContext.success("Plugin says HELLO!");

		if("START_DISCOVERY".equals(action))
		{
			this.startDiscovery();

			// No immediate result is sent for START_DISCOVERY; this callback is answered only with
			// beacon results.
			discoveryCallback = callbackContext;
		}

		if("STOP_DISCOVERY".equals(action))
		{
			this.stopDiscovery();
			discoveryCallback = null;
			callbackContext.success();
		}

		if("SET_ORIENTATION".equals(action))
		{
			// Any other value leaves the orientation unchanged but still reports success.
			if("FREE".equals(args.getString(0)))
			{
				setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}

			if("LANDSCAPE".equals(args.getString(0)))
			{
				setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}

			if("PORTRAIT".equals(args.getString(0)))
			{
				setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			callbackContext.success();
		}

		if("SET_FULLSCREEN".equals(action))
		{
			this.setFullscreenMode(args.getBoolean(0));
			callbackContext.success();
		}

		return true;
	}

	public synchronized void startDiscovery()
	{
		// A discovery that still runs is stopped first, so that its thread and lock are not lost.
		if(this.mcast != null)
			this.stopDiscovery();
		initDiscovery();
	}

	public synchronized void stopDiscovery()
	{
		this.mcast.interrupt();
		this.mcast = null;
		if(this.lock != null)
			this.lock.release();
		this.lock = null;
	}

	public void setScreenOrientation(int orientation)
	{
		this.cordova.getActivity().setRequestedOrientation(orientation);
	}

	public void setFullscreenMode(boolean fullscreen)
	{
		SharedPreferences pref = this.cordova.getActivity().getSharedPreferences("CVMobileApp", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("fullscreen_mode", fullscreen);
		// commit writes synchronously, so the value is stored before success reaches the web app.
		editor.commit();
	}

	@Override
	public synchronized void onDestroy()
	{
		if(this.mcast != null)
			this.mcast.interrupt();
		// The lock exists only while discovery runs and a WifiManager was available.
		if(this.lock != null)
			this.lock.release();
	}

	/**
	 * Taken by the helper thread and released by stopDiscovery or onDestroy. Android's Wi-Fi may
	 * filter incoming multicast packets unless such a lock is held.
	 */
	private WifiManager.MulticastLock	lock;

	private void initDiscovery()
	{
		try
		{
			mcast = new MulticastThread(InetAddress.getByName(MulticastThread.DEFAULT_IP), MulticastThread.DEFAULT_PORT, (short) 8, false);

			mcast.addListener(new DatagramListener()
			{
				@Override
				public void receivedJSON(EpDatagram d, InetAddress src, int port)
				{
				}

				@Override
				public void receivedConfig(EpDatagram d, InetAddress src, int port)
				{
				}

				@Override
				public void receivedBeacon(EpDatagram d)
				{
					if(discoveryCallback != null)
					{
						System.out.println("RECEIVED BEACON EpDatagram FROM " + d.getHeader().getInetAddress("hIP"));

						BodyBeaconEP body = (BodyBeaconEP) d.getBody();

						try
						{
							JSONObject device = new JSONObject();
							device.put("host", d.getHeader().getInetAddress("hIP").toString());
							// The property is a signed short, so masking gives the unsigned port:
							// a raw value of -8 becomes 65528, while 8080 stays 8080.
							device.put("port_http", body.getPropertyShort("bPortHttp") & 0xFFFF);
							device.put("name", body.getPropertyString("bName"));
							device.put("sernr", body.getSerialNrString());
							device.put("version", body.getCompleteVersion());

							PluginResult result = new PluginResult(PluginResult.Status.OK, device);
							// Without keepCallback, Cordova would close the callback after the
							// first device, and later beacons could not reach the web app.
							result.setKeepCallback(true); // Keep callback after this call for future calls!
							discoveryCallback.sendPluginResult(result);

						}
						catch(JSONException e)
						{
							e.printStackTrace();
						}
					}
				}

				@Override
				public void receivedBeacon(Beacon b)
				{
				}
			});

			// Captured so the helper can tell whether this discovery is still the current one when
			// it runs.
			final MulticastThread thread = mcast;
			new Thread()
			{
				@Override
				public void run()
				{
					// Holding the plugin's monitor makes the check, the lock acquisition and the
					// start happen together, so a stopDiscovery call cannot run between them.
					synchronized(CVNativePlugin.this)
					{
						// A STOP_DISCOVERY or START_DISCOVERY that came first has ended this discovery.
						if(mcast != thread)
							return;

						WifiManager wifi = (WifiManager) cordova.getActivity().getSystemService(Context.WIFI_SERVICE);

						if(wifi != null)
						{
							lock = wifi.createMulticastLock("WifiDevices");
							lock.acquire();
						}

						thread.start();
					}
					// The datagram is sent after the monitor is released, so start and stop calls
					// do not wait on the send.
					System.out.println("SENDING DISCOVERY DATAGRAM");
					thread.sendBytes(EpDatagram.getDiscoverDatagram((short) 0x0800).getBytes());
				}
			}.start();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
}
