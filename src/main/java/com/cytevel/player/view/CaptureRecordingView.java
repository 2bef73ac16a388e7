/*
 * Draws an animated ring over an ImageView's content while showCircle(true) is set. Each onDraw
 * derives an arc from a synchronized counter, advances the counter by 2, and strokes the arc with
 * two gradient paints on two adjacent rings. The arc grows from the top to a full circle and then
 * shrinks, one cycle per 360 draws, and restart begins a new cycle. Nothing in the class schedules
 * redraws, so the ring only moves when the view is invalidated.
 */
package com.cytevel.player.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CaptureRecordingView extends ImageView{

	int index = 0;
	
	protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	boolean mShow;
	float density;
	
	public CaptureRecordingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
	}

	public CaptureRecordingView(Context context) {
		this(context, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		if (mShow) {
			int centerX = getWidth() / 2;
			int centerY = getHeight() / 2;
			// Integer arithmetic gives 100/340 of the width: a 340px-wide view gives 340*200/340/2
			// = 100.
			int radius = getWidth() * 200 / 340 / 2;
			
			// Animation step within one fill/empty cycle of 720
			int progress = getProgress() % 720;
			
			// Calculate the amount to fill in so it will start at 0, increase to 360
			// and then back to 0
			int sweepAngle = (progress < 360 ? progress : (720 - progress)) + 1;
			
			// Starting angle (in degrees): top of the circle while filling,
			// then moving along while the arc empties
			int startAngle = 270;
			// While the arc empties, the start moves forward as the sweep shrinks, so the end
			// stays at 631 degrees; e.g. progress 540 gives start 450, sweep 181.
			if(progress >= 360){
				startAngle = ((progress + 270) - 360);
			}
			
			// Advancing during the draw ties animation speed to the redraw rate.
			increment();

			Paint mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			mOutlinePaint.setStyle(Paint.Style.STROKE);
			Shader mShader = new LinearGradient(0, 0, 0, getHeight(),
			        0x80A9E6FF, 0xFF008CC9, Shader.TileMode.CLAMP);
			mOutlinePaint.setShader(mShader);
			// A 3dp stroke, converted to pixels with the display density factor.
			mOutlinePaint.setStrokeWidth(3 * density);
			
			Paint mOutlinePaint2 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			mOutlinePaint2.setStyle(Paint.Style.STROKE);
			Shader mShader2 = new LinearGradient(0, 0, 0, getHeight(),
			        0x80C2F5FF, 0xFF49CDF1, Shader.TileMode.CLAMP);
			mOutlinePaint2.setShader(mShader2);
			mOutlinePaint2.setStrokeWidth(3 * density);

			// The outer ring's stroke spans radius plus one to radius plus two stroke widths,
			// touching the inner ring's outer edge.
			RectF mOval2 = new RectF(
					centerX - (radius + mOutlinePaint.getStrokeWidth() + mOutlinePaint.getStrokeWidth()/2),
	                centerY - (radius + mOutlinePaint.getStrokeWidth() + mOutlinePaint.getStrokeWidth()/2),
	                centerX + (radius + mOutlinePaint.getStrokeWidth() + mOutlinePaint.getStrokeWidth()/2),
	                centerY + (radius + mOutlinePaint.getStrokeWidth() + mOutlinePaint.getStrokeWidth()/2));
			
			// The inner ring's stroke spans radius to radius plus one stroke width.
			RectF mOval = new RectF(
					centerX - (radius + mOutlinePaint.getStrokeWidth()/2),
	                centerY - (radius + mOutlinePaint.getStrokeWidth()/2),
	                centerX + (radius + mOutlinePaint.getStrokeWidth()/2),
	                centerY + (radius + mOutlinePaint.getStrokeWidth()/2));

			canvas.drawArc(mOval2, startAngle, sweepAngle, false, mOutlinePaint);
			canvas.drawArc(mOval, startAngle, sweepAngle, false, mOutlinePaint2);
		}
	}
	
	public synchronized void restart(){
		index = 0;
	}
	
	private synchronized void increment(){
		index += 2;
	}
	
	private synchronized int getProgress(){
		return index;
	}
	
	// Shows or hides the progress circle.
	public void showCircle(boolean show) {
		mShow = show;
	}
	
}
