/*
 * Maps raw values from 160 to 300 linearly onto the bar's 0-to-max range.
 */
package com.cytevel.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class RecordIndicatorView extends ProgressBar {

	private static final int MAX_VALUE = 300;
	private static final int MIN_VALUE = 160;
	
	public RecordIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecordIndicatorView(Context context) {
		super(context, null);
	}

	@Override
	public void setProgress(int value) {
		// For example, 230 with max 100 gives 70/140*100 = 50; values at or below 160 give 0.
		super.setProgress((int) (Math.max(0, value - MIN_VALUE) / (double) (MAX_VALUE - MIN_VALUE) * getMax()));
	}
}
