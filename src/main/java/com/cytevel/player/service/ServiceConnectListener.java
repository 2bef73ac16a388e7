package com.cytevel.player.service;

/**
 * Listener for service connection
 *
 */
public interface ServiceConnectListener {

	/**
	 * Notify that service has connected
	 * @param service Service
	 */
	void onServiceConnect(CytevelService service);
}
