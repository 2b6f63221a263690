/*
 * Draws a spinning 90-degree white arc. Each draw advances the start angle by 6 degrees and
 * schedules the next draw 16 ms later while the view is visible, so a full turn takes 60 frames,
 * about one second.
 */
package com.my.ttsyyhc.controller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 转圈的等待进度条：一段圆弧不停旋转
 */
public class ProgressWheel extends View {

    private Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF rect = new RectF();
    /**
     * Start angle in degrees, kept in [0, 360).
     */
    private float angle;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setColor(Color.WHITE);
        barPaint.setStrokeWidth(4);
    }

    /**
     * Takes effect on the next draw, which also re-insets the arc.
     */
    public void setBarWidth(int barWidth) {
        barPaint.setStrokeWidth(barWidth);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = barPaint.getStrokeWidth() / 2;
        // Insets the arc by half the stroke so the stroke is not clipped at the view's edges.
        rect.set(half, half, getWidth() - half, getHeight() - half);
        canvas.drawArc(rect, angle, 90, false, barPaint);
        angle = (angle + 6) % 360;
        // Drawing stops once the view is not VISIBLE and resumes only when something triggers
        // another draw.
        if (getVisibility() == VISIBLE) {
            postInvalidateDelayed(16);
        }
    }
}
