/*
 * Draws a thumb at a host view's right edge and turns vertical drags on it into scroll jumps. The
 * host supplies its scroll offset and range through Host and forwards onScrolled, draw and
 * onTouchEvent to it. The scroller keeps the drag state and shows the thumb on each scroll; with
 * auto-hide on, it posts hideThumb on the view to hide the thumb after hideDelay ms. A listener
 * hears each drag's start, every move and its end, and a bubble text set during the drag is drawn
 * beside the thumb.
 */
package ru.nortazo.igorsoft.simpleeditorfree.fastscroll;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * The fast-scroll part of a scrolling view: a thumb at its right edge that can be dragged to
 * scroll the content, and while it is dragged a bubble beside it that shows a text.
 */
public class FastScroller {

    /**
     * Told when a drag of the thumb starts, moves the content and ends.
     */
    public interface FastScrollListener {
        void onFastScrollStart(View view, FastScroller fastScroller);

        /**
         * from and to are the host's scroll offsets before and after the jump. fraction is the
         * requested thumb position, from 0 to 1.
         */
        void onFastScroll(View view, FastScroller fastScroller, int from, int to, float fraction);

        void onFastScrollStop(View view, FastScroller fastScroller);
    }

    /**
     * What the scrolling view gives to its fast scroller.
     */
    interface Host {
        int getScrollOffset();

        int getScrollRange();

        void scrollToFraction(float fraction);
    }

    /**
     * The bubble's text size (sp) and the width (dp) of the edge strip in which the thumb is caught.
     */
    public static final class Config {
        final int textSize;
        final int width;

        Config(int textSize, int width) {
            this.textSize = textSize;
            this.width = width;
        }

        public static final class Builder {
            private int textSize;
            private int width;

            /**
             * Starts from the scroller's current config, so a builder changes only the values that
             * are set on it.
             */
            public Builder(FastScroller fastScroller) {
                textSize = fastScroller.config.textSize;
                width = fastScroller.config.width;
            }

            public Builder setTextSize(int textSize) {
                this.textSize = textSize;
                return this;
            }

            public Builder setWidth(int width) {
                this.width = width;
                return this;
            }

            public Config build() {
                return new Config(textSize, width);
            }
        }
    }

    private final View view;
    private final Host host;
    /**
     * Defaults: 16 sp bubble text and a 24 dp touch strip.
     */
    private Config config = new Config(16, 24);
    private Drawable thumbDrawable;
    private int thumbWidth;
    private int thumbHeight;
    private boolean thumbDynamicHeight = true;
    private boolean autoHideEnabled = true;
    private long hideDelay = 1500;
    private FastScrollListener listener;
    private String bubbleText;
    private boolean dragging;
    private boolean thumbShown;
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Runs from the view's message queue. Each new scroll or drag start removes it, so only the
     * hide posted last can run.
     */
    private final Runnable hideThumb = new Runnable() {
        @Override
        public void run() {
            thumbShown = false;
            view.invalidate();
        }
    };

    FastScroller(View view, Host host) {
        this.view = view;
        this.host = host;
        thumbPaint.setColor(Color.GRAY);
        bubblePaint.setColor(Color.DKGRAY);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Goes through dp, which reads the view's display density, so the view's resources must
        // already be available when the scroller is built.
        setThumbSize(8, 48);
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public void setThumbDrawable(Drawable drawable) {
        thumbDrawable = drawable;
    }

    /**
     * The thumb's width and height in dp.
     */
    public void setThumbSize(int width, int height) {
        thumbWidth = dp(width);
        thumbHeight = dp(height);
    }

    /**
     * With a dynamic height the thumb grows with the share of the content that the view shows.
     */
    public void setThumbDynamicHeight(boolean dynamicHeight) {
        thumbDynamicHeight = dynamicHeight;
    }

    public void setAutoHideEnabled(boolean enabled) {
        autoHideEnabled = enabled;
        // Any hide already posted is cancelled, whether auto-hide is switched on or off. A new
        // hide is posted only by the next onScrolled.
        view.removeCallbacks(hideThumb);
    }

    public void setHideDelay(long delay) {
        hideDelay = delay;
    }

    public void setScrollListener(FastScrollListener listener) {
        this.listener = listener;
    }

    public void setBubbleText(String text) {
        bubbleText = text;
        view.invalidate();
    }

    /**
     * The host calls this when its content scrolled: the thumb shows, and hides again later.
     */
    void onScrolled() {
        thumbShown = true;
        view.removeCallbacks(hideThumb);
        // The thumb must stay up during a drag, so no hide is posted then. The drag's end calls
        // onScrolled again, and that posts the hide.
        if (autoHideEnabled && !dragging) {
            view.postDelayed(hideThumb, hideDelay);
        }
        view.invalidate();
    }

    private int dp(int value) {
        // Example: 48 dp at density 2.0 gives 96 px.
        return Math.round(value * view.getResources().getDisplayMetrics().density);
    }

    private int currentThumbHeight() {
        int range = host.getScrollRange();
        int height = view.getHeight();
        if (!thumbDynamicHeight || range <= 0) {
            return Math.min(thumbHeight, height);
        }
        // The thumb height is height² / (range + height), computed in long so the square cannot
        // overflow int, then clamped between the minimum thumb height and the view height.
        // Example: a 1000 px view with a range of 3000 gives 1000000 / 4000 = 250 px.
        return Math.min(height, Math.max(thumbHeight, (int) ((long) height * height / (range + height))));
    }

    private float thumbTop() {
        int range = host.getScrollRange();
        // The offset becomes a 0 to 1 fraction, so the thumb travels only over the height that the
        // thumb itself leaves free.
        float fraction = range <= 0 ? 0 : Math.min(1f, Math.max(0f, (float) host.getScrollOffset() / range));
        return fraction * (view.getHeight() - currentThumbHeight());
    }

    /**
     * Draws the thumb and, while it is dragged, the bubble; the canvas is the view's own.
     */
    void draw(Canvas canvas) {
        // Nothing is drawn when there is nothing to scroll. Nothing is drawn either when auto-hide
        // is on, no drag is running and the thumb has been hidden.
        if (host.getScrollRange() <= 0 || !(thumbShown || dragging || !autoHideEnabled)) {
            return;
        }
        // The canvas is in content coordinates, so scrollX and scrollY are added to pin the thumb
        // to the visible right edge.
        int left = view.getScrollX() + view.getWidth() - thumbWidth;
        int top = view.getScrollY() + Math.round(thumbTop());
        int bottom = top + currentThumbHeight();
        if (thumbDrawable != null) {
            thumbDrawable.setBounds(left, top, left + thumbWidth, bottom);
            thumbDrawable.draw(canvas);
        } else {
            canvas.drawRect(left, top, left + thumbWidth, bottom, thumbPaint);
        }
        if (dragging && bubbleText != null) {
            textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, config.textSize,
                    view.getResources().getDisplayMetrics()));
            float textWidth = textPaint.measureText(bubbleText);
            float padding = textPaint.getTextSize() / 2;
            float centerY = (top + bottom) / 2f;
            // The bubble ends 8 dp left of the thumb. It is four half-text-sizes tall, centred on
            // the thumb, and as wide as the text plus one padding on each side.
            RectF bubble = new RectF(left - dp(8) - textWidth - 2 * padding, centerY - 2 * padding,
                    left - dp(8), centerY + 2 * padding);
            canvas.drawRoundRect(bubble, padding, padding, bubblePaint);
            // Shifting by half of ascent plus descent centres the glyphs vertically on centerY.
            canvas.drawText(bubbleText, bubble.centerX(), centerY - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
    }

    /**
     * Handles a touch of the thumb; true when the event was the thumb's.
     */
    boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The catch strip is at least as wide as the thumb, so a thumb wider than the
                // strip can be caught along its whole width.
                int stripWidth = Math.max(thumbWidth, dp(config.width));
                if (host.getScrollRange() <= 0 || event.getX() < view.getWidth() - stripWidth) {
                    return false;
                }
                float top = thumbTop();
                if (event.getY() < top || event.getY() > top + currentThumbHeight()) {
                    return false;
                }
                dragging = true;
                view.removeCallbacks(hideThumb);
                // Keeps ancestors from intercepting the rest of the gesture once a drag has
                // started on the thumb.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onFastScrollStart(view, this);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    return false;
                }
                int height = currentThumbHeight();
                // Aims the thumb's centre at the finger. With a 1000 px view and a 250 px thumb, y
                // = 500 gives (500 - 125) / 750 = 0.5, clamped to 0 to 1.
                float fraction = Math.min(1f, Math.max(0f, (event.getY() - height / 2f) / (view.getHeight() - height)));
                int from = host.getScrollOffset();
                host.scrollToFraction(fraction);
                if (listener != null) {
                    listener.onFastScroll(view, this, from, host.getScrollOffset(), fraction);
                }
                view.invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return false;
                }
                dragging = false;
                if (listener != null) {
                    listener.onFastScrollStop(view, this);
                }
                // Now that dragging is false, this shows the thumb again and starts the hide
                // countdown.
                onScrolled();
                return true;
            default:
                // Other actions, such as extra pointers, are claimed only while a drag is running.
                return dragging;
        }
    }
}
