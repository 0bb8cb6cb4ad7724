/*
 * Plugs a FastScroller into a ListView. The list reports its position in its own computed scroll
 * units, jumps by item rather than by pixel, and forwards each scroll change, draw and touch to
 * the scroller. The platform scroll bar is turned off so that only the scroller's thumb shows.
 */
package ru.nortazo.igorsoft.simpleeditorfree.fastscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView with a fast scroller: a draggable thumb and a bubble text.
 */
public class FastScrollListView extends ListView implements FastScroller.Host {

    private final FastScroller fastScroller = new FastScroller(this, this);

    public FastScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
    }

    public FastScroller getFastScroller() {
        return fastScroller;
    }

    @Override
    public int getScrollOffset() {
        return computeVerticalScrollOffset();
    }

    @Override
    public int getScrollRange() {
        // The range is the total length minus the visible extent, floored at 0, so a list that
        // fits in the view has nothing to scroll.
        return Math.max(0, computeVerticalScrollRange() - computeVerticalScrollExtent());
    }

    @Override
    public void scrollToFraction(float fraction) {
        // Moves by item: with 51 items, a fraction of 0.5 selects item round(0.5 * 50) = 25.
        setSelection(Math.round(fraction * (getCount() - 1)));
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
        // The scroller sees each touch first. Only events it does not claim reach the list's own
        // interception.
        return fastScroller.onTouchEvent(event) || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return fastScroller.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
