/*
 * Image button that tints its image, or its background when it has no image, while pressed, and
 * fires a click on release only if the finger never left the bounds widened by touchSlop.
 * onTouchEvent runs the whole press cycle itself, and moved carries what happened during a gesture
 * from the move events to the release.
 */
package com.evrovan.mai.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageButton;

/**
 * 封装一个选中效果的ImageButton
 */
public class SelectorImageButton extends ImageButton {

    /**
     * Set once the finger leaves the widened bounds; reset at release or cancel, so it covers one
     * gesture.
     */
    private boolean moved;       // 当前点击事件是否移动过了

    private int pressedColor;    // 点击时的颜色

    private int touchSlop;       // 检测移动的门限

    public SelectorImageButton(Context context) {
        super(context);
        init();
    }

    public SelectorImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SelectorImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SelectorImageButton(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        pressedColor = Color.parseColor("#80FFFFFF");
        // 获取touch事件是否有效的门限
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * 重写父类的enable方法, 重新启用时清除按下效果
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (isEnabled() != enabled) {
            if (enabled)
                clearPressedFilter();
            super.setEnabled(enabled);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // 点击的时候开始响应
                    applyPressedFilter();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // 释放的时候就放开了
                    clearPressedFilter();
                    // 取消的触摸不算点击
                    if (event.getActionMasked() == MotionEvent.ACTION_UP)
                        performClickIfNeeded();
                    // 放开后重置移动状态
                    moved = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // 检测是否有移动, 移动过了就放弃这次touch事件
                    if (!moved)
                        onMove(event.getX(), event.getY());
                    break;
            }
        }
        // Returns true even when disabled, so this button consumes every touch and none pass to
        // views behind it.
        return true;
    }

    private void applyPressedFilter() {
        // 不为空时赋值
        final Drawable drawable = getDrawable() == null ? getBackground() : getDrawable();
        if (drawable != null)
            drawable.setColorFilter(pressedColor, PorterDuff.Mode.SRC_ATOP);
    }

    private void clearPressedFilter() {
        // 不为空时赋值
        final Drawable drawable = getDrawable() == null ? getBackground() : getDrawable();
        if (drawable != null)
            drawable.clearColorFilter();
    }

    private void onMove(float x, float y) {
        if (!isInside(x, y)) {
            moved = true;
            // Dropping the tint here shows the user the press is abandoned; performClickIfNeeded
            // then skips the click.
            clearPressedFilter();
        }
    }

    /**
     * Example: width 100 and slop 16 count x from -16 up to just under 116 as inside; x = 116
     * marks the gesture as moved.
     */
    private boolean isInside(float x, float y) {
        return !(x < -touchSlop || y < -touchSlop || x >= getWidth() + touchSlop
                || y >= getHeight() + touchSlop);
    }

    private void performClickIfNeeded() {
        if (isClickable() && !moved) {
            performClick();
        }
    }

}
