/*
 * A view pager whose overscroll edge glow takes the accent color from resources, which both
 * constructors set.
 */
package com.meldaren.view;

import android.content.Context;
import android.util.AttributeSet;

import com.meldaren.R;

import uk.co.belrevan.edgeeffectoverride.EdgeEffectViewPager;

public class ViewPagerWithAccentColor extends EdgeEffectViewPager {

    public ViewPagerWithAccentColor(Context context) {
        super(context);
        setEdgeEffectColor(getResources().getColor(R.color.accentColor));
    }

    public ViewPagerWithAccentColor(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEdgeEffectColor(getResources().getColor(R.color.accentColor));
    }
}
