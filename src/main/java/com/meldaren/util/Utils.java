/*
 * Small shared helpers for comparing days, looking up icon resources, editing layout params
 * directly and filling views from event counts. isSameDay compares the day numbers from
 * getJulianDayNumberForDate. The two CountReceiver factories add the database's count for a day to
 * a count they are handed and update views with the total. GoneWhenDone hides a view once an
 * animation ends.
 */
package com.meldaren.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meldaren.Database;
import com.meldaren.R;
import com.meldaren.handler.CountReceiver;
import com.nineoldandroids.animation.Animator;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.field.AbstractReadableInstantFieldProperty;

public class Utils {
	/**
	 * Takes the local start of the day and adds the default zone's offset, so the wall-clock
	 * midnight is read as UTC millis before it is turned into a Julian day number; isSameDay
	 * compares these numbers.
	 */
	public static long getJulianDayNumberForDate(DateTime d){
		DateTime start = d.withTimeAtStartOfDay();
		long millis = start.plusMillis(DateTimeZone.getDefault().getOffset(d)).getMillis();
		return DateTimeUtils.toJulianDayNumber(millis);
	}
	
	/**
	 * Icons are numbered in blocks of a hundred: the hundreds digit picks a base drawable and the
	 * remainder is added to its resource id, which counts on each block's drawables having
	 * consecutive ids. For example, 215 gives R.drawable.icon_200 + 15. A negative id gives 0, and
	 * a hundreds digit of 0 or above 4 uses icon_000 as the base.
	 */
	public static int resourceForIcon(int iconId){
		if (iconId < 0)
			return 0;
		int resource = R.drawable.icon_000;
		switch(iconId / 100){
			case 1:
				resource = R.drawable.icon_100;
				break;
			case 2:
				resource = R.drawable.icon_200;
				break;
			case 3:
				resource = R.drawable.icon_300;
				break;
			case 4:
				resource = R.drawable.icon_400;
				break;
		}
		return resource + (iconId % 100);
	}
	
	public static boolean isSameDay(DateTime a, DateTime b){
		if (a == null || b == null) return false;
		return getJulianDayNumberForDate(a) == getJulianDayNumberForDate(b);
	}

	/**
	 * Only views whose layout params carry margins are moved; any other view is left as it is.
	 */
	public static void setViewY(View view, int y){
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		
		if (lp instanceof ViewGroup.MarginLayoutParams) {
			((ViewGroup.MarginLayoutParams) lp).topMargin = y;
			view.setLayoutParams(lp);
		}
	}

	public static void setViewHeight(View view, int height){
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		lp.height = height;
		view.setLayoutParams(lp);
	}

	/**
	 * The view's layout params must be FrameLayout params, otherwise the cast throws.
	 */
	public static void setGravityBottom(View v) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
		lp.gravity = Gravity.BOTTOM;
		v.setLayoutParams(lp);
	}
	
	@SuppressWarnings("deprecation")
	public static int getLargestScreenDim(Context context){
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int w = display.getWidth();
		int h = display.getHeight();
		return (w >= h)?w:h;
	}

	/**
	 * Cuts the localized day name to the length set in resources, treating a value of 0 as 2.
	 */
	public static String twoLetterDayName(Context context, AbstractReadableInstantFieldProperty property){
		int abbreviationCount = context.getResources().getInteger(R.integer.weekday_abbreviation_count);
		if (abbreviationCount == 0) abbreviationCount = 2;
		return property.getAsText(Locale.getDefault()).substring(0, abbreviationCount);
	}

	/**
	 * The count handed in is added to Database.getEventCount for the same day before it is shown.
	 * For example, 2 delivered plus 3 stored shows 5. A total of zero makes the views invisible
	 * but keeps their space in the layout.
	 */
	public static CountReceiver makeDateCountReceiver(final Context context, final DateTime day, final TextView... views){
		return new CountReceiver(){
            @Override
            public void onReceiveCount(int count) {
                count += Database.getInstance(context).getEventCount(day);
                for (TextView tv : views){
                    // A view tagged with another date shows that one now.
                    if (tv.getTag() != null && tv.getTag() != day) continue;
                    tv.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
                    tv.setText(count + "");
                }
            }

            @Override
            public DateTime getDate() {
                return day;
            }
        };
	}

    /**
     * This receiver only ever adds the dot drawable below the view and never removes it on a zero
     * count; its getDate returns null.
     */
    public static CountReceiver makeDateCountReceiverDot(final DateTime day, final TextView dotView, final Drawable dotResource){
        return new CountReceiver(){
            @Override
            public void onReceiveCount(int count) {
                count += Database.getInstance(dotView.getContext()).getEventCount(day);
                if (count > 0) dotView.setCompoundDrawablesWithIntrinsicBounds(null,null,null,dotResource);
            }

            @Override
            public DateTime getDate() {
                return null;
            }
        };
    }

	/**
	 * Sets the view to GONE when an animation ends, so it no longer takes layout space; cancel,
	 * repeat and start do nothing.
	 */
	public static class GoneWhenDone implements Animator.AnimatorListener {
		private View view;
		public GoneWhenDone(View view){
			this.view = view;
		}
		
		@Override
		public void onAnimationCancel(Animator animation) {}
		@Override
		public void onAnimationEnd(Animator animation) {
			view.setVisibility(View.GONE);
		}
		
		@Override
		public void onAnimationRepeat(Animator animation) {}
		@Override
		public void onAnimationStart(Animator animation) {}
	}
}
