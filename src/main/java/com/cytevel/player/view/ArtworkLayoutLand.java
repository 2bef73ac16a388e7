/*
 * Makes a RelativeLayout measure itself under the height constraint in both directions, so the
 * parent's width constraint has no effect.
 */
package com.cytevel.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Square layout whose width follows its height.
 */
public class ArtworkLayoutLand extends RelativeLayout {

	int density;
	
	public ArtworkLayoutLand(Context context, AttributeSet attrSet) {
		super(context, attrSet);
		density = context.getResources().getDisplayMetrics().densityDpi;
	}

	public ArtworkLayoutLand(Context context) {
		super(context);
		density = context.getResources().getDisplayMetrics().densityDpi;
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // For example, an exact 320px height spec yields a 320px-wide layout whatever width was
	    // offered.
	    super.onMeasure(heightMeasureSpec, heightMeasureSpec);
	}

}
