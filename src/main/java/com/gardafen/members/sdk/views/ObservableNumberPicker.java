/*
 * Extends NumberPicker so that it reports a settled choice rather than every tick. Each value
 * change restarts a 500 ms Handler timer, but while a touch gesture is in progress the change is
 * only flagged, and the timer starts on ACTION_UP or ACTION_CANCEL. When the timer fires, the
 * listener is called only if the value differs from lastOption. Every TextView child added to the
 * picker gets the date-picker font.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.TDFonts;

public final class ObservableNumberPicker extends NumberPicker implements
		NumberPicker.OnValueChangeListener {

	private static final long ACTION_DELAY = 500;

	private static final int ACTION_REQUESTED = 100;
	private NumberPickerActionListener listener;

	/**
	 * Created without a Looper argument, so it posts to the thread that constructs the picker.
	 */
	private Handler handler = new Mhandler();
	private Message message;

	private boolean isDragged;

	/**
	 * The value last reported or set through setPosition; it is compared against getValue when the
	 * timer fires.
	 */
	private int lastOption;
	private boolean postTouchActionNeeded;

	public ObservableNumberPicker(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.setOnValueChangedListener(this);
	}

	public ObservableNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnValueChangedListener(this);
	}

	public ObservableNumberPicker(Context context) {
		super(context);
		this.setOnValueChangedListener(this);
	}

	/**
	 * lastOption is updated first so that a timer firing later treats this position as already
	 * known and does not report it.
	 */
	public void setPosition(int position) {
		lastOption = position;
		setValue(position);
	}

	public void setOnNumberPickerActionListener(NumberPickerActionListener listener) {
		this.listener = listener;
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		if (!isDragged) {
			setActionNeeded();
		}
		else {
			postTouchActionNeeded = true;
		}
	}

	/**
	 * Removing the pending message first merges rapid changes into one callback, 500 ms after the
	 * last change. Changes at 0, 200 and 400 ms produce a single check at 900 ms. The message
	 * object is not read by handleMessage.
	 */
	private void setActionNeeded() {
		handler.removeMessages(ACTION_REQUESTED);
		message = handler.obtainMessage(ACTION_REQUESTED, "hello");
		handler.sendMessageDelayed(message, ACTION_DELAY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A cancelled gesture also ends the drag, just like ACTION_UP.
		if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			isDragged = false;
			if (postTouchActionNeeded) {
				setActionNeeded();
				postTouchActionNeeded = false;
			}
		}
		else {
			// Every action other than up or cancel, including ACTION_DOWN and ACTION_MOVE, counts
			// as dragging.
			isDragged = true;
		}
		return super.onTouchEvent(event);
	}

	public void onConfigurationChanged() {
		if (getChildCount() == 0) {
		}
	}

	public class Mhandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == ACTION_REQUESTED) {
				if (listener != null && lastOption != getValue()) {
					listener.onValueSelected();
				}
				// lastOption is refreshed even when no callback fires, so the next check compares
				// against this value.
				lastOption = getValue();
			}
		}
	}
	@Override
	public void addView(View child) {
		super.addView(child);
		setTextSize(child);
	}

	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		super.addView(child, params);
		setTextSize(child);
	}

	@Override
	public void addView(View child, int width, int height) {
		super.addView(child, width, height);
		setTextSize(child);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		setTextSize(child);
	}

	/**
	 * Applies the date-picker font through TDFont.setFont and ignores children that are not
	 * TextViews.
	 */
	private void setTextSize(View child) {
		if (!(child instanceof TextView)) {
			return;
		}
		final TextView tv = (TextView) child;
		TDFont.setFont(tv, TDFonts.datePickerFont());
	}

	@Override
	public void updateViewLayout(View view, ViewGroup.LayoutParams params) {
		super.updateViewLayout(view, params);
	}

	public interface NumberPickerActionListener {
		void onValueSelected();
	}

}
