/*
 * Draws a white stroked arc whose sweep shows progress out of maxProgress, or a full circle while
 * indeterminate. Each setter stores its value and calls invalidate, so the next onDraw picks it
 * up. start only makes the view visible and redraws it; it does not animate.
 */
package adplay.ir.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * The skip countdown: a circle whose arc shows progress over max.
 */
public class ProgressCircle extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private boolean indeterminate = true;
    private float progress = 0;
    private int maxProgress = 1;

    public ProgressCircle(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public void start() {
        setVisibility(View.VISIBLE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a tenth of the width and the bounds are inset by it on every side: a 100
        // px square view draws a 10 px stroke on the box from 10 to 90.
        float stroke = getWidth() / 10f;
        paint.setStrokeWidth(stroke);
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        float sweep = 360;
        // The arc starts at -90 degrees, the top. Progress 2.5 of 5 gives a sweep of 180, and
        // progress above max is clamped to a full 360. A max of zero or less keeps the full circle
        // and avoids dividing by it.
        if (!indeterminate && maxProgress > 0)
            sweep = 360 * Math.min(progress, maxProgress) / maxProgress;
        canvas.drawArc(bounds, -90, sweep, false, paint);
    }
}
