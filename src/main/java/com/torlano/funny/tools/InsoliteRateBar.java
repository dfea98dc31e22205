package com.torlano.funny.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal bar in two colours: the left part, percent of the width, in the left colour (the
 * likes), the rest in the right colour (the dislikes).
 */
public class InsoliteRateBar extends View {

    private final Paint paint = new Paint();
    private int leftColor = Color.GREEN;
    private int rightColor = Color.LTGRAY;
    private float percent;

    public InsoliteRateBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLeftColor(int color) {
        leftColor = color;
        invalidate();
    }

    public void setRightColor(int color) {
        rightColor = color;
        invalidate();
    }

    public void setPercent(float percent) {
        this.percent = percent;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // percent is 0 to 100, not a fraction, and is not clamped: a 300 px bar at 25 splits at 75
        // px.
        float split = getWidth() * percent / 100f;
        paint.setColor(leftColor);
        canvas.drawRect(0, 0, split, getHeight(), paint);
        paint.setColor(rightColor);
        // The right part starts where the left ends, so the two fill the whole width with no gap.
        canvas.drawRect(split, 0, getWidth(), getHeight(), paint);
    }
}
