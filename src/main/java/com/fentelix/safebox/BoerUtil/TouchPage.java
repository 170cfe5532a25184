package com.fentelix.safebox.BoerUtil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks the secret touch region of the opening image. The image is divided into a 3x3 grid
 * whose cells are numbered 1 to 9, left to right and top to bottom; 0 means no region.
 * Cells are fractions of the view, so a region picked on the small preview matches the same
 * region of the full-screen image (see getPoint).
 */
public class TouchPage extends View {

    private static final int ROWS = 3;
    private static final int COLUMNS = 3;

    private int point = 0;
    private OnPointChanged onPointChanged;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TouchPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        linePaint.setColor(Color.argb(0x99, 0x60, 0x7D, 0x8B));
        linePaint.setStrokeWidth(Math.max(1, density));
        cellPaint.setColor(Color.argb(0x66, 0xF7, 0xCC, 0x1F));
        borderPaint.setColor(Color.rgb(0xF7, 0xCC, 0x1F));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        textPaint.setColor(Color.argb(0xAA, 0x37, 0x47, 0x4F));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * density);
    }

    /**
     * Returns the region (1 to 9) at (x, y) of a width x height area, or 0 when the area has
     * no size. Points on or beyond the edges count for the nearest cell.
     */
    public static int getPoint(float x, float y, int width, int height) {
        if (width <= 0 || height <= 0) return 0;
        int column = clamp((int) (x * COLUMNS / width), COLUMNS - 1);
        int row = clamp((int) (y * ROWS / height), ROWS - 1);
        return row * COLUMNS + column + 1;
    }

    private static int clamp(int value, int max) {
        if (value < 0) return 0;
        return Math.min(value, max);
    }

    /**
     * Shows the given region as selected, without notifying the listener.
     */
    public void setPoint(int point) {
        this.point = (point >= 1 && point <= ROWS * COLUMNS) ? point : 0;
        invalidate();
    }

    public void setOnPointChanged(OnPointChanged l) {
        this.onPointChanged = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                select(getPoint(event.getX(), event.getY(), getWidth(), getHeight()), event.getActionMasked() == MotionEvent.ACTION_DOWN);
                return true;
            case MotionEvent.ACTION_UP:
                select(getPoint(event.getX(), event.getY(), getWidth(), getHeight()), false);
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                return true;
        }
        return super.onTouchEvent(event);
    }

    //选中区域：按下时总是通知，移动或抬起时仅在区域变化时通知
    private void select(int newPoint, boolean always) {
        if (newPoint < 1) return;
        boolean changed = newPoint != point;
        point = newPoint;
        if (changed) invalidate();
        if ((changed || always) && onPointChanged != null) onPointChanged.onPointChanged(newPoint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;
        float cellW = (float) w / COLUMNS;
        float cellH = (float) h / ROWS;
        if (point >= 1) {
            int row = (point - 1) / COLUMNS;
            int column = (point - 1) % COLUMNS;
            float left = column * cellW;
            float top = row * cellH;
            canvas.drawRect(left, top, left + cellW, top + cellH, cellPaint);
            float inset = borderPaint.getStrokeWidth() / 2;
            canvas.drawRect(left + inset, top + inset, left + cellW - inset, top + cellH - inset, borderPaint);
        }
        for (int i = 1; i < COLUMNS; i++) {
            canvas.drawLine(i * cellW, 0, i * cellW, h, linePaint);
        }
        for (int i = 1; i < ROWS; i++) {
            canvas.drawLine(0, i * cellH, w, i * cellH, linePaint);
        }
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textOffset = -(fm.ascent + fm.descent) / 2;
        for (int i = 0; i < ROWS * COLUMNS; i++) {
            float cx = (i % COLUMNS + 0.5f) * cellW;
            float cy = (i / COLUMNS + 0.5f) * cellH;
            canvas.drawText(String.valueOf(i + 1), cx, cy + textOffset, textPaint);
        }
    }

    public interface OnPointChanged {
        void onPointChanged(int point);
    }
}
