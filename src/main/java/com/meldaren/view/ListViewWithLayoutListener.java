/*
 * A list view whose overscroll edge glow uses the accent color, and which reports its new width
 * and height to one optional listener whenever a layout pass changes its bounds.
 */
package com.meldaren.view;

import android.content.Context;
import android.util.AttributeSet;

import com.meldaren.R;

import uk.co.belrevan.edgeeffectoverride.EdgeEffectListView;

public class ListViewWithLayoutListener extends EdgeEffectListView {

	public ListViewWithLayoutListener(Context context) {
		super(context);
        setEdgeEffectColor(getResources().getColor(R.color.accentColor));
	}

	public ListViewWithLayoutListener(Context context, AttributeSet attrs) {
		super(context, attrs);
        setEdgeEffectColor(getResources().getColor(R.color.accentColor));
	}

	public ListViewWithLayoutListener(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        setEdgeEffectColor(getResources().getColor(R.color.accentColor));
	}
	/**
	 * Holds at most one listener; setting a new one replaces the old, and null stops the reports.
	 */
	private OnLayoutChangedListener mListener;
	
	public void setOnLayoutListener(OnLayoutChangedListener listener){
		mListener = listener;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Reports only passes that change the bounds, and only after the superclass has laid out
		// the children.
		if (changed && mListener != null) mListener.onLayoutChanged(right-left, bottom-top);
	}
	
	public interface OnLayoutChangedListener {
		void onLayoutChanged(int width, int height);
	}
}
