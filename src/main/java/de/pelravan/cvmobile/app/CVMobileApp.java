/*
 * Hosts the Cordova web app in one activity: onCreate sets Cordova up, applies the stored
 * fullscreen choice and loads the launch URL, and onResume applies that choice again. The
 * "fullscreen_mode" flag in the "CVMobileApp" preferences is written elsewhere and read only in
 * onCreate, so a change to it shows the next time the activity is created.
 */
package de.pelravan.cvmobile.app;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager.LayoutParams;

import org.apache.cordova.CordovaActivity;

@SuppressLint("SetJavaScriptEnabled")
public class CVMobileApp extends CordovaActivity
{
	/**
	 * When true, onCreate starts a thread that checks the top task every two seconds and, if it is
	 * com.android.launcher2.Launcher, starts this activity again as a new task.
	 */
	private static boolean AUTO_HOMESCREEN_RETURN = false;

	/**
	 * Last state passed to setAndroidBarsVisible; onResume uses it to restore the bars.
	 */
	private boolean androidBarVisible = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		super.init();

		if(AUTO_HOMESCREEN_RETURN)
		{
			new Thread()
			{
				public void run()
				{
					while(!isInterrupted())
					{
						try
						{
							Thread.sleep(2000);
						}
						catch(InterruptedException e)
						{
							e.printStackTrace();
						}

						ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

						String act = am.getRunningTasks(1).get(0).topActivity.getClassName();

						System.out.println("Current Activity: " + act);

						if("com.android.launcher2.Launcher".equals(act))
						{
							System.out.println("CALLING APP");
							Context con = getApplication().getApplicationContext();
							Intent intent = new Intent(con, CVMobileApp.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setAction(Intent.ACTION_MAIN);
							intent.addCategory(Intent.CATEGORY_LAUNCHER);
							con.startActivity(intent);
						}
					}
				}
			}.start();
		}

		boolean fullscreen = getSharedPreferences("CVMobileApp", MODE_PRIVATE).getBoolean("fullscreen_mode", false);
		// Handle Android Top + Navigation bars

		androidBarVisible = !fullscreen;
		// Applied before loadUrl, so the web content is first laid out with the chosen bar state.
		setAndroidBarsVisible(androidBarVisible);

		super.loadUrl(launchUrl);
	}

	private void setAndroidBarsVisible(boolean vis)
	{
		// Below Jelly Bean nothing changes here, and androidBarVisible keeps the value set in
		// onCreate.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			androidBarVisible = vis;
			int newUiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

			if(vis)
			{
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			}
			else
			{
				getWindow().clearFlags(LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				// The hidden state combines sticky immersive mode with the fullscreen and
				// hide-navigation flags, plus the layout flags so the content is laid out as if
				// the bars were absent.
				newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
				newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
				newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
				newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
				newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
				getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		System.out.println("Paused appView timers");
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The window may come back with the bars shown after a pause, so the last chosen state is
		// applied again.
		setAndroidBarsVisible(androidBarVisible);

		System.out.println("Resumed appView timers");
	}

	@Override
	public Object onMessage(String id, Object data)
	{
		System.out.println("MESSAGE: " + id);

		return super.onMessage(id, data);

	}
}
