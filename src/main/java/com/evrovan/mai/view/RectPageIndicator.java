/*
 * Draws one small rounded rectangle per page in a row, with the current page in selectColor and
 * widened by half a strip on each side. init sets density-based sizes, and the measure methods
 * size the view from page count, strip size and spacing. Size setters request a new layout, while
 * color and page setters only redraw.
 */
package com.evrovan.mai.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.evrovan.mai.AppContextHolder;
import com.evrovan.mai.util.AppUtil;

/**
 * Custom view that draws rounded-rectangle page indicators for a view pager
 */
public class RectPageIndicator extends View {

    private int stripWidth; // 每格的宽

    private int stripHeight;// 每格的高

    private int spacing;    // 中间件的距离

    private int pageCount;

    private int currentPage;

    private int selectColor = 0xFFFC585A;

    private int unselectColor = 0xFFFFFFFF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RectPageIndicator(Context context) {
        super(context);
        init();
    }

    public RectPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RectPageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * 初始化长宽
     */
    private void init() {
        // Defaults: 4dp square strips, 6dp apart, truncated to whole pixels.
        final float density = getResources().getDisplayMetrics().density;
        stripWidth = (int) (4.0f * density);
        stripHeight = (int) (4.0f * density);
        spacing = (int) (6.0f * density);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        requestLayout();
    }

    /**
     * Not checked against pageCount; a value outside 0..pageCount-1 leaves every strip in the
     * unselected color.
     */
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        invalidate();
    }

    public void setStripWidth(int stripWidth) {
        this.stripWidth = stripWidth;
        requestLayout();
    }

    public void setStripHeight(int stripHeight) {
        this.stripHeight = stripHeight;
        requestLayout();
    }

    public void setSelectColor(int color) {
        this.selectColor = color;
        invalidate();
    }

    public void setUnSelectColor(int color) {
        this.unselectColor = color;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (pageCount == 0) {
            return;
        }

        // Example: density 2 gives strip 8, spacing 12, delta 20. With no padding, strip i starts
        // at x = 20i + 4, and the selected strip spans 20i to 20i + 12.
        final float delta = stripWidth + spacing;
        float topY = this.getPaddingTop();

        for (int position = 0; position < pageCount; ++position) {
            // The selected strip is wider by half a strip on each side, so all strips sit half a
            // strip in.
            float leftX = position * delta + getPaddingLeft() + stripWidth / 2;
            paint.setColor((position == currentPage) ? selectColor : unselectColor);
            if(position != currentPage) {
                // Both corner radii are 1.3dp, converted on every draw.
                canvas.drawRoundRect(new RectF(leftX, topY, leftX + stripWidth, topY + stripHeight), AppUtil.dpToPx(AppContextHolder.getAppContext(), 1.3f), AppUtil.dpToPx(AppContextHolder.getAppContext(), 1.3f), paint);
            } else {
                canvas.drawRoundRect(new RectF(leftX - stripWidth / 2, topY, leftX+stripWidth+stripWidth / 2, topY + stripHeight), AppUtil.dpToPx(AppContextHolder.getAppContext(), 1.3f), AppUtil.dpToPx(AppContextHolder.getAppContext(), 1.3f), paint);
            }
        }
    }

    private int measureWidth(int measureSpec) {
        int result = 0;
        final int mode = MeasureSpec.getMode(measureSpec);
        final int size = MeasureSpec.getSize(measureSpec);

        if (MeasureSpec.EXACTLY == mode) {
            result = size;
        } else {
            // Padding, plus all strips and gaps, plus one extra strip for the selected strip's
            // widening, plus 1. Example: density 2 and 3 pages gives 24 + 24 + 8 + 1 = 57, which
            // covers a selected last strip ending at 56.
            result = getPaddingLeft() + getPaddingRight() + (pageCount * stripWidth) + (pageCount - 1) * spacing + stripWidth + 1;
            if (MeasureSpec.AT_MOST == mode) {
                result = Math.min(result, size);
            }
        }

        return result;
    }

    private int measureHeight(int measureSpec) {
        int result = 0;
        final int mode = MeasureSpec.getMode(measureSpec);
        final int size = MeasureSpec.getSize(measureSpec);

        if (MeasureSpec.EXACTLY == mode) {
            result = size;
        } else {
            // Padding plus one strip height, plus 1.
            result = 1;
            result = getPaddingTop() + getPaddingBottom() + stripHeight + result;
            if (MeasureSpec.AT_MOST == mode) {
                result = Math.min(result, size);
            }
        }
        return result;
    }
}
