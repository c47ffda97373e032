/*
 * A custom View that draws a battery icon inside its padding. onDraw strokes the body outline,
 * fills a cap one twelfth of the width wide, then fills a bar whose width follows power. setPower
 * and setDrawColor change that state and call invalidate to redraw.
 */
package com.pelverix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A battery drawn as an outline with a cap on the right, filled in proportion to the charge. */
public class BatteryView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF rect = new RectF();

    private int power = 100;

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
    }

    /** The charge in percent, 0 to 100. */
    public void setPower(int power) {
        // Out-of-range values are clamped, so -5 draws an empty battery and 150 a full one.
        this.power = Math.max(0, Math.min(100, power));
        invalidate();
    }

    public void setDrawColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // Nothing is drawn before layout, or when the padding takes up the whole size.
        if (w <= 0 || h <= 0) {
            return;
        }
        float left = getPaddingLeft();
        float top = getPaddingTop();
        // The stroke is a tenth of the height but at least 1 px. For a 120×40 content area it is
        // 4, the cap is 10 wide and the body 110.
        float stroke = Math.max(1f, h / 10f);
        float capWidth = w / 12f;
        float bodyWidth = w - capWidth;
        // outline
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        // Inset by half a stroke because the stroke is centred on the rectangle's edge, which
        // keeps the outline inside the content area.
        rect.set(left + stroke / 2, top + stroke / 2, left + bodyWidth - stroke / 2, top + h - stroke / 2);
        canvas.drawRect(rect, paint);
        // cap
        paint.setStyle(Paint.Style.FILL);
        rect.set(left + bodyWidth, top + h / 4, left + w, top + h * 3 / 4);
        canvas.drawRect(rect, paint);
        // charge, inside the outline with a gap of one stroke
        float inner = stroke * 2;
        float fullWidth = bodyWidth - inner * 2;
        // With the numbers above, inner is 8 and fullWidth is 110 − 16 = 94, so at power 50 the
        // bar is 47 px wide.
        rect.set(left + inner, top + inner, left + inner + fullWidth * power / 100f, top + h - inner);
        canvas.drawRect(rect, paint);
    }
}
