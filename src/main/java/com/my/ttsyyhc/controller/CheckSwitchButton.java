/*
 * Draws the switch itself: a rounded track as tall as the view, grey when unchecked, green when
 * checked and light grey when disabled, with a white knob at the left or right end. Clicking to
 * toggle comes from CompoundButton.
 */
package com.my.ttsyyhc.controller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * 开关按钮：点击切换选中状态，画出轨道和滑块
 */
public class CheckSwitchButton extends CompoundButton {

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF rect = new RectF();

    public CheckSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With w=100 and h=40, the corner radius is 20, the knob centre is at x 20 or 80, and the
        // knob radius is 18.
        float h = getHeight();
        float w = getWidth();
        rect.set(0, 0, w, h);
        paint.setColor(!isEnabled() ? Color.LTGRAY : isChecked() ? Color.rgb(0x4c, 0xaf, 0x50) : Color.GRAY);
        canvas.drawRoundRect(rect, h / 2, h / 2, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(isChecked() ? w - h / 2 : h / 2, h / 2, h / 2 - 2, paint);
    }
}
