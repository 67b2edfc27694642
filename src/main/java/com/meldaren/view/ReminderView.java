/*
 * An inflated row of two spinners, time and type, that edits a Reminder in place. setDataObject
 * shows the stored indexes, and each later selection writes its position back into the same
 * object, which getDataObject returns.
 */
package com.meldaren.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.meldaren.R;
import com.meldaren.object.Reminder;

public class ReminderView extends LinearLayout implements AdapterView.OnItemSelectedListener {
	private Reminder mData;
	private Spinner mTime;
	private Spinner mType;


	@SuppressLint("NewApi")
	public ReminderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ReminderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ReminderView(Context context) {
		super(context);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mTime = (Spinner) findViewById(R.id.reminder_time);
		mTime.setOnItemSelectedListener(this);
		mType = (Spinner) findViewById(R.id.reminder_type);
		mType.setOnItemSelectedListener(this);
	}

	/**
	 * Must be called after inflation; setting the selections may trigger onItemSelected, which
	 * writes the same indexes back.
	 */
	public void setDataObject(Reminder r){
		mData = r;
		mTime.setSelection(mData.timeIndex);
		mType.setSelection(mData.typeIndex);
	}
	
	public Reminder getDataObject(){
		return mData;
	}

	// ---- Listeners
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// If a selection arrives before any Reminder is set, a new one is created to hold it, so
		// getDataObject returns an object after any selection.
		if (mData == null) mData = new Reminder();
		if (parent == mTime) mData.timeIndex = position;
		else if (parent == mType) mData.typeIndex = position;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}
	
}
