package com.cytevel.guiutil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView whose rows are moved by dragging. A touch that starts on the left quarter of a row
 * (its grab area) picks that row up; the rest of the row keeps its own clicks. While the finger
 * moves, the picked row is dimmed and the DragListener hears each new row under the finger; when
 * it lifts over another row the DropListener gets both positions. Positions are adapter positions,
 * header views not counted.
 */
public class TouchInterceptor extends ListView {

	public interface DragListener {
		void drag(int from, int to);
	}

	public interface DropListener {
		void drop(int from, int to);
	}

	private DragListener mDragListener;
	private DropListener mDropListener;

	/** adapter position of the picked row, -1 while no row is dragged */
	private int mFrom = -1;

	/** adapter position of the row last under the finger */
	private int mTo;

	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragListener(DragListener listener) {
		mDragListener = listener;
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getX() < getWidth() / 4) {
			int position = getAdapterPosition(ev);
			if (position != -1) {
				mFrom = position;
				mTo = position;
				showDraggedRow();
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mFrom == -1) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Near the top or bottom edge the list scrolls, so a row can travel past the visible
			// ones.
			int edge = getHeight() / 8;
			if (ev.getY() < edge) {
				smoothScrollBy(-edge, 100);
			} else if (ev.getY() > getHeight() - edge) {
				smoothScrollBy(edge, 100);
			}
			int position = getAdapterPosition(ev);
			if (position != -1 && position != mTo) {
				mTo = position;
				mDragListener.drag(mFrom, mTo);
			}
			showDraggedRow();
			break;
		case MotionEvent.ACTION_UP:
			int from = mFrom;
			mFrom = -1;
			showDraggedRow();
			if (from != mTo) {
				mDropListener.drop(from, mTo);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mFrom = -1;
			showDraggedRow();
			break;
		}
		return true;
	}

	/**
	 * Returns the adapter position of the row under the event, or -1 off the rows.
	 */
	private int getAdapterPosition(MotionEvent ev) {
		int position = pointToPosition((int) ev.getX(), (int) ev.getY());
		if (position == INVALID_POSITION) {
			return -1;
		}
		position -= getHeaderViewsCount();
		return position >= 0 && position < getCount() - getHeaderViewsCount() - getFooterViewsCount() ? position : -1;
	}

	/**
	 * Dims the visible row of the picked song and shows every other row as normal. Rows are
	 * recycled while the list scrolls, so this runs after each move.
	 */
	private void showDraggedRow() {
		int first = getFirstVisiblePosition() - getHeaderViewsCount();
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setAlpha(mFrom != -1 && first + i == mFrom ? 0.5f : 1f);
		}
	}
}
