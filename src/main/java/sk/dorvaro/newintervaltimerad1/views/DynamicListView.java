/*
 * Turns touches on an interval list into drag reordering and swipe deletion, and lets other
 * touches through to ListView. dispatchTouchEvent sees each event first: ACTION_DOWN records the
 * start point and row. After the long-press listener set in init has started a drag, each move
 * over another row calls swapRows. Otherwise the first move past touchSlop settles the gesture as
 * a vertical scroll, left to ListView, or as a horizontal swipe that slides the row. The interval
 * list is shared with the adapter through setIntervals, and ListView positions count header rows,
 * so every index into the list subtracts getHeaderViewsCount. The host reads isSwapped to learn
 * the order changed and resets it with setSwapped.
 */
package sk.dorvaro.newintervaltimerad1.views;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

import sk.dorvaro.newintervaltimerad1.objects.Interval;

/**
 * A list of intervals that reorders by dragging and deletes by swiping. A long press on a row
 * starts a drag: moving over another row swaps the two intervals in the list the adapter shares
 * and marks the list swapped. A sideways swipe over a third of the width asks the OnDeleteListener
 * (the hosting context) to delete that row's interval. Other touches go to the list as usual.
 */
public class DynamicListView extends ListView {

	/**
	 * Implemented by the hosting context, which init finds by unwrapping ContextWrappers; onDelete
	 * receives the swiped interval's getId value, not a list position.
	 */
	public interface OnDeleteListener {
		void onDelete(long id);
	}

	/**
	 * The same list object the adapter shows, so swapRows reorders it in place and the adapter
	 * sees the new order once notified; while it is null, drags and deletes are refused.
	 */
	private ArrayList<Interval> intervals;
	private OnDeleteListener onDeleteListener;
	/**
	 * Set by every swap that goes through; only setSwapped clears it.
	 */
	private boolean swapped = false;
	private boolean dragging = false;
	/**
	 * Adapter position, headers included, of the dragged row; it moves along with the row as the
	 * row is swapped down or up.
	 */
	private int dragPosition = INVALID_POSITION;
	private boolean swiping = false;
	private boolean scrolling = false;
	/**
	 * Row under the finger at ACTION_DOWN; a swipe slides and deletes this row even after the
	 * finger leaves it.
	 */
	private int downPosition = INVALID_POSITION;
	private float downX, downY;
	private int touchSlop;

	public DynamicListView(Context context) {
		super(context);
		init(context);
	}

	public DynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Unwraps contexts until one implements OnDeleteListener; the check that the base context
		// differs from the wrapper stops a wrapper that returns itself from looping forever. If
		// none is found, swipes still slide rows but never delete.
		while (!(context instanceof OnDeleteListener) && context instanceof ContextWrapper
				&& ((ContextWrapper) context).getBaseContext() != context) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		if (context instanceof OnDeleteListener) {
			onDeleteListener = (OnDeleteListener) context;
		}
		// Returning true consumes the long press so no click follows it; header rows and
		// out-of-range positions return false and keep ListView's normal handling.
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				int index = position - getHeaderViewsCount();
				if (intervals == null || index < 0 || index >= intervals.size()) {
					return false;
				}
				dragging = true;
				dragPosition = position;
				return true;
			}
		});
	}

	public void setIntervals(ArrayList<Interval> intervals) {
		this.intervals = intervals;
	}

	public boolean isSwapped() {
		return swapped;
	}

	public void setSwapped(boolean swapped) {
		this.swapped = swapped;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Working in dispatchTouchEvent lets drags and swipes take events before ListView and its
		// rows see them; each branch that returns true without calling super hides the event from
		// them.
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				// pointToPosition gives INVALID_POSITION when the touch is outside every row,
				// which later rules out a swipe.
				downPosition = pointToPosition((int) downX, (int) downY);
				swiping = false;
				scrolling = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Every move during a drag is consumed, and each crossing into a new row swaps
				// only with the adjacent dragPosition, so dragging three rows down makes three
				// single swaps.
				if (dragging) {
					int position = pointToPosition((int) ev.getX(), (int) ev.getY());
					if (position != INVALID_POSITION && position != dragPosition) {
						swapRows(dragPosition, position);
						dragPosition = position;
					}
					return true;
				}
				float dx = ev.getX() - downX, dy = ev.getY() - downY;
				// The first axis past touchSlop wins for the rest of the gesture, and ties go to
				// scrolling: with slop 8, dx 20 and dy 5 start a swipe, while dx 12 and dy 12
				// start a scroll.
				if (!swiping && !scrolling) {
					if (Math.abs(dy) > touchSlop && Math.abs(dy) >= Math.abs(dx)) {
						scrolling = true;
					} else if (downPosition != INVALID_POSITION && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
						swiping = true;
						// Cancels the press ListView has already received, so the row neither
						// clicks nor long-presses when the swipe ends.
						cancelTouch(ev);
					}
				}
				if (swiping) {
					View row = getRow(downPosition);
					if (row != null) {
						// getRow gives null once the row is off screen, and then the slide is
						// skipped.
						row.setTranslationX(dx);
					}
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// The drag ends with a cancel sent instead of the up, so the row under the finger
				// is not clicked.
				if (dragging) {
					dragging = false;
					dragPosition = INVALID_POSITION;
					cancelTouch(ev);
					return true;
				}
				if (swiping) {
					swiping = false;
					View row = getRow(downPosition);
					if (row != null) {
						// The row snaps back whether or not it is deleted; the view itself removes
						// nothing from the list.
						row.setTranslationX(0);
					}
					float moveX = ev.getX() - downX, moveY = ev.getY() - downY;
					int index = downPosition - getHeaderViewsCount();
					// A delete needs a real lift, not a cancel, that travelled more than a third
					// of the width and further sideways than down: on a 900-pixel list a 301-pixel
					// swipe deletes and a 300-pixel one does not.
					if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(moveX) > getWidth() / 3f
							&& Math.abs(moveX) > Math.abs(moveY) && onDeleteListener != null
							&& intervals != null && index >= 0 && index < intervals.size()) {
						onDeleteListener.onDelete(intervals.get(index).getId());
					}
					// The end of a swipe is consumed either way, because ListView already received
					// a cancel when the swipe began.
					return true;
				}
				break;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Swaps two rows' intervals in the shared list and redraws the adapter.
	 */
	private void swapRows(int from, int to) {
		// With one header row, positions 2 and 3 become indexes 1 and 2 of the list.
		int first = from - getHeaderViewsCount(), second = to - getHeaderViewsCount();
		if (intervals == null || first < 0 || second < 0 || first >= intervals.size() || second >= intervals.size()) {
			return;
		}
		Collections.swap(intervals, first, second);
		swapped = true;
		ListAdapter adapter = getAdapter();
		// ListView wraps the adapter once headers or footers are added, so it is unwrapped to
		// reach the adapter that can be notified.
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		if (adapter instanceof BaseAdapter) {
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
	}

	private View getRow(int position) {
		if (position == INVALID_POSITION) {
			return null;
		}
		// getChildAt counts only visible children, so the position is offset by the first visible
		// one; an off-screen row gives null.
		return getChildAt(position - getFirstVisiblePosition());
	}

	/**
	 * Tells the list and its rows that the current gesture ends here, so no tap or press follows.
	 */
	private void cancelTouch(MotionEvent ev) {
		// A copy leaves the caller's event unchanged; going through super skips this class's own
		// handling, and recycle returns the copy to the pool.
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.dispatchTouchEvent(cancel);
		cancel.recycle();
	}
}
