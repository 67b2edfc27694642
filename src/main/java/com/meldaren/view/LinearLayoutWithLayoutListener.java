/*
 * A LinearLayout that, after each layout pass in which its bounds changed, passes its new width
 * and height to the single listener set through setOnLayoutListener.
 */
package com.meldaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * This is a linear layout that reports size changes to an optional listener.
 */
public class LinearLayoutWithLayoutListener extends LinearLayout {

	public LinearLayoutWithLayoutListener(Context context) {
		super(context);
	}

	public LinearLayoutWithLayoutListener(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private OnLayoutChangedListener mListener;

	public void setOnLayoutListener(OnLayoutChangedListener listener){
		mListener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Size comes from the bounds, so left 0 and right 480 give width 480. The listener is
		// called after super, once children are placed, and not at all when the bounds are
		// unchanged.
		if (changed && mListener != null) mListener.onLayoutChanged(right-left, bottom-top);
	}

	public interface OnLayoutChangedListener {
		void onLayoutChanged(int width, int height);
	}
}
