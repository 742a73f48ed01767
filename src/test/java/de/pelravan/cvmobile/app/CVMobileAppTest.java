package de.pelravan.cvmobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CVMobileAppTest
{
	static CordovaPlugin plugin(CVMobileApp app) throws Exception
	{
		Field appView = CordovaActivity.class.getDeclaredField("appView");
		appView.setAccessible(true);
		return ((CordovaWebView) appView.get(app)).getPluginManager().getPlugin("CVNativePlugin");
	}

	/** Collects the results that the plugin sends. */
	static class Results extends CallbackContext
	{
		final List<PluginResult> results = new CopyOnWriteArrayList<PluginResult>();

		Results()
		{
			super("test", null);
		}

		@Override
		public void sendPluginResult(PluginResult result)
		{
			results.add(result);
		}
	}

	@Test
	public void startRegistersThePluginThatSaysHello() throws Exception
	{
		ActivityController<CVMobileApp> controller = Robolectric.buildActivity(CVMobileApp.class).setup();
		CordovaPlugin plugin = plugin(controller.get());
		assertTrue(plugin instanceof CVNativePlugin);

		Results callback = new Results();
		assertTrue(plugin.execute("hello", new JSONArray(), callback));
		assertEquals("Plugin says HELLO!", callback.results.get(0).getStrMessage());
	}
}
