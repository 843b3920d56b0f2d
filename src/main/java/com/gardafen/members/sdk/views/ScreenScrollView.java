/*
 * Scroll container that can refuse touch scrolling, sends each scroll change to its listeners, and
 * reports table rows marked branded when they newly come into view. After the finger lifts, it
 * samples the scroll position once per frame until it stops changing. Then, if this view is the
 * menu handler's current scroll view, it asks MainActivity to update the menu background.
 * stopScroll blocks further touch scrolling through scrollingBlockedByMenu, while enableScroll and
 * disableScroll toggle a separate flag.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.views.rows.TableRow;

import java.util.ArrayList;
import java.util.List;

public final class ScreenScrollView extends ScrollView
{
	/**
	 * A single listener held beside the list; onScrollChanged calls it before the listeners in the
	 * list.
	 */
	private ScrollChangeListener scrollChangeListener;

	private List<ScrollChangeListener> scrollChangeListeners = new ArrayList<>();

	/**
	 * Visible branded rows from the previous check, used to report only rows that newly appeared.
	 */
	private ArrayList<TableRow> lastVisibleBrandedTableRows = new ArrayList<>();
	private ArrayList<TableRow> visibleBrandedTableRows = new ArrayList<>();

	private Rect scrollBounds = new Rect();

	private TableRowImpressionsListener tableRowImpressionsListener;

	public interface TableRowImpressionsListener
	{
		void onRowDisplayed(TableRow row);
	}

	/**
	 * Set by stopScroll; while true, both touch handlers refuse events. enableScroll does not
	 * reset it.
	 */
	public boolean scrollingBlockedByMenu;

	private boolean scrollingAllowed = true;

	/**
	 * Records whether the last touch was accepted; stopScroll acts only when it is true.
	 */
	private boolean scrollPosChanged;

	private ScreenScrollView thisScrollView;

	public ScreenScrollView(Context context)
	{
		super(context);
		thisScrollView = this;
	}

	public ScreenScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		thisScrollView = this;
	}

	public ScreenScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		thisScrollView = this;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Returning false without intercepting leaves the touch to the children.
		if (!scrollingAllowed || scrollingBlockedByMenu)
		{
			this.scrollPosChanged = false;
			return false;
		}

		scrollPosChanged = true;
		return super.onInterceptTouchEvent(ev);
	}

	public void setOnScrollChangeListener(ScrollChangeListener listener)
	{
		scrollChangeListener = listener;
	}

	public void addOnScrollChangeListener(ScrollChangeListener listener)
	{
		try
		{
			// The contains check keeps each listener at most once; any exception during add or
			// remove is swallowed.
			if (!scrollChangeListeners.contains(listener)) {
                scrollChangeListeners.add(listener);
            }
		} catch (Exception e) { /* ignore */ }
	}

	public void removeOnScrollChangeListener(ScrollChangeListener listener)
	{
		try
		{
			if (scrollChangeListeners.contains(listener)) {
                scrollChangeListeners.remove(listener);
            }
		} catch (Exception e) { /* ignore */ }
	}

	public void setTableRowImpressionsListener(TableRowImpressionsListener listener)
	{
		tableRowImpressionsListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);

		if (scrollChangeListener != null)
			scrollChangeListener.onScroll();

		for(ScrollChangeListener listener : scrollChangeListeners)
		{
			listener.onScroll();
		}

		checkBrandedImpressions();
	}
	
	public void checkBrandedImpressions()
	{
		if (tableRowImpressionsListener == null)
			return;

		// The whole view subtree is walked on every scroll change, so the cost grows with the
		// number of views.
		ArrayList<TableRow> allRows = getAllRows(this);
		
		// iterate through visible table rows
		visibleBrandedTableRows.clear();
		for (int i = 0; i < allRows.size(); ++i)
		{
			TableRow tr = allRows.get(i);
			// getGlobalVisibleRect returns false when no part of the row is on screen;
			// scrollBounds is reused as a scratch rectangle.
			if (!tr.getGlobalVisibleRect(scrollBounds))
				continue;

			if (tr.getTag(R.id.table_row_key) == null)
				continue;

			Object tag = tr.getTag(R.id.table_row_key);

			if(!(tag instanceof TableRowData))
			{
				continue;
			}

			TableRowData rowData = (TableRowData)tag;

			if(rowData.isBranded)
			{
				visibleBrandedTableRows.add(tr);
			}
		}
		
		// iterate through visible branded table rows
		for (int i = 0; i < visibleBrandedTableRows.size(); ++i)
		{
			TableRow tr = visibleBrandedTableRows.get(i);
			// Only rows absent from the previous check fire, e.g. last {A} and now {A, B} reports
			// only B; a row that scrolls out and back in fires again.
			if (!lastVisibleBrandedTableRows.contains(tr))
				tableRowImpressionsListener.onRowDisplayed(tr);
		}

		// Set the current branded table rows as the last known visible rows
		lastVisibleBrandedTableRows.clear();
		lastVisibleBrandedTableRows.addAll(visibleBrandedTableRows);

	}

	private ArrayList<TableRow> getAllRows(ViewGroup vg)
	{
		// Depth-first search that does not descend into a TableRow, so rows nested in rows are not
		// collected.
		ArrayList<TableRow> rows = new ArrayList<>();

		for (int i = 0; i < vg.getChildCount(); ++i)
		{
			View v = vg.getChildAt(i);
			if (v instanceof TableRow)
			{
				rows.add((TableRow) v);
			}
			else if (v instanceof ViewGroup)
			{
				rows.addAll(getAllRows((ViewGroup) v));
			}
		}

		return rows;
	}

	/**
	 * -1 means no position has been sampled yet since the last lift or settle.
	 */
	int currentScrollPos = -1;

	private void updateMenuBackground()
	{
		if(getContext() instanceof MainActivity)
		{
			MainActivity mainActivity = (MainActivity)getContext();

			// Only the scroll view the menu handler is tracking triggers the update.
			if(mainActivity.menuHandler.currentScrollView == thisScrollView)
			{
				((MainActivity) getContext()).updateMenuBackground();
			}
		}
	}

	private Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback()
	{
		@Override
		public void doFrame(long frameTimeNanos)
		{
			// The first frame records the position; later frames compare it with the new position.
			// E.g. 300, 340, 360, 360 stops at the repeated 360 and updates the menu background.
			if (currentScrollPos == -1)
			{
				currentScrollPos = getScrollY();
				Choreographer.getInstance().postFrameCallback(frameCallback);
			}
			else
			{
				int newScrollPos = getScrollY();
				int posDiff = Math.abs(newScrollPos - currentScrollPos);
				if (posDiff < 1)
				{
					currentScrollPos = -1;
					updateMenuBackground();
				}
				else
				{
					currentScrollPos = newScrollPos;
					Choreographer.getInstance().postFrameCallback(frameCallback);
				}
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (!scrollingAllowed || scrollingBlockedByMenu)
		{
			this.scrollPosChanged = false;
			return false;
		}

		scrollPosChanged = true;
		if (ev.getAction() == MotionEvent.ACTION_UP)
		{
			// Resets the sampling so the frame loop starts fresh for the fling that follows the
			// lift.
			currentScrollPos = -1;
			Choreographer.getInstance().postFrameCallback(frameCallback);
		}
		return super.onTouchEvent(ev);
	}

	private void forwardTouchEvent(MotionEvent ev, ViewGroup vg)
	{
		for (int i = 0; i < vg.getChildCount(); ++i)
		{
			View v = vg.getChildAt(i);
			if (v instanceof Carousel)
			{
				if (((Carousel) v).isDragging)
					((Carousel) v).dispatchTouchEvent(ev);
			}
			else if (v instanceof ViewGroup)
			{
				forwardTouchEvent(ev, (ViewGroup) v);
			}
		}
	}

	public void stopScroll()
	{
		// Acts only when the last touch was accepted; smoothScrollTo the current Y halts a fling,
		// and then touch scrolling is blocked.
		if (!this.scrollPosChanged)
			return;

		smoothScrollTo(0, getScrollY());
		scrollingBlockedByMenu = true;
	}

	public void enableScroll()
	{
		this.scrollingAllowed = true;
	}

	public void disableScroll()
	{
		this.scrollingAllowed = false;
	}
}
