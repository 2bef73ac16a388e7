/*
 * Reports whether the device has a usable network, honouring a "wifi_only" boolean in the default
 * shared preferences. When it is set, only Wi-Fi counts; otherwise either mobile or Wi-Fi does.
 * isConnected reads the preference on every call and then asks the system ConnectivityManager
 * about each allowed network type.
 */
package com.cytevel.settings;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import cytevel.javacore.managers.IConnectionManager;

public class ConnectionManager implements IConnectionManager {
	private static final int CONNECTION_GPRS = 0;
	private static final int CONNECTION_WIFI = 1;

	/**
	 * Network types checked when wifi_only is false; either one being connected is enough.
	 */
	private static int[] DEFAULT_CONNECTIVITY = { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI };
	private static int[] WIFI_CONNECTIVITY = { ConnectivityManager.TYPE_WIFI };

	private final Context mContext;
	public ConnectionManager(Context context) {
		mContext = context;
	}

	public boolean isConnected() {
		final int[] connections;
		final boolean wifiOnly = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("wifi_only", false);
		if (wifiOnly) {
			connections = WIFI_CONNECTIVITY;
		} else {
			connections = DEFAULT_CONNECTIVITY;
		}

		final ConnectivityManager connectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean connection = false;
		for (int i = 0; i < connections.length; i++) {
			// Devices without a given network type report no info for it
			final NetworkInfo info = connectivityManager.getNetworkInfo(connections[i]);
			// OR-accumulates, so any connected type makes the result true; the loop still queries
			// every type.
			connection |= info != null && info.getState() == NetworkInfo.State.CONNECTED;
		}

		return connection;
	}
}
