/*
 * Lays children out left to right in rows, starting a new row when the next child would cross the
 * right padding. onMeasure runs this wrap pass to find the total height, and onLayout repeats it
 * to place each child, so both must keep the same rule. Both 10 dp gaps are set once at
 * construction.
 */
package com.evrovan.mai.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.evrovan.mai.util.AppUtil;

/**
 * 瀑布流布局
 */
public class StaggeredGridLayout extends ViewGroup {
    /**
     * 水平间距
     */
    private int horizontalSpacing;
    /**
     * 垂直间距
     */
    private int verticalSpacing;

    public StaggeredGridLayout(Context context) {
        super(context);
        initSpacing(context);
    }

    public StaggeredGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSpacing(context);
    }

    public StaggeredGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSpacing(context);
    }

    private void initSpacing(Context context) {
        verticalSpacing = AppUtil.dpToPx(context, 10.0F);
        horizontalSpacing = AppUtil.dpToPx(context, 10.0F);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // One pixel is taken off the resolved width, and that reduced width becomes the measured
        // width, so onLayout sees the same value. Under an UNSPECIFIED spec, resolveSize returns
        // 0, which gives -1.
        int width = resolveSize(0, widthMeasureSpec) - 1;

        int xpos = getPaddingLeft();
        int ypos = getPaddingTop();
        int maxBottom = 0;
        int lineHeight = 0;

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                int childw = child.getMeasuredWidth();
                int childh = child.getMeasuredHeight();

                // With 10 px spacing, no padding and a width of 299, three 100 px children go as
                // follows: the first two sit at x = 0 and 110, and the third would end at 320, so
                // it starts a new row.
                if (xpos + childw + getPaddingRight() > width) {
                    xpos = getPaddingLeft();
                    ypos += lineHeight + verticalSpacing;
                    lineHeight = childh;
                } else {
                    lineHeight = Math.max(childh, lineHeight);
                }
                xpos += childw + horizontalSpacing;
            }
        }
        // The height is the top of the last row plus that row's tallest child and the bottom
        // padding, then limited by the height spec.
        maxBottom = ypos + lineHeight + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(maxBottom, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width = right - left;
        int xpos = getPaddingLeft();
        int ypos = getPaddingTop();
        int maxChildHeight = 0;
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                int childw = child.getMeasuredWidth();
                int childh = child.getMeasuredHeight();
                // Repeats the row-breaking rule of onMeasure so rows stay where measurement put
                // them: a row is as tall as its own tallest child.
                if (xpos + childw + getPaddingRight() > width) {
                    xpos = getPaddingLeft();
                    ypos += maxChildHeight + verticalSpacing;
                    maxChildHeight = childh;
                }
                maxChildHeight = Math.max(childh, maxChildHeight);
                child.layout(xpos, ypos, xpos + childw, ypos + childh);
                xpos += childw + horizontalSpacing;
            }
        }
    }
}
