/*
 * ViewPager that can turn off swiping and can size its height to a single page instead of filling
 * its parent. Both switches come from XML attributes read in the constructor. Swiping can change
 * later through setPagingEnabled, but wrap-content is fixed once the view is built. With
 * wrap-content on, callers call reMeasureCurrentPage when the page changes so that onMeasure
 * measures the new page.
 */
package com.rennelia.cfa.android.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.rennelia.cfa.android.R;

public class CustomViewPager extends ViewPager {

    private boolean swipeable;
    private boolean wrapContent;
    private int mCurrentPagePosition = 0;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.CustomViewPager);
        // Swiping defaults to on and wrap-content to off.
        swipeable = arr.getBoolean(R.styleable.CustomViewPager_swipeEnabled, true);
        wrapContent = arr.getBoolean(R.styleable.CustomViewPager_wrapPageHeight, false);
        arr.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When swiping is off, returning false means the pager neither consumes nor intercepts
        // drags, so touches reach the page's own children.
        return swipeable ? super.onTouchEvent(ev) : false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return swipeable ? super.onInterceptTouchEvent(ev) : false;
    }

    public void setPagingEnabled(boolean enabled) {
        this.swipeable = enabled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (wrapContent) {
            try {
                View view = getChildAt(mCurrentPagePosition);
                if (view != null) {
                    // The child is measured with unbounded height to get its natural height, which
                    // then becomes an exact height spec for the pager; if measuring throws, the
                    // original spec is kept.
                    view.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(view.getMeasuredHeight(), MeasureSpec.EXACTLY);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Ignored unless wrap-content is on, and the position is used as a child index by getChildAt.
     */
    public void reMeasureCurrentPage(int position) {
        if (wrapContent) {
            mCurrentPagePosition = position;
            requestLayout();
        }
    }
}
