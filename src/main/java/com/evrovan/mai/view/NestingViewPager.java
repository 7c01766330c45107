/*
 * ViewPager that lets a nested ViewPager take horizontal drags until the nested one reaches its
 * first or last page, and whose own paging can be switched off. ViewPager asks canScroll whether a
 * child can scroll by dx; true leaves the drag to the child.
 */
package com.evrovan.mai.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class NestingViewPager extends ViewPager {
    private boolean pagingEnabled = true;

    public NestingViewPager(Context context) {
        super(context);
    }

    public NestingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View view, boolean checkV, int dx, int x, int y) {

        // Only children get the page-edge rule; the pager itself uses the default check.
        if (view != this) {
            //判断嵌套的滚动
            boolean result = false;
            int currentItem = -1;
            int totalItem = -1;
            if (view instanceof ViewPager) {
                ViewPager pager = (ViewPager) view;
                if (pager.getAdapter() != null) {
                    currentItem = pager.getCurrentItem();
                    totalItem = pager.getAdapter().getCount();
                }
            }
            if (view instanceof NestingViewPager) {
                NestingViewPager pager = (NestingViewPager) view;
                if (pager.getAdapter() != null) {
                    currentItem = pager.getCurrentItem();
                    totalItem = pager.getAdapter().getCount();
                }
            }

            //不是需要判断滚动的ViewPager 返回默认super的处理
            if (currentItem == -1 && totalItem == -1)
                result = super.canScroll(view, checkV, dx, x, y);
            else
                result = !(currentItem == 0 && dx > 0 || currentItem == totalItem - 1 && dx < 0);
            return result;
        }
        return super.canScroll(view, checkV, dx, x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When disabled, this pager neither intercepts nor handles touches, so they all stay with
        // its children.
        return (pagingEnabled && super.onTouchEvent(ev));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return (pagingEnabled && super.onInterceptTouchEvent(ev));
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
