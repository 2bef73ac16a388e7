package com.cytevel.guiutil;

/**
 * Runs one SecondCountTimer at a time for its listener. Each start cancels the running timer and
 * counts down afresh; the span is long because the listener restarts it in onFinish.
 */
public class TimerControl {

	private static final int TIMER_SECONDS = 60 * 60;

	private final TimerListener mTimerListener;

	private SecondCountTimer mTimer;

	public TimerControl(TimerListener timerListener) {
		mTimerListener = timerListener;
	}

	public void startTimer() {
		stopTimer();
		mTimer = new SecondCountTimer(TIMER_SECONDS, mTimerListener);
		mTimer.start();
	}

	public void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
}
