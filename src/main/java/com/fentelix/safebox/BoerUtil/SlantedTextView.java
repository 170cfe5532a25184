/*
 * Draws a corner ribbon sized by itself. onMeasure defaults to a 40 dp square. onDraw fills a
 * four-sided band across the top-right corner, then picks a text size that fits the band's
 * thickness and length. It draws the text rotated 45° on the band's midline. super.onDraw is never
 * called, so TextView's own text rendering does not appear.
 */
package com.fentelix.safebox.BoerUtil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Corner ribbon label ("付费" unless the layout gives a text) drawn as a slanted band across
 * the view's top-right corner, with the text rotated 45 degrees along it. It marks a paid
 * mode that is still locked.
 */
public class SlantedTextView extends TextView {

    private static final String DEFAULT_TEXT = "付费";

    private final Paint bandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public SlantedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bandPaint.setColor(Color.rgb(0xE5, 0x39, 0x35));
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setFakeBoldText(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        int b = Math.min(w, h);
        if (b <= 0) return;
        // 斜带位于 x-y = w-b 与 x-y = w-a 两条斜线之间
        float a = b * 0.4f;
        path.reset();
        path.moveTo(w - b, 0);
        path.lineTo(w - a, 0);
        path.lineTo(w, a);
        path.lineTo(w, b);
        path.close();
        canvas.drawPath(path, bandPaint);

        CharSequence cs = getText();
        String label = (cs == null || cs.length() == 0) ? DEFAULT_TEXT : cs.toString();
        // 字号不超过斜带宽度
        float thickness = (float) ((b - a) / Math.sqrt(2));
        float size = Math.min(getTextSize(), thickness * 0.7f);
        labelPaint.setTextSize(size);
        // The centre (w - m/2, m/2) lies on the midline x - y = w - m. maxWidth is 90% of that
        // line's m√2 length inside the view.
        float m = (a + b) / 2;
        float cx = w - m / 2;
        float cy = m / 2;
        float maxWidth = (float) (m * Math.sqrt(2)) * 0.9f;
        float textWidth = labelPaint.measureText(label);
        // Shrinks the size in proportion to the width; the textWidth > 0 check avoids dividing by
        // zero.
        if (textWidth > maxWidth && textWidth > 0) {
            labelPaint.setTextSize(size * maxWidth / textWidth);
        }
        Paint.FontMetrics fm = labelPaint.getFontMetrics();
        canvas.save();
        canvas.rotate(45, cx, cy);
        // Subtracting half of ascent+descent centres the glyphs on cy.
        canvas.drawText(label, cx, cy - (fm.ascent + fm.descent) / 2, labelPaint);
        canvas.restore();
    }
}
