/*
 * Lets a parent turn the pager's own swiping on and off. setScrollDisabled sets the one flag that
 * both touch overrides read, and while it is set the pager leaves every gesture to the child
 * picture.
 */
package com.torlano.funny.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be turned off, while a picture is pinched or dragged.
 */
public class ImageViewPager extends ViewPager {

    private boolean scrollDisabled;

    public ImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollDisabled(boolean scrollDisabled) {
        this.scrollDisabled = scrollDisabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The && short-circuits, so a disabled pager never passes the event to ViewPager at all:
        // it neither steals the gesture from the child nor updates its own drag state, and
        // onTouchEvent answering false likewise leaves it unhandled.
        return !scrollDisabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !scrollDisabled && super.onTouchEvent(event);
    }
}
