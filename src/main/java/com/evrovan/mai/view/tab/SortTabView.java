/*
 * Ties the SortTextView children of one inflated row together so that one is selected at a time,
 * and routes taps to sort callbacks. The constructor only counts the children.
 * setOnCheckedListener must run before any tab is used, because it fills the tabs array, attaches
 * click handlers and selects the first tab.
 */
package com.evrovan.mai.view.tab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evrovan.mai.R;

public class SortTabView extends FrameLayout {

    private LinearLayout container;
    private SortTextView[] tabs;
    private int tabCount;
    private int selectedIndex;


    public SortTabView(Context context) {
        this(context, null);
    }

    public SortTabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SortTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_sort_tab, this);
        container = (LinearLayout) this.getChildAt(0);
        selectedIndex = 0;
        tabCount = container.getChildCount();
        // Sized here but filled only in setOnCheckedListener.
        tabs = new SortTextView[tabCount];
    }

    public void setOnCheckedListener(final SortTextView.OnSortChangeListener listener) {
        for (int i = 0; i < tabCount; i++) {
            tabs[i] = (SortTextView) container.getChildAt(i);
            final int position = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the selected tab flips it between ascending and descending. Tapping
                    // another tab resets every tab silently, since no listener is passed, then
                    // selects the tapped one, which fires onSortInitialized and onSortAscending.
                    // For example, with tab 0 selected, tapping tab 2 selects it ascending, and
                    // tapping tab 2 again reports descending.
                    if (position == selectedIndex) {
                        tabs[position].toggleSort(listener);
                    } else {
                        for (int i = 0; i < tabCount; i++) {
                            tabs[i].setState(SortTextView.DEFAULT_STATE, null);
                        }
                        tabs[position].setState(SortTextView.ASC_STATE, listener);
                        selectedIndex = position;
                    }
                }
            });

            tabs[i].setTag(i);
            // Only the last tab shows an arrow.
            if (i != tabCount - 1) {
                tabs[i].setImageViewVisibilety(GONE);
            } else {
                tabs[i].setState(SortTextView.DEFAULT_STATE, null);
                tabs[i].setImageViewVisibilety(VISIBLE);
            }
        }
        // Highlights the starting tab without callbacks, because the listener is null.
        tabs[selectedIndex].setState(SortTextView.ASC_STATE, null);
    }
}
