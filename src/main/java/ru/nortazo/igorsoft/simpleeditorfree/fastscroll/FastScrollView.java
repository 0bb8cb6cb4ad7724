/*
 * Plugs a FastScroller into a ScrollView and measures scrolling in pixels of its first child. Each
 * scroll change, draw and touch is forwarded to the scroller, and the platform scroll bar is
 * turned off so that only the scroller's thumb shows.
 */
package ru.nortazo.igorsoft.simpleeditorfree.fastscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView with a fast scroller: a draggable thumb and a bubble text.
 */
public class FastScrollView extends ScrollView implements FastScroller.Host {

    private final FastScroller fastScroller = new FastScroller(this, this);

    public FastScrollView(Context context) {
        super(context);
        setVerticalScrollBarEnabled(false);
    }

    public FastScroller getFastScroller() {
        return fastScroller;
    }

    @Override
    public int getScrollOffset() {
        return getScrollY();
    }

    @Override
    public int getScrollRange() {
        if (getChildCount() == 0) {
            return 0;
        }
        // Child height less the padded viewport. A 3000 px child in a 1000 px view with 20 px of
        // padding top and bottom gives 3000 - 960 = 2040; with no child the range is 0.
        return Math.max(0, getChildAt(0).getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    @Override
    public void scrollToFraction(float fraction) {
        // Pixel-exact: with a range of 2040, a fraction of 0.25 scrolls to y = 510, and x is kept
        // as it was.
        scrollTo(getScrollX(), Math.round(fraction * getScrollRange()));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        fastScroller.onScrolled();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        fastScroller.draw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When the scroller claims the event, the ScrollView never starts its own drag for that
        // gesture.
        return fastScroller.onTouchEvent(event) || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return fastScroller.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
