package com.slidingmenu.lib;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library's SlidingMenu: a side menu on the left of the activity's
 * window. attachToActivity moves the window's content into this view (the "above" layer) and
 * setMenu inflates the menu layout into the "behind" layer. An open menu is shown beside the
 * content, which is shifted right by the menu's width: the window width less behindOffset (so
 * that behindOffset pixels of the content stay visible), or the behind width when that was set
 * last. There is no dragging, animation, shadow or fade: the touch mode, shadow and fade setters
 * are accepted and have no effect.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_WINDOW = 0;

    private final Activity activity;
    private final FrameLayout behind;
    private final FrameLayout above;
    private int behindWidth;
    private int behindOffset = -1;

    public SlidingMenu(Activity activity) {
        super(activity);
        this.activity = activity;
        behind = new FrameLayout(activity);
        behind.setVisibility(GONE);
        addView(behind, new LayoutParams(0, LayoutParams.MATCH_PARENT));
        above = new FrameLayout(activity);
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int touchMode) {
    }

    public void setShadowWidthRes(int resId) {
    }

    public void setShadowDrawable(int resId) {
    }

    public void setFadeEnabled(boolean enabled) {
    }

    public void setFadeDegree(float degree) {
    }

    public void setBehindWidthRes(int resId) {
        behindWidth = getResources().getDimensionPixelSize(resId);
        behindOffset = -1;
        requestLayout();
    }

    public void setBehindOffset(int offset) {
        behindOffset = offset;
        requestLayout();
    }

    /** Puts this view into the activity's window, holding the window's existing content. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.findViewById(android.R.id.content);
        while (content.getParent() != decor) {
            content = (View) content.getParent();
        }
        decor.removeView(content);
        above.addView(content);
        decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Inflates the menu layout with the activity's own inflater, whose factory is the support
     * FragmentActivity, so that a fragment tag in it adds a support Fragment.
     */
    public void setMenu(int layoutRes) {
        behind.removeAllViews();
        activity.getLayoutInflater().inflate(layoutRes, behind, true);
    }

    public boolean isMenuShowing() {
        return behind.getVisibility() == VISIBLE;
    }

    public void showMenu(boolean animate) {
        behind.setVisibility(VISIBLE);
        requestLayout();
    }

    public void toggle() {
        if (isMenuShowing()) {
            behind.setVisibility(GONE);
            above.setTranslationX(0);
        } else {
            showMenu(true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        behind.getLayoutParams().width = behindOffset >= 0 ? Math.max(width - behindOffset, 0) : behindWidth;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        above.setTranslationX(isMenuShowing() ? behind.getWidth() : 0);
    }
}
