/*
 * Builds a horizontal row of equal-width tab views from a list of BottomTab items and keeps at
 * most one of them selected. setTabs stores the list and inflates one item per entry, with icons
 * and text color from ShoppingNavManager. Each item's tag holds its index, so onClick routes a tap
 * to selectTab, which updates every child's selected state and passes the matching tab to the
 * listener.
 */
package com.evrovan.mai.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovan.mai.R;
import com.evrovan.mai.model.BottomTab;
import com.evrovan.mai.nav.ShoppingNavManager;

import java.util.List;

public class NavTabBar extends LinearLayout implements View.OnClickListener {

	public interface OnTabSelectListener {
		public void onTabSelected(final BottomTab tab);
	}

	/**
	 * -1 means no tab is selected. selectTab does nothing when asked for the index it already
	 * holds, so repeated taps on one tab notify the listener once.
	 */
	private int selectedIndex = -1;
	private OnTabSelectListener tabSelectListener;

	private List<BottomTab> tabs;

	public NavTabBar(Context context) {
		super(context);
	}

	public NavTabBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTabs(final List<BottomTab> tabs) {
		this.tabs = tabs;
		buildTabs();
	}

	public void setOnTabSelectListener(final OnTabSelectListener listener) {
		this.tabSelectListener = listener;
	}

	private void buildTabs() {
		if (tabs == null || tabs.isEmpty())
			return;
		this.setOrientation(HORIZONTAL);

		// Drawables are matched to tabs by position, and a tab past the end of this list keeps the
		// layout's default icon. Only the first color list is used, for every tab's text.
		List<StateListDrawable> stateDrawables = ShoppingNavManager.getInstance().getTabDrawables();
		List<ColorStateList> stateColors = ShoppingNavManager.getInstance().getTabColors();
		final LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < tabs.size(); i++) {
			final BottomTab tab = tabs.get(i);
			final View item = inflater.inflate(R.layout.nav_tab_item, null, false);

			final ImageView icon = (ImageView) item.findViewById(R.id.nav_tab_icon);
			if (i < stateDrawables.size()) {
				icon.setImageDrawable(stateDrawables.get(i));
			}

			final TextView tv = (TextView) item.findViewById(R.id.nav_tab_name);
			if (tab != null && !TextUtils.isEmpty(tab.title)) {
				tv.setText(tab.title);
			}
			tv.setTextColor(stateColors.get(0));

			item.setTag(i);
			item.setOnClickListener(this);

			// Zero width with weight 1, plus a weight sum equal to the child count, gives each
			// item the same share: four tabs each take a quarter.
			final LayoutParams lp = new LayoutParams(0, LayoutParams.FILL_PARENT);
			lp.weight = 1;
			this.addView(item, i, lp);

		}
		this.setWeightSum(getChildCount());
	}

	public void selectTab(int newSelectIndex) {
		if (selectedIndex != newSelectIndex) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				child.setSelected(newSelectIndex == i);
			}
			selectedIndex = newSelectIndex;
			// Clearing with -1 deselects every child without a callback. An index beyond the tab
			// list also changes the selection without calling the listener.
			if (newSelectIndex >= 0 && tabSelectListener != null) {
				if (tabs.size() > newSelectIndex) {
					BottomTab tab = tabs.get(newSelectIndex);
					tabSelectListener.onTabSelected(tab);
				}
			}
		}

	}

	public void clearSelection() {
		selectTab(-1);
	}

	@Override
	public void onClick(View v) {
		int index = (Integer) v.getTag();
		selectTab(index);
	}
}
