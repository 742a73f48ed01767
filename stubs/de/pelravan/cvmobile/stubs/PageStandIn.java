package de.pelravan.cvmobile.stubs;

import android.view.View;

import de.pelravan.cvmobile.app.CVMobileApp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Stand-in for Android and for the app's page: Robolectric hosts CVMobileApp, and as its web view
 * runs no JavaScript, this reads the page's cordova.exec calls from standard input (through
 * tools/start), one a line: ACTION [JSON array of args], or pause, resume, restart, quit. Beside it, a DeviceStandIn answers
 * discovery with the devices given as arguments.
 */
@RunWith(RobolectricTestRunner.class)
public class PageStandIn
{
	private static final List<String> ACTIONS = Arrays.asList("hello", "START_DISCOVERY", "STOP_DISCOVERY", "SET_ORIENTATION", "SET_FULLSCREEN");

	public static void main(String[] args) throws Exception
	{
		new DeviceStandIn(args).start();
		Result result = new JUnitCore().run(PageStandIn.class);
		for(Failure f : result.getFailures())
			System.err.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** The plugin that Cordova's plugin manager made from config.xml. */
	public static CordovaPlugin plugin(CordovaActivity activity) throws Exception
	{
		Field appView = CordovaActivity.class.getDeclaredField("appView");
		appView.setAccessible(true);
		return ((CordovaWebView) appView.get(activity)).getPluginManager().getPlugin("CVNativePlugin");
	}

	/** Prints each result as it comes, from any thread. */
	static class PrintingCallback extends CallbackContext
	{
		PrintingCallback(String action)
		{
			super(action, null);
		}

		@Override
		public void sendPluginResult(PluginResult result)
		{
			System.out.println("page: " + getCallbackId() + " -> " + PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage() + (result.getKeepCallback() ? " (callback kept)" : ""));
		}
	}

	@Test
	public void run() throws Exception
	{
		ActivityController<CVMobileApp> app = Robolectric.buildActivity(CVMobileApp.class).setup();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		long shift = Long.MIN_VALUE;
		while((line = in.readLine()) != null)
		{
			// tools/start stamps each line with the time it came; the pauses between them are kept.
			String[] stamped = line.split(" ", 2);
			long at = Long.parseLong(stamped[0]);
			if(shift == Long.MIN_VALUE)
				shift = System.currentTimeMillis() - at;
			Thread.sleep(Math.max(0, at + shift - System.currentTimeMillis()));
			line = stamped.length > 1 ? stamped[1].trim() : "";
			if(line.equals("quit"))
				break;
			if(line.isEmpty())
				continue;
			String[] words = line.split("\\s+", 2);
			try
			{
				if(words[0].equals("pause"))
					app.pause();
				else if(words[0].equals("resume"))
					app.resume();
				else if(words[0].equals("restart"))
				{
					app.pause().stop().destroy();
					app = Robolectric.buildActivity(CVMobileApp.class).setup();
				}
				else if(ACTIONS.contains(words[0]))
					plugin(app.get()).execute(words[0], new JSONArray(words.length > 1 ? words[1] : "[]"), new PrintingCallback(words[0]));
				else
					System.out.println("page: unknown action: " + words[0]);
			}
			catch(Exception e)
			{
				System.out.println("page: " + line + " failed: " + e);
			}
			int flags = app.get().getWindow().getDecorView().getSystemUiVisibility();
			System.out.println("page: orientation " + app.get().getRequestedOrientation() + ", bars " + ((flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 ? "hidden" : "shown"));
		}
		app.pause().stop().destroy();
	}
}
