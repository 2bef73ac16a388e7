/*
 * Makes a RelativeLayout measure itself under the width constraint in both directions, so the
 * parent's height constraint has no effect.
 */
package com.cytevel.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Square layout whose height follows its width.
 */
public class ArtworkLayout extends RelativeLayout {

	int density;
	
	public ArtworkLayout(Context context, AttributeSet attrSet) {
		super(context, attrSet);
		density = context.getResources().getDisplayMetrics().densityDpi;
	}

	public ArtworkLayout(Context context) {
		super(context);
		density = context.getResources().getDisplayMetrics().densityDpi;
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // For example, an exact 480px width spec yields a 480px-high layout whatever height was
	    // offered.
	    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}

}
