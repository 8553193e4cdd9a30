/*
 * Draws a half-circle gauge whose needle points at speed on a scale from 0 to maxSpeed. Each
 * setter stores its value and calls invalidate, and onDraw rebuilds the whole picture from the
 * fields: first the grey scale arc with the coloured ranges over it, then ticks and labels, then
 * the needle and its hub. angleOf gives all three parts the same angle for a value.
 */
package com.torbebex.wicardcl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;

/**
 * Dashboard gauge (speedometer, speedometerleft, speedometerright): a half-circle scale from 0 to
 * maxSpeed with coloured ranges, major and minor ticks, labels and a needle at the current speed.
 */
public class SpeedometerView extends View {

    /**
     * Receives each major tick's value and maxSpeed, and returns the label drawn in place of the
     * rounded integer.
     */
    public interface LabelFormatter {
        String format(double value, double maxSpeed);
    }

    public AppState appState; // gives the needle the theme colour

    double maxSpeed = 100.0;
    double majorTickStep = 20.0;
    int minorTicks = 1;
    int labelTextSize = 14; // sp
    double speed;
    LabelFormatter labelConverter;
    ArrayList<double[]> ranges = new ArrayList<>(); // from, to, argb

    /**
     * One Paint serves every stroke, text and fill in onDraw, so each step sets the colour, style
     * and width it needs before it draws.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final RectF oval = new RectF();

    public SpeedometerView(Context context) {
        super(context);
    }

    public SpeedometerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpeedometerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMaxSpeed(double maxSpeed) {
        this.maxSpeed = maxSpeed;
        invalidate();
    }

    public void setMajorTickStep(double majorTickStep) {
        this.majorTickStep = majorTickStep;
        invalidate();
    }

    public void setMinorTicks(int minorTicks) {
        this.minorTicks = minorTicks;
        invalidate();
    }

    public void setLabelTextSize(int labelTextSize) {
        this.labelTextSize = labelTextSize;
        invalidate();
    }

    public void setLabelConverter(LabelFormatter labelConverter) {
        this.labelConverter = labelConverter;
        invalidate();
    }

    public void addRange(double from, double to, int argb) {
        ranges.add(new double[]{from, to, argb});
        invalidate();
    }

    public void setSpeed(double speed) {
        this.speed = speed;
        invalidate();
    }

    // 0 lies on the left (180 degrees), maxSpeed on the right (360 degrees).
    float angleOf(double value) {
        // Clamps value to 0..maxSpeed so nothing leaves the arc. With maxSpeed 100, 50 gives 270,
        // which is straight up because canvas y grows downward; 150 gives 360 and -5 gives 180.
        return (float) (180.0 + 180.0 * Math.max(0.0, Math.min(value, maxSpeed)) / maxSpeed);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // The half circle is 2r wide and r tall, so r is limited by half the width and by the
        // height, with a 5% margin: a 400 by 200 area gives r = 190.
        float r = Math.min(w / 2f, h) * 0.95f;
        if (r <= 0 || maxSpeed <= 0) return;
        float cx = getPaddingLeft() + w / 2f;
        // Centres the half disc vertically. It spans cy - r to cy, so with h 200 and r 190, cy is
        // 195, which leaves 5 above and 5 below.
        float cy = getPaddingTop() + (h + r) / 2f;

        // Scale arc and coloured ranges
        paint.setStyle(Paint.Style.STROKE);
        float ring = r * 0.08f;
        // The oval is inset by half the stroke width so that the stroke's outer edge lies on
        // radius r, where the ticks end.
        oval.set(cx - r + ring / 2, cy - r + ring / 2, cx + r - ring / 2, cy + r - ring / 2);
        paint.setStrokeWidth(ring);
        paint.setColor(0xFF404040);
        canvas.drawArc(oval, 180f, 180f, false, paint);
        for (double[] range : ranges) {
            // argb is stored as a double. An int converts to a double exactly, so this cast gives
            // back the same colour bits, sign bit included.
            paint.setColor((int) range[2]);
            canvas.drawArc(oval, angleOf(range[0]), angleOf(range[1]) - angleOf(range[0]), false, paint);
        }

        // Ticks and labels
        paint.setColor(0xFFE0E0E0);
        paint.setStrokeWidth(Math.max(1f, r * 0.015f));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, labelTextSize, getResources().getDisplayMetrics()));
        // With majorTickStep 20 and minorTicks 1, minorStep is 10, so ticks fall on 0, 10, ...,
        // 100 and every second one is major.
        double minorStep = majorTickStep / (minorTicks + 1);
        // A zero or negative step ends the loop at once; otherwise i * minorStep would never pass
        // maxSpeed. The 1e-9 keeps the last tick when the product rounds slightly above maxSpeed.
        for (int i = 0; majorTickStep > 0 && i * minorStep <= maxSpeed + 1e-9; i++) {
            double value = i * minorStep;
            double a = Math.toRadians(angleOf(value));
            boolean major = i % (minorTicks + 1) == 0;
            float inner = major ? r * 0.84f : r * 0.91f;
            // Reset on every pass, because the previous major tick's label left the paint in FILL.
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(cx + (float) Math.cos(a) * inner, cy + (float) Math.sin(a) * inner,
                    cx + (float) Math.cos(a) * r, cy + (float) Math.sin(a) * r, paint);
            if (major) {
                String label = labelConverter != null ? labelConverter.format(value, maxSpeed) : String.valueOf((int) Math.round(value));
                // Labels sit one text height inside the major ticks. Adding textSize / 3 to y
                // lowers the baseline so the centred text sits about on that point.
                float lr = r * 0.84f - paint.getTextSize();
                paint.setStyle(Paint.Style.FILL);
                canvas.drawText(label, cx + (float) Math.cos(a) * lr, cy + (float) Math.sin(a) * lr + paint.getTextSize() / 3f, paint);
            }
        }

        // Needle
        double a = Math.toRadians(angleOf(speed));
        paint.setColor(appState != null ? appState.themeColor : 0xFFFF4000);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r * 0.03f);
        canvas.drawLine(cx, cy, cx + (float) Math.cos(a) * r * 0.8f, cy + (float) Math.sin(a) * r * 0.8f, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, r * 0.06f, paint);
    }
}
