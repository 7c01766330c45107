/*
 * Draws one tab per ViewPager page inside a horizontally scrolling LinearLayout and keeps the
 * selection in step both ways. A tab click calls setCurrentItem, which moves the pager. A swipe
 * arrives through onPageSelected, which also calls setCurrentItem. The strip registers itself as a
 * page-change listener on the pager and forwards every event to one optional outer listener.
 * setViewPager must come first, since notifyDataSetChanged and setCurrentItem read viewPager
 * directly.
 */
package com.evrovan.mai.view.tab;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovan.mai.R;
import com.evrovan.mai.util.AppUtil;

/**
 * Horizontal strip of tabs bound to a ViewPager. One TextView per page, titled by the adapter's
 * getPageTitle; the tab of the current page is selected and coloured.
 */
public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {
    private LinearLayout tabLayout;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Told when the user clicks the tab of the page that is already current.
     */
    private OnTabReselectedListener reselectedListener;
    private OnTabClickCallback clickCallback;
    /**
     * The last index passed to setCurrentItem. The posted scroll reads it when it runs, so several
     * quick calls all scroll to the latest tab.
     */
    private int selectedIndex;

    /**
     * One listener is shared by all tabs, and each tab's index comes from the Integer tag set in
     * notifyDataSetChanged.
     */
    private final OnClickListener tabClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Read before setCurrentItem moves the pager; read afterwards, it would always equal
            // newIndex and every click would count as a reselect.
            int oldIndex = viewPager.getCurrentItem();
            int newIndex = (Integer) view.getTag();
            setCurrentItem(newIndex);
            // 点击当前 tab 视为重选
            if (oldIndex == newIndex && reselectedListener != null) {
                reselectedListener.onTabReselected(newIndex);
            }
            // Runs for every click, reselect or not, after the selection has moved.
            if (clickCallback != null) {
                clickCallback.onTabClicked(newIndex);
            }
        }
    };

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // The scroll view's single child holds the tabs. It wraps its width so it can grow wider
        // than the screen and scroll, and it fills the height.
        tabLayout = new LinearLayout(context);
        addView(tabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Binds the strip to the pager and rebuilds the tabs from its adapter.
     */
    public void setViewPager(ViewPager pager) {
        // Moves this listener from the old pager to the new one so a previous pager stops sending
        // events. Binding the same pager again only rebuilds the tabs.
        if (viewPager != pager) {
            if (viewPager != null) {
                viewPager.removeOnPageChangeListener(this);
            }
            viewPager = pager;
            viewPager.addOnPageChangeListener(this);
        }
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setOnTabReselectedListener(OnTabReselectedListener listener) {
        reselectedListener = listener;
    }

    public void setOnTabClickCallback(OnTabClickCallback callback) {
        clickCallback = callback;
    }

    public void notifyDataSetChanged() {
        // Rebuilds from scratch: it drops every old tab and makes one TextView per adapter page,
        // tagged 0 to count-1. Call it again when the page count or titles change.
        tabLayout.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        // 12 dp of padding on each side, converted to pixels once for all tabs.
        int padding = AppUtil.dpToPx(getContext(), 12);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, 0, padding, 0);
            tab.setTag(i);
            tab.setOnClickListener(tabClickListener);
            tabLayout.addView(tab, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Re-applies the selection so the new tabs show the pager's current page styled and
        // scrolled into view.
        setCurrentItem(viewPager.getCurrentItem());
    }

    /**
     * Moves the pager to item and marks its tab, scrolling the strip so the tab is centred.
     */
    public void setCurrentItem(int item) {
        // Calling this can fire onPageSelected, which comes back here with the same index and
        // repeats the same styling.
        viewPager.setCurrentItem(item);
        selectedIndex = item;
        // Only the tab at item gets the selected state and tab_text_color, and every other tab
        // gets color_blank. An item outside 0 to count-1 leaves no tab marked.
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            TextView tab = (TextView) tabLayout.getChildAt(i);
            tab.setSelected(i == item);
            tab.setTextColor(getResources().getColor(i == item ? R.color.tab_text_color : R.color.color_blank));
        }
        // The scroll is posted so it runs after layout, because tabs just added have no position
        // or width yet. Example: a strip 1080 px wide with a tab at left 900 and width 200 gives x
        // = 900 - (1080 - 200) / 2 = 460, which centres the tab. HorizontalScrollView clamps x to
        // its scroll range.
        post(new Runnable() {
            @Override
            public void run() {
                View tab = tabLayout.getChildAt(selectedIndex);
                // getChildAt returns null for an index past the tabs, and then nothing scrolls.
                if (tab != null) {
                    smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
                }
            }
        });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // These three callbacks forward to the single listener set through
        // setOnPageChangeListener, if there is one.
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Swipes land here, and the strip restyles itself before the outer listener hears about
        // the page.
        setCurrentItem(position);
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    public interface OnTabReselectedListener {
        void onTabReselected(int position);
    }

    public interface OnTabClickCallback {
        void onTabClicked(int position);
    }
}
