/*
 * Draws a count badge over an icon's bounds. setCount stores the text, decides whether anything is
 * drawn and asks the host to redraw through invalidateSelf. draw then places a red circle and
 * centred white text in the top-right corner of the bounds.
 */
package com.solletor.mobileshop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * The cart count in a small filled red circle at the top right of the icon; nothing at 0.
 */
public class BadgeDrawable extends Drawable {

    private Paint badgePaint;
    private Paint textPaint;
    private Rect textRect = new Rect();
    private String count = "";
    private boolean willDraw;

    public BadgeDrawable(Context context) {
        badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        badgePaint.setColor(Color.RED);
        badgePaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
                context.getResources().getDisplayMetrics()));
    }

    @Override
    public void draw(Canvas canvas) {
        if (!willDraw) {
            return;
        }
        Rect bounds = getBounds();
        // The radius is a quarter of the shorter side, so the circle spans half of it. For
        // example, 48x48 bounds give radius 12 and a centre at (right-12, top+12).
        float radius = Math.min(bounds.width(), bounds.height()) / 4f;
        float centerX = bounds.right - radius;
        float centerY = bounds.top + radius;
        canvas.drawCircle(centerX, centerY, radius, badgePaint);

        textPaint.getTextBounds(count, 0, count.length(), textRect);
        // The baseline sits half the measured text height below the centre, so the digits appear
        // vertically centred. Horizontal centring comes from Align.CENTER.
        canvas.drawText(count, centerX, centerY + textRect.height() / 2f, textPaint);
    }

    public void setCount(int count) {
        this.count = String.valueOf(count);
        // Zero or negative counts hide the badge, while count still keeps their text.
        willDraw = count > 0;
        invalidateSelf();
    }

    /**
     * Alpha and colour filters have no effect; the paints keep their fixed colours.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
