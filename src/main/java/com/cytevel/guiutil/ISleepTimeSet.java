package com.cytevel.guiutil;

import java.util.Date;

/**
 * Interface wich defines to methods,
 * should be implemented by all view activities
 * which can set or remove sleeptime
 */
public interface ISleepTimeSet {
	/**
	 * Removes sleeptime object.
	 */
	void cancelSleepTime();
	/**
	 * Sets sleep time for player service
	 * @param date object wich indicates, when to sleep cytevel player
	 */
	void setSleepTime(Date date);
}
