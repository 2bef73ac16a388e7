/*
 * Callback contract for SecondCountTimer: remaining whole seconds, then completion.
 */
package com.cytevel.guiutil;

	public interface TimerListener {
		public void onTick(long remainingSeconds);
		public void onFinish();
	}
