/*
 * Entry activity that loads AppData, listens for connectivity changes while it is alive and starts
 * an update check. It handles the update manager's cancel callbacks: declining a forced update
 * calls JNIHelper.exitGame, and the other two cancels are only logged under "update".
 */
package com.mailin.ddz.activity;

import android.app.Activity;
import android.content.IntentFilter;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import com.jalnedex.util.AppData;
import com.jalnedex.util.ConnectionChangeReceiver;
import com.jalnedex.util.JNIHelper;
import com.jalnedex.util.UpdateManager;

public class MainActivity extends Activity implements UpdateManager.UpdateCallback {

	private ConnectionChangeReceiver connectionReceiver = new ConnectionChangeReceiver();
	UpdateManager updateManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Runs before checkUpdate; if it fails, the getters keep null and 0 and only a log
			// line records the failure.
			AppData.getInstance().init(this);
		} catch (NameNotFoundException e) {
			Log.e("update", e.getMessage());
		}
		registerReceiver(connectionReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
		updateManager = new UpdateManager(this, this);
		updateManager.checkUpdate();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate; without it the receiver would stay registered
		// after the activity is gone.
		unregisterReceiver(connectionReceiver);
		super.onDestroy();
	}

	@Override
	public void onForceUpdateCancel() {
		JNIHelper.exitGame();
	}

	@Override
	public void onTipUpdateCancel() {
		Log.i("update", "tip update canceled");
	}

	@Override
	public void onDownloadCanceled() {
		Log.i("update", "download canceled");
	}
}
