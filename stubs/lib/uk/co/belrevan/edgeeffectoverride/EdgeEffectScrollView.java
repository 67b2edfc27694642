/*
 * Stand-in for the edge-effect library (not served by any registry): a scroll view whose edge glow
 * takes a colour; the platform's setEdgeEffectColor does the tinting.
 */
package uk.co.belrevan.edgeeffectoverride;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class EdgeEffectScrollView extends ScrollView {

    public EdgeEffectScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
