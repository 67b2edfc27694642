/*
 * Stand-in for the PagerSlidingTabStrip library (not served by any registry): a small working
 * replacement with only the members the app calls. It shows one tab a page with the page's icon
 * from the pager's IconTabProvider, switches the pager on a tap and marks the current tab. The
 * underline runs along the strip's bottom and the indicator is a thicker line under the current tab.
 */
package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class PagerSlidingTabStrip extends LinearLayout {

    public interface IconTabProvider {
        int getPageIconResId(int position);
    }

    private ViewPager pager;
    private boolean shouldExpand;
    private int indicatorColor = 0xFF666666;
    private int underlineColor = 0x1A000000;
    private int iconColor;
    private int dividerColor;
    private int current;
    private final Paint paint = new Paint();

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
    }

    public void setUnderlineColor(int color) {
        underlineColor = color;
    }

    public void setIndicatorColor(int color) {
        indicatorColor = color;
    }

    public void setIconColor(int color) {
        iconColor = color;
    }

    /**
     * The divider color is stored but never drawn, unlike the library, which draws dividers
     * between tabs.
     */
    public void setDividerColor(int color) {
        dividerColor = color;
    }

    /**
     * The strip always casts the pager's adapter to IconTabProvider, so other adapters throw here,
     * unlike the library, which adds text tabs for them.
     */
    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        removeAllViews();
        IconTabProvider provider = (IconTabProvider) pager.getAdapter();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            final int position = i;
            ImageButton tab = new ImageButton(getContext());
            tab.setImageResource(provider.getPageIconResId(i));
            tab.setBackgroundColor(Color.TRANSPARENT);
            if (iconColor != 0) {
                tab.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
            }
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            addView(tab, shouldExpand ? new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The indicator jumps only when a page is selected and does not follow the swipe
                // as in the library.
                markTab(position);
            }
        });
        markTab(pager.getCurrentItem());
    }

    private void markTab(int position) {
        current = position;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float dp = getResources().getDisplayMetrics().density;
        paint.setColor(underlineColor);
        canvas.drawRect(0, getHeight() - 2 * dp, getWidth(), getHeight(), paint);
        View tab = getChildAt(current);
        if (tab != null) {
            paint.setColor(indicatorColor);
            canvas.drawRect(tab.getLeft(), getHeight() - 8 * dp, tab.getRight(), getHeight(), paint);
        }
    }
}
