package com.cytevel.player.service;

/**
 * Listener for service connection
 *
 */
public interface ServiceConnectListener {

	/**
	 * Notify that service has connected
	 * @param mService Service
	 */
	void onServiceConnect(CytevelService mService);
}
