/*
 * Keeps a separate view, set through setAdditionalViews, sized to the filled part of the bar, with
 * a background drawable that depends on the bar's focus. Each onDraw replaces that view's layout
 * params with new RelativeLayout params of the filled width and its current height. The view must
 * therefore already have layout params, and the new params suit a RelativeLayout parent.
 */
package com.cytevel.player.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.cytevel.player.R;

public class ControlSeekBar extends SeekBar{
	
	private final Drawable unFocusedColor;
	private final Drawable focusedColor;
	private View mAdditional;
	
	public ControlSeekBar(Context context) {
		this(context, null);
		context.getResources().getColor(1);
	}

	public ControlSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		unFocusedColor = context.getResources().getDrawable(R.drawable.seekbar_additional_background);
		focusedColor = context.getResources().getDrawable(R.drawable.seekbar_additional_background_focused);
	}
	
	public void setAdditionalViews(View additional){
		mAdditional = additional;
	}

	@Override
	public void onDraw(Canvas c) {
		super.onDraw(c);
		
		if (mAdditional != null) {
			// Resize the additional view to the filled part of the bar

			float fraction = (float) getProgress() / getMax();

			// The +1 keeps the view at least 1px wide at zero progress; e.g. width 200, progress
			// 30 of 100 gives 61px.
			int backgroundWidth = (int) Math.max(getWidth() * fraction + 1, 0);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(backgroundWidth,
					mAdditional.getLayoutParams().height);
			mAdditional.setLayoutParams(params);
		}
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		// Focus only swaps the extra view's background; the bar's own focus handling still runs in
		// super afterwards.
		if (mAdditional != null) {
			if (gainFocus) {
				mAdditional.setBackgroundDrawable(focusedColor);
			} else {
				mAdditional.setBackgroundDrawable(unFocusedColor);
			}
		}
		
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}
}
