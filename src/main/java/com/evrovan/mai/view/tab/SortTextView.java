/*
 * Shows one sort column label with an arrow and keeps its sort state as default, ascending or
 * descending, reporting changes to an OnSortChangeListener. SortTabView switches tabs through
 * setState and flips the selected tab through toggleSort. Apart from the default case, both change
 * the arrow image only when a listener is passed. A call with null sets just the state and, for
 * setState, the text color.
 */
package com.evrovan.mai.view.tab;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovan.mai.R;

public class SortTextView extends FrameLayout {
    public static final int DEFAULT_STATE = 0;
    public static final int ASC_STATE = 1;
    public static final int DESC_STATE = 2;

    private TextView textView;
    private ImageView arrowView;
    private String text;
    /**
     * Holds one of DEFAULT_STATE, ASC_STATE or DESC_STATE as set by setState and toggleSort. It is
     * 0, the default state, until one of them runs.
     */
    private int state;

    public SortTextView(Context context) {
        this(context, null);
    }

    public SortTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SortTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.view_sort_text, this);

        textView = (TextView)findViewById(R.id.tv_tab_name_sort_tab);
        arrowView = (ImageView)findViewById(R.id.iv_arrow_sort_tab);

        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.SortTextView,
                defStyleAttr, 0);
        // The label comes from android:text. When it is absent, the layout's text stays.
        text = ta.getString(R.styleable.SortTextView_android_text);
        if (text != null) {
            textView.setText(text);
        }
        // The TypedArray is recycled once the label has been read.
        ta.recycle();
    }

    public void setState(int state, OnSortChangeListener listener) {
        this.state = state;
        // Every non-default state, DESC_STATE included, is handled the same way: red text and,
        // with a listener, the ascending arrow plus onSortInitialized followed by onSortAscending.
        if (state == DEFAULT_STATE) {
            textView.setTextColor(Color.BLACK);
            arrowView.setImageResource(R.drawable.sort_tab_normal);
        } else {
            textView.setTextColor(Color.parseColor("#eb4d42"));
            if (listener != null) {
                arrowView.setImageResource(R.drawable.sort_tab_asc);
                listener.onSortInitialized(this, this.getId());
                listener.onSortAscending(this, this.getId());
            }
        }
    }

    public int getState() {
        return state;
    }

    public void toggleSort(OnSortChangeListener listener) {
        // From ASC the tab moves to DESC. From DEFAULT or DESC it moves to ASC.
        if ( this.state == ASC_STATE) {
            this.state = DESC_STATE;
            if (listener != null) {
                arrowView.setImageResource(R.drawable.sort_tab_des);
                listener.onSortDescending(this, this.getId());
            }
        } else {
            this.state = ASC_STATE;
            if (listener != null) {
                arrowView.setImageResource(R.drawable.sort_tab_asc);
                listener.onSortAscending(this, this.getId());
            }
        }
    }

    public String getText() {
        return textView.getText().toString();
    }

    public void setImageViewVisibilety(int visible) {
        arrowView.setVisibility(visible);
    }
    /**
     * 监听排序状态变化
     */
    public interface OnSortChangeListener {
        /**
         * The viewId passed is the tab's own getId(). This callback fires only from setState,
         * always just before onSortAscending.
         */
        void onSortInitialized(SortTextView sortTextView, int viewId);
        void onSortAscending(SortTextView sortTextView, int viewId);
        void onSortDescending(SortTextView sortTextView, int viewId);

    }


}
