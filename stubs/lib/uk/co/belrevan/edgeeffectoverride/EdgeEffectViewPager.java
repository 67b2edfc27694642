/*
 * Stand-in for the edge-effect library (not served by any registry): a view pager whose edge glow
 * takes a colour. The support pager keeps its glows private, so they are reached by reflection.
 */
package uk.co.belrevan.edgeeffectoverride;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.EdgeEffect;

import java.lang.reflect.Field;

public class EdgeEffectViewPager extends ViewPager {

    public EdgeEffectViewPager(Context context) {
        super(context);
    }

    public EdgeEffectViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEdgeEffectColor(int color) {
        try {
            for (String name : new String[] {"mLeftEdge", "mRightEdge"}) {
                Field edgeField = ViewPager.class.getDeclaredField(name);
                edgeField.setAccessible(true);
                Object compat = edgeField.get(this);
                Field effectField = compat.getClass().getDeclaredField("mEdgeEffect");
                effectField.setAccessible(true);
                ((EdgeEffect) effectField.get(compat)).setColor(color);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("the support pager has no edge glows to tint", e);
        }
    }
}
