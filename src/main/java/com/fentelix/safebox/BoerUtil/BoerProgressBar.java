/*
 * Progress is worked out from running time, not from set values. updateRunning starts or pauses a
 * 16 ms tick loop on attach, detach and visibility changes. Each tick calls update, which redraws
 * and moves step from 0 to 1 to 2 at time thresholds. onDraw derives the fill and the pulse alpha
 * from the same elapsed time, so time spent paused is never counted.
 */
package com.fentelix.safebox.BoerUtil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Intro loading bar of the albums screen. It starts by itself once attached and visible,
 * fills up, then plays a short finishing pulse. It reports OnFulfil(1) when the bar is full
 * and OnFulfil(2), once, when it has finished; both on the UI thread.
 * setAnimationMultiple(m) makes it run m times faster.
 */
public class BoerProgressBar extends View {

    //倍速为1时的时长
    private static final long LOAD_DURATION = 3000;
    /**
     * Example with multiple 2: the bar is full at 1500 ms and done at (3000+1200)/2 = 2100 ms.
     */
    private static final long FINISH_DURATION = 1200;
    private static final long FRAME_MS = 16;

    /**
     * Posting to the main looper is what puts tick, and so both OnFulfil calls, on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float density;

    private int multiple = 1;
    private OnLoadFulfil onLoadFulfil;

    private int step = 0;           //0 加载中，1 已满，2 完成
    private long elapsed = 0;       //已运行的时间(暂停前累计)
    private boolean running = false;
    private long resumeTime = 0;    //本次开始运行的时间
    private boolean attached = false;

    /**
     * The loop re-posts itself only while running, and update clears running at step 2, so the
     * loop ends by itself.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            update();
            if (running) handler.postDelayed(this, FRAME_MS);
        }
    };

    public BoerProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        trackPaint.setColor(Color.argb(0x40, 0xFF, 0xFF, 0xFF));
        barPaint.setColor(Color.rgb(0xF7, 0xCC, 0x1F));
        textPaint.setColor(Color.rgb(0xF7, 0xCC, 0x1F));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * density);
    }

    /**
     * Speed factor: the animation takes 1/multiple of its normal time (values below 1 count as 1).
     */
    public void setAnimationMultiple(int multiple) {
        // Thresholds are divided by the new value against time already elapsed, so a change
        // mid-run can move the bar at once.
        this.multiple = Math.max(1, multiple);
        invalidate();
    }

    public void setOnLoadFulfil(OnLoadFulfil l) {
        this.onLoadFulfil = l;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        updateRunning();
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        updateRunning();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // 父类构造时也可能回调，此时字段尚未初始化
        if (changedView == this && handler != null) updateRunning();
    }

    //附加到窗口且自身可见时运行，否则暂停
    private void updateRunning() {
        // The step < 2 check keeps a finished bar from restarting when it is attached or shown
        // again.
        boolean run = attached && getVisibility() == VISIBLE && step < 2;
        if (run && !running) {
            running = true;
            resumeTime = SystemClock.uptimeMillis();
            handler.postDelayed(tick, FRAME_MS);
        } else if (!run && running) {
            // Folds this run into elapsed so a resume continues from there; e.g. hidden after 1000
            // ms, it picks up at 1000 ms.
            elapsed += SystemClock.uptimeMillis() - resumeTime;
            running = false;
            handler.removeCallbacks(tick);
        }
    }

    private long currentElapsed() {
        return running ? elapsed + SystemClock.uptimeMillis() - resumeTime : elapsed;
    }

    private void update() {
        if (!running) return;
        long t = currentElapsed();
        invalidate();
        // If one tick finds t past both thresholds, both events fire in that tick, 1 before 2.
        if (step < 1 && t >= LOAD_DURATION / multiple) {
            step = 1;
            if (onLoadFulfil != null) onLoadFulfil.OnFulfil(1);
        }
        if (step == 1 && t >= (LOAD_DURATION + FINISH_DURATION) / multiple) {
            step = 2;
            // Freezing elapsed at t makes currentElapsed keep returning the final time once
            // running is false, so later draws show the end state.
            elapsed = t;
            running = false;
            handler.removeCallbacks(tick);
            if (onLoadFulfil != null) onLoadFulfil.OnFulfil(2);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default is 200x32 dp plus padding; resolveSize lets an exact or at-most constraint
        // from the parent override it.
        int w = resolveSize((int) (200 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int h = resolveSize((int) (32 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        if (right <= left || bottom <= top) return;

        long t = currentElapsed();
        long load = LOAD_DURATION / multiple;
        // Example: multiple 1 and t = 1500 gives progress 0.5, drawn as "50%".
        float progress = load <= 0 ? 1f : Math.min(1f, (float) t / load);

        //进度条宽度为可用宽度的70%，居中
        float barWidth = (right - left) * 0.7f;
        // The height is 4 dp, capped at a quarter of the content height. cy is pushed down one bar
        // height to leave room for the percentage above.
        float barHeight = Math.min(4 * density, (bottom - top) / 4f);
        float cx = (left + right) / 2f;
        float cy = (top + bottom) / 2f + barHeight;
        float radius = barHeight / 2;
        rect.set(cx - barWidth / 2, cy - barHeight / 2, cx + barWidth / 2, cy + barHeight / 2);
        canvas.drawRoundRect(rect, radius, radius, trackPaint);

        int alpha = 255;
        if (step >= 1) {
            //满格后的闪烁收尾
            long finish = Math.max(1, FINISH_DURATION / multiple);
            // f runs from 0 to 1 over the finishing time, so the alpha goes 255 → 51 (at f = 0.5)
            // → 255, one pulse.
            float f = Math.min(1f, (float) (t - load) / finish);
            alpha = (int) (255 * (0.6f + 0.4f * Math.cos(f * 2 * Math.PI)));
        }
        barPaint.setAlpha(alpha);
        // The rect is reused from the track; only its right edge changes, so the fill grows from
        // the left.
        rect.right = rect.left + barWidth * progress;
        canvas.drawRoundRect(rect, radius, radius, barPaint);

        textPaint.setAlpha(alpha);
        canvas.drawText((int) (progress * 100) + "%", cx, cy - barHeight - 4 * density, textPaint);
    }

    /**
     * step is 1 when the bar becomes full and 2 when the pulse ends.
     */
    public interface OnLoadFulfil {
        void OnFulfil(int step);
    }
}
