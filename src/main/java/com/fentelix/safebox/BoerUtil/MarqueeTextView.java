/*
 * The text position is driven by uptime, not by the frame count. step() moves textX by
 * speed*density for every 16.67 ms since the last frame, and wraps it at the left. The frame
 * runnable calls step and invalidate, then reschedules itself; onDraw also steps and schedules.
 * isRunning gates the loop, and frameScheduled keeps at most one frame pending. Lifecycle and
 * visibility callbacks reset lastFrameTime, so time spent hidden never jumps the text.
 */
package com.fentelix.safebox.BoerUtil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * LED sign text: one line, vertically centred, scrolling from right to left and starting
 * again at the right edge once it has left the view. It runs by itself while the view is
 * shown and stops while it is hidden. The text size is in pixels and is reduced so the
 * glyphs fit the view's height. setTextColor and setBackgroundColor may be called from any
 * thread.
 */
public class MarqueeTextView extends View {

    //每帧(约16ms)移动 speed*density 像素
    private static final float FRAME_MS = 1000f / 60f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final float density;

    private String text = "";
    private volatile int textColor = Color.WHITE;
    private float textSize = 0; //0 = 按高度填满
    private int speed = 5;

    private float textX = Float.NaN; //NaN = 从右边缘开始
    private long lastFrameTime = 0;
    private boolean attached = false;
    private boolean frameScheduled = false;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // Cleared before any check so that scheduleFrame, below or from onDraw, can post
            // again.
            frameScheduled = false;
            if (!isRunning()) {
                lastFrameTime = 0;
                return;
            }
            step();
            invalidate();
            scheduleFrame();
        }
    };

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.LEFT);
    }

    public void setText(String text) {
        // Null becomes "", so the isEmpty checks never see null; resetting textX restarts the
        // scroll at the right edge.
        this.text = text == null ? "" : text;
        textX = Float.NaN;
        lastFrameTime = 0;
        postInvalidate();
        // Off the main thread this does not post; there, postInvalidate leads to onDraw, which
        // then schedules the frame.
        scheduleFrame();
    }

    /**
     * @param size text size in pixels
     */
    public void setTextSize(float size) {
        textSize = size;
        postInvalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        postInvalidate();
    }

    /**
     * @param speed pixels (times the screen density) moved per frame; larger is faster
     */
    public void setTextSpeed(int speed) {
        this.speed = speed;
        postInvalidate();
    }

    @Override
    public void setBackgroundColor(final int color) {
        // On the main thread the colour is applied directly; from any other thread it is re-posted
        // to the main handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.setBackgroundColor(color);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    MarqueeTextView.super.setBackgroundColor(color);
                }
            });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        scheduleFrame();
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        // Dropping the pending frame without clearing the flag would leave frameScheduled true,
        // and no frame would be posted after reattach.
        mainHandler.removeCallbacks(frame);
        frameScheduled = false;
        lastFrameTime = 0;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Resetting lastFrameTime keeps the first step after being shown from adding the hidden
        // time.
        lastFrameTime = 0;
        scheduleFrame();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        lastFrameTime = 0;
        scheduleFrame();
    }

    private boolean isRunning() {
        // isShown also requires every ancestor to be visible.
        return attached && isShown() && !text.isEmpty();
    }

    private void scheduleFrame() {
        // frameScheduled and frame posting stay on the main thread only.
        if (Looper.myLooper() != Looper.getMainLooper()) return;
        if (!frameScheduled && isRunning()) {
            frameScheduled = true;
            mainHandler.postDelayed(frame, (long) FRAME_MS);
        }
    }

    //按屏幕高度限制字号，使文字完整显示
    private void updatePaint() {
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = textSize;
        if (h > 0) {
            paint.setTextSize(100);
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Measures at size 100 and scales. Example: an ascent-to-descent span of 120 px and h
            // = 60 give fit = 50.
            float fit = 100 * h / (fm.descent - fm.ascent);
            if (size <= 0 || size > fit) size = fit;
        }
        // Used only when the height is 0 and no size was set.
        if (size <= 0) size = 16 * density;
        paint.setTextSize(size);
        paint.setColor(textColor);
    }

    //按经过的时间移动文字，移出左边后从右边重新开始
    private void step() {
        int w = getWidth();
        if (w <= 0) return;
        updatePaint();
        float textWidth = paint.measureText(text);
        if (Float.isNaN(textX)) textX = w;
        long now = SystemClock.uptimeMillis();
        if (lastFrameTime != 0 && now > lastFrameTime) {
            // Example: speed 5, density 2 and 33 ms give a move of about 5*2*33/16.67 ≈ 19.8 px.
            textX -= speed * density * (now - lastFrameTime) / FRAME_MS;
        }
        lastFrameTime = now;
        if (textX < -textWidth) {
            float span = w + textWidth;
            // The modulo keeps the overshoot. Example: w 300, textWidth 100 and textX -130 give an
            // overshoot of 30 within a span of 400, so textX becomes 270.
            textX = w - ((-textWidth - textX) % span);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (text.isEmpty() || getWidth() <= 0) return;
        // Stepping here as well as in the runnable does not double the speed, because the move
        // depends on elapsed time.
        step();
        Paint.FontMetrics fm = paint.getFontMetrics();
        int top = getPaddingTop();
        int h = getHeight() - top - getPaddingBottom();
        // Puts the middle of the ascent-descent box at the vertical centre of the content area.
        float baseline = top + h / 2f - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(text, textX, baseline, paint);
        scheduleFrame();
    }
}
