/*
 * Stand-in for the SlidingMenu library (not served by any registry): a small working replacement
 * with only the members the app calls. The menu is inflated with the activity's context and placed
 * inside the activity's window beside the content, so the activity finds its entries and their
 * onClick handlers reach it. A swipe from the left margin opens it while sliding is enabled.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int SLIDING_CONTENT = 1;

    public interface OnOpenedListener {
        void onOpened();
    }

    private final Activity activity;
    private final FrameLayout content;
    private View menu;
    private int behindOffset;
    private boolean slidingEnabled = true;
    private boolean menuShowing;
    private float downX = -1;
    private OnOpenedListener openedListener;

    public SlidingMenu(Activity activity) {
        super(activity);
        this.activity = activity;
        content = new FrameLayout(activity);
    }

    /**
     * This setter and the four after it ignore their arguments, unlike the library, which applies
     * the mode, touch mode, fade, scroll scale and shadow width.
     */
    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int mode) {
    }

    public void setFadeDegree(float degree) {
    }

    public void setBehindScrollScale(float scale) {
    }

    public void setShadowWidthRes(int resId) {
    }

    public void setShadowDrawable(int resId) {
        content.setForeground(getResources().getDrawable(resId));
        content.getForeground().setAlpha(0);
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
    }

    public void setMenu(int layoutId) {
        menu = LayoutInflater.from(activity).inflate(layoutId, this, false);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.rightMargin = behindOffset;
        menu.setVisibility(GONE);
        addView(menu, 0, params);
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        openedListener = listener;
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public boolean isSlidingEnabled() {
        return slidingEnabled;
    }

    /** Moves the activity's content into this view and puts this view in its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        // slideStyle is ignored, and the content is always moved as for SLIDING_CONTENT.
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        while (root.getChildCount() > 0) {
            View child = root.getChildAt(0);
            root.removeViewAt(0);
            content.addView(child);
        }
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        root.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public View getContent() {
        return content;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void toggle() {
        if (menuShowing) {
            showContent(true);
        } else {
            showMenu();
        }
    }

    public void showMenu() {
        menuShowing = true;
        menu.setVisibility(VISIBLE);
        content.setTranslationX(getWidth() - behindOffset);
        content.getForeground().setAlpha(255);
        if (openedListener != null) {
            openedListener.onOpened();
        }
    }

    /**
     * The animate flag is ignored, and showMenu too switches at once, while the library slides the
     * menu.
     */
    public void showContent(boolean animate) {
        menuShowing = false;
        menu.setVisibility(GONE);
        content.setTranslationX(0);
        content.getForeground().setAlpha(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While the menu shows, no touch is intercepted, so unlike the library it cannot be
        // dragged shut.
        if (!slidingEnabled || menuShowing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX() < behindOffset ? event.getX() : -1;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (downX >= 0 && event.getX() - downX > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    downX = -1;
                    showMenu();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }
}
