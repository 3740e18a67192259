/*
 * Contract for the launch gate: start it with the activity, the enable flag, the Callbacks target
 * and the screen views, then forward lifecycle calls and permission results to it.
 */
package com.my.ifly.appservicesinterfaces;

import android.app.Activity;

/**
 * Launch gate for the OBB expansion file, found through ServiceLoader by StartActivity. It calls
 * Callbacks.startMainActivity once the game may start.
 */
public interface IObbDownloader
{
	interface Callbacks
	{
		void startMainActivity();
	}

	void Init(Activity activity, boolean enableObbDownloader, Callbacks callbacks, ObbDownloaderSettings downloadSettings);
	void OnStart();
	void OnStop();
	void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
	/**
	 * A preferred implementation stops StartActivity's search.
	 */
	boolean IsPrefferedImplementation();
}
