/*
 * Stand-in for the edge-effect library (not served by any registry): a list view whose edge glow
 * takes a colour; the platform's setEdgeEffectColor does the tinting.
 */
package uk.co.belrevan.edgeeffectoverride;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class EdgeEffectListView extends ListView {

    public EdgeEffectListView(Context context) {
        super(context);
    }

    public EdgeEffectListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EdgeEffectListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
