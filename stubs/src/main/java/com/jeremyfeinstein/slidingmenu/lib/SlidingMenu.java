// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which no registry serves here.
// It wraps the activity's content view and keeps a menu layout behind it: open, the menu shows on the left and
// the content moves aside by the menu's width; closed, only the content shows. No drag and no animation; the
// touch modes, shadow and fade are only stored.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    private static final String TAG = SlidingMenu.class.getSimpleName();

    public static final int LEFT = 0;
    public static final int SLIDING_CONTENT = 1;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;

    private final FrameLayout mBehind;
    private View mContent;
    private boolean mMenuShowing = false;
    private boolean mSlidingEnabled = true;
    private int mMode = LEFT;
    private int mShadowDrawableRes;
    private int mShadowWidth;
    private int mBehindOffset;
    private float mFadeDegree;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private int mTouchModeBehind = TOUCHMODE_MARGIN;

    public SlidingMenu(Context context) {
        super(context);
        mBehind = new FrameLayout(context);
        mBehind.setVisibility(View.GONE);
        addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Moves the activity's content view into this view, and puts this view in its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        Log.d(TAG, "attachToActivity style:" + slideStyle);
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        mContent = contentParent.getChildAt(0);
        contentParent.removeView(mContent);
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        contentParent.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Inflates the menu layout behind the content. */
    public void setMenu(int layoutId) {
        mBehind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutId, mBehind, true);
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        mMenuShowing = !mMenuShowing;
        Log.d(TAG, "toggle showing:" + mMenuShowing);
        mBehind.setVisibility(mMenuShowing ? View.VISIBLE : View.GONE);
        updateContentOffset();
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public void setShadowDrawable(int resId) {
        mShadowDrawableRes = resId;
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
    }

    /** The part of the content that stays in view beside the open menu. */
    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
        ((LayoutParams) mBehind.getLayoutParams()).rightMargin = mBehindOffset;
        mBehind.requestLayout();
    }

    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
    }

    public void setTouchModeAbove(int mode) {
        mTouchModeAbove = mode;
    }

    public void setTouchModeBehind(int mode) {
        mTouchModeBehind = mode;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateContentOffset();
    }

    /** While the menu shows, a touch on the content beside it closes the menu. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mMenuShowing && ev.getX() >= getWidth() - mBehindOffset;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mMenuShowing && ev.getAction() == MotionEvent.ACTION_UP) {
            toggle();
        }
        return mMenuShowing;
    }

    private void updateContentOffset() {
        if (mContent != null) {
            mContent.setTranslationX(mMenuShowing ? Math.max(0, getWidth() - mBehindOffset) : 0);
        }
    }
}
