/*
 * Listens for connectivity broadcasts and sorts the device into Wi‑Fi, mobile or lost states,
 * checking Wi‑Fi first. It logs a transition message only when the state differs from the previous
 * broadcast and the active activity matches a fixed name. The last state is kept in curState on
 * this instance, so transitions are detected only between broadcasts delivered to the same
 * receiver object.
 */
package com.jalnedex.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectionChangeReceiver extends BroadcastReceiver { 

	private final static int NETWORK_WIFI = 1;
	private final static int NETWORK_3G = 2;
	private final static int NETWORK_LOST = 3;
	private final static int NETWORK_INIT = -1;
	/**
	 * Starts at NETWORK_INIT (-1), which matches none of the three states, so the first broadcast
	 * always counts as a change.
	 */
	private byte curState = NETWORK_INIT;
	
	public ConnectionChangeReceiver() { 
		super(); 
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{ 
		Log.v("NetListener", "Call receive....");
		boolean success = false;

		ConnectivityManager connMgr = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// Wi‑Fi is tested before mobile, so when both report CONNECTED the state becomes
		// NETWORK_WIFI.
		if( wifiInfo != null && NetworkInfo.State.CONNECTED == wifiInfo.getState()) 
		{
			success = true;
			if(curState != NETWORK_WIFI)
			{
				Log.v("NetListener", AppUtil.getActiveActivity(context));
				if(AppUtil.getActiveActivity(context).equals("com.mailin.ddz.activity.MainActivity"))
				{
					Log.v("NetListener", "network is 3G to wifi");
					Log.v("NetListener", "network is wifi");
				}
			}
			// Recorded after the comparison so the next broadcast compares against this one;
			// repeated broadcasts in the same state log nothing.
			curState = NETWORK_WIFI;
		} 
		else 
		{ 
			NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); 
			if (networkInfo != null && NetworkInfo.State.CONNECTED == networkInfo.getState()) 
			{ 
				success = true;
				if(curState != NETWORK_3G)
				{
					if(AppUtil.getActiveActivity(context).equals("com.mailin.ddz.activity.MainActivity"))
					{
						Log.v("NetListener", "network is wifi to 3G");
						Log.v("NetListener", "network is 3G");
					}
				}
				curState = NETWORK_3G;
			} 
			else if(!success)
			{
				// 网络连接断开
				if(curState != NETWORK_LOST)
				{
					if(AppUtil.getActiveActivity(context).equals("com.mailin.ddz.activity.MainActivity"))
					{
						Log.v("NetListener", "network is lost");
					}
				}
				curState = NETWORK_LOST;
			}
		}
	} 
}
