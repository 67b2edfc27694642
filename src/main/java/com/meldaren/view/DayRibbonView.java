/*
 * A day cell showing the weekday abbreviation, the date or the word for today, a colored
 * background and an event-count badge. init caches a shared margin, onFinishInflate looks up the
 * child views, and setDay fills them and starts an asynchronous count that later fills the badge.
 * onLayout places the badge against the day text's baseline and shortens the background so the
 * badge overhangs it.
 */
package com.meldaren.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meldaren.App;
import com.meldaren.R;
import com.meldaren.adapter.DaysAdapter;
import com.meldaren.handler.CalendarHandler;
import com.meldaren.util.Utils;

import java.util.Locale;

import org.joda.time.DateTime;

public class DayRibbonView extends FrameLayout {
    /**
     * Half the badge width, read once and shared by every instance; the background stops this far
     * short of the right edge.
     */
    private static int sRightMargin;
    private TextView dayView;
    private TextView dateView;
    private TextView badgeView;
    private View bg;

    public DayRibbonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public DayRibbonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DayRibbonView(Context context) {
        super(context);
        init();
    }

    private void init(){
        if (sRightMargin == 0) {
            sRightMargin = getResources().getDimensionPixelSize(R.dimen.badgeWidthHalf);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These fields stay null until inflation finishes, so setDay must not be called before
        // then.
        dayView = (TextView) findViewById(R.id.day);
        dateView = (TextView) findViewById(R.id.date);
        badgeView = (TextView) findViewById(R.id.number_of_events);
        bg = findViewById(R.id.bg);
    }

    public void setDay(DateTime date, boolean today, boolean selected){
        dayView.setText(Utils.twoLetterDayName(getContext(), date.dayOfWeek()));
        // The badge starts hidden and is shown only when the count receiver reports a total above
        // zero.
        badgeView.setVisibility(INVISIBLE);
        final int color = App.getColorcode();
        if (today) {
            bg.setBackgroundColor(color);
            dateView.setTextColor(DaysAdapter.sTextColor);
            dayView.setTextColor(DaysAdapter.sTextColor);
            dateView.setText(getContext().getString(R.string.today));
        } else {
            bg.setBackgroundColor(DaysAdapter.sBgColor);
            dateView.setTextColor(DaysAdapter.sTextColor);
            dayView.setTextColor(DaysAdapter.sTextColor);
            dateView.setText(date.toString("d MMM", Locale.getDefault()));
        }
        //selected effect
        if (selected){
            // Selection overrides both the today and the plain colors: the background takes the
            // text color, and the text turns black, or the accent color when the day is today.
            bg.setBackgroundColor(DaysAdapter.sTextColor);
            dateView.setTextColor(today?color:Color.BLACK);
            dayView.setTextColor(today?color:Color.BLACK);
        }
        badgeView.setBackgroundDrawable(DaysAdapter.sBadgeDrawable);
        // Counts arrive asynchronously; the badge is tagged with its date, so a count meant for
        // the date a recycled ribbon showed before is dropped.
        badgeView.setTag(date);
        CalendarHandler.getInstance().getEventCountAsync(date, Utils.makeDateCountReceiver(getContext(), date, badgeView));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int baseline = dayView.getBaseline();
        int parentTop = ((View)dayView.getParent()).getTop();
        int badgeHeight = badgeView.getHeight();
        int shadowHeight = getResources().getDimensionPixelSize(R.dimen.badgeShadow);
        // The badge's bottom sits shadowHeight below the day text's baseline, measured from the
        // top of the day view's parent, and the badge reaches this view's right edge. For example,
        // parent top 10, baseline 30, shadow 4 and badge height 20 place it from 24 to 44.
        badgeView.layout(badgeView.getLeft(), parentTop+baseline+shadowHeight-badgeHeight, r-l, parentTop+baseline+shadowHeight);
        // Coordinates are relative to this view, so the background starts at the origin and stops
        // sRightMargin short of the right edge.
        bg.layout(0, 0, r-l-sRightMargin, b-t);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
