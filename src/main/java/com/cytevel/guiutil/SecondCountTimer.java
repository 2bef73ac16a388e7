/*
 * Adapts Android's CountDownTimer to whole seconds: the count is given in seconds and ticks every
 * 1000 ms, and each tick and the finish are passed to a TimerListener.
 */
package com.cytevel.guiutil;

import android.os.CountDownTimer;

	public final class SecondCountTimer extends CountDownTimer {

		private final TimerListener mTimerListener;

		public SecondCountTimer(int seconds, TimerListener timerListener) {
			super(seconds * 1000, 1000);
			mTimerListener = timerListener;
		}
		/* (non-Javadoc)
		 * @see android.os.CountDownTimer#onTick(long)
		 */
		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, e.g. 4999 ms remaining reports 4 seconds.
			mTimerListener.onTick(millisUntilFinished / 1000);
		}

		/* (non-Javadoc)
		 * @see android.os.CountDownTimer#onFinish()
		 */
		@Override
		public void onFinish() {
			mTimerListener.onFinish();
		}

	}
