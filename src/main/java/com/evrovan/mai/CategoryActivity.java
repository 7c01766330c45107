/*
 * Shows a grid of categories as an overlay above the screen that opened it; the
 * "key_fragment_from" extra selects the mode. Mode 1 (home) shows a search bar whose prompt
 * rotates on each TickScheduler tick. Other modes show a ranking title bar. Tapping a category
 * returns its id with result code 100 and closes the screen. Tapping below the panel also closes
 * it. Every close path sends a Pingback event tagged with the page for the mode.
 */
package com.evrovan.mai;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovan.mai.adapter.CategoryAdapter;
import com.evrovan.mai.model.Category;
import com.evrovan.mai.nav.ShoppingNavManager;
import com.evrovan.mai.search.SearchActivity;
import com.evrovan.mai.util.AppUtil;
import com.evrovan.mai.util.StatusBarTint;
import com.evrovan.pingbacktool.Pingback;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class CategoryActivity extends BaseActivity implements TickScheduler.TickListener {

    private RecyclerView recyclerView;
    private CategoryAdapter adapter;
    private List<Category> categories;

    private View titleBarSearch;
    private View titleBarRank;
    private TextView searchPromptView;

    /**
     * 1 means opened from home, 2 from the penny tab, any other value from the rank page; it picks
     * the title bar, the adapter mode and the analytics page names.
     */
    private int fragmentFrom = 0;
    private int categoryIndex;


    private String keyword;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_main);
        titleBarSearch = findViewById(R.id.title_bar_search);
        titleBarRank = findViewById(R.id.title_bar_rank);
        if (titleBarSearch != null) searchPromptView = (TextView) titleBarSearch.findViewById(R.id.search_prompt);

        fragmentFrom = getIntent().getIntExtra("key_fragment_from", 0);
        // The opener passes the whole category list as a Serializable extra; an absent extra
        // leaves this null for the adapter.
        categories = (List<Category>) getIntent().getSerializableExtra("key_category_list");
        categoryIndex = getIntent().getIntExtra("key_category_index", 0);

        LinearLayout arrowLayout = (LinearLayout) findViewById(R.id.arrow_layout);
        arrowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                HashMap map = new HashMap();
                map.put("type", "up");
                if(1 == fragmentFrom){
                    map.put("page", "page_shouye");
                } else if(2 == fragmentFrom){
                    map.put("page", "page_penny");
                }else {
                    map.put("page", "page_rank");
                }
                Pingback.sendEvent("cate_arrow_click", map);
            }
        });
        // Only mode 1 reads searchHint from ShoppingNavManager, so the prompt starts on the same
        // keyword the home screen was showing.
        if (1 == fragmentFrom) {
            keyword = ShoppingNavManager.getInstance().searchHint;
            titleBarSearch.setVisibility(View.VISIBLE);
            titleBarRank.setVisibility(View.GONE);
            searchPromptView.setText(keyword);
            adapter = new CategoryAdapter(AppContextHolder.getAppContext(),
                    1, categoryIndex, 10);
            findViewById(R.id.white_bottom).setVisibility(View.VISIBLE);
        } else {
            titleBarSearch.setVisibility(View.GONE);
            titleBarRank.setVisibility(View.VISIBLE);
            adapter = new CategoryAdapter(AppContextHolder.getAppContext(),
                    2, categoryIndex, 10);
            findViewById(R.id.white_bottom).setVisibility(View.GONE);
            // Mode 2 hides the back icon and uses the penny tab name as its title; the remaining
            // modes keep the back button, which closes the screen.
            if (2 == fragmentFrom) {
                titleBarRank.findViewById(R.id.back_icon).setVisibility(View.GONE);
                ((TextView) titleBarRank.findViewById(R.id.title)).setText(getResources().getString(R.string.cheap_tab_name));
            } else {
                titleBarRank.findViewById(R.id.back_layout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                        HashMap map = new HashMap();

                        map.put("page", CategoryActivity.class.getSimpleName());
                        Pingback.sendEvent("back_arrow_click", map);
                    }
                });
            }

        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Four categories per row.
        GridLayoutManager layoutManager = new GridLayoutManager(this,
                4);
        recyclerView.setLayoutManager(layoutManager);
        View.OnClickListener itemClickListener = new CategoryItemClickListener();
        adapter.setOnItemClickListener(itemClickListener);
        adapter.setCategories(categories);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected String getPageName() {
        // Returns null, so this screen has no page name.
        return null;
    }

    public void onSearchViewClicked(View view) {
        Intent intent = new Intent(CategoryActivity.this, SearchActivity.class);
        // Re-reads the shared hint in mode 1, because ticks on other screens may have advanced it
        // since this screen's last update.
        if (1 == fragmentFrom) keyword = ShoppingNavManager.getInstance().searchHint;
        intent.putExtra("search_hint", keyword);
        intent.putExtra("from", 1);
        intent.putExtra("keyword", keyword);
        startActivity(intent);
    }

    @Override
    public void onTick() {
        // A tick can arrive while views are being torn down, so any exception from the update is
        // dropped rather than crashing the tick.
        try {
            updateSearchPrompt();
        } catch (Exception ignore) {
        }
    }

    /**
     * Advances the shared keyword index and shows the next search keyword as the prompt. With 3
     * keywords, keywordIndex 1 shows index 2 and keywordIndex 2 wraps to 0. A missing or empty list,
     * or an empty keyword, falls back to the app name. The result is stored in searchHint so other
     * screens show the same hint.
     */
    public void updateSearchPrompt() {
        if (1 == fragmentFrom) {
            List<String> searchKeywords = ShoppingNavManager.getInstance().searchKeywords;
            int index = ShoppingNavManager.getInstance().keywordIndex;
            String keyword = "";
            if (searchKeywords != null && searchKeywords.size() > 0) {
                // Checking against size - 1 before incrementing keeps index inside the list even
                // when the shared index was left larger by a shorter list.
                if (index >= searchKeywords.size() - 1) {
                    ShoppingNavManager.getInstance().keywordIndex = 0;
                    index = 0;
                } else {
                    ShoppingNavManager.getInstance().keywordIndex++;
                    index++;
                }
                keyword = searchKeywords.get(index);
            }
            if (TextUtils.isEmpty(keyword)) {
                keyword = getString(R.string.app_name);
            }
            this.keyword = keyword;
            ShoppingNavManager.getInstance().searchHint = keyword;
            if (searchPromptView != null) {
                searchPromptView.setText(keyword);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is set before the restart so the first tick after stop and start reaches
        // this screen rather than a previous holder.
        TickScheduler.getInstance().setListener(this);
        TickScheduler.getInstance().stop();
        TickScheduler.getInstance().start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The shared scheduler lets go of this screen; onResume takes it again.
        TickScheduler.getInstance().stop();
        TickScheduler.getInstance().setListener(null);
    }

    /**
     * Handles taps on grid cells; the cell's tag holds its adapter position.
     */
    public class CategoryItemClickListener implements View.OnClickListener {

        /**
         * Time of the last accepted tap, used to ignore taps that come within 1000 ms of it.
         */
        private long lastClickTime = 0;

        @Override
        public void onClick(View view) {
            if (view.findViewById(R.id.category_text) != null)
                ((TextView) view.findViewById(R.id.category_text)).setTextColor(getResources().getColor(R.color.tab_text_color));
            long now = Calendar.getInstance().getTimeInMillis();
            // With an accepted tap at 5000 ms, a tap at 5600 ms skips the result and the event but
            // still reaches finish below.
            if (now - lastClickTime > 1000) {
                lastClickTime = now;
                int position = (Integer) view.getTag();
                Category category = adapter.getCategory(position);
                String categoryText = "";
                // The analytics name prefers the category name, then its keyword, else stays
                // empty.
                if (!TextUtils.isEmpty(category.name)) {
                    categoryText = category.name;
                } else if (!TextUtils.isEmpty(category.keyword)) {
                    categoryText = category.keyword;
                }
                Intent intent = new Intent();
                intent.putExtra("bundle_cid", category.categoryId);
                // The caller reads the chosen category id from "bundle_cid" under result code 100.
                setResult(100, intent);
                HashMap map = new HashMap();
                map.put("cname", categoryText);

                if(1 == fragmentFrom){
                    map.put("page", "page_shouye.cate");
                } else if(2 == fragmentFrom){
                    map.put("page", "page_penny.cate");
                }else {
                    map.put("page", "page_rank.cate");
                }

                Pingback.sendEvent("cate_item_click", map);
            }

            // Outside the debounce check, so every tap closes the screen, including one ignored as
            // too quick.
            finish();
        }
    }

    /**
     * 判断触摸区域
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked; y is relative to this window, so a press below the panel
        // closes the screen before normal dispatch continues.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            float tappedY = ev.getY();
            if (1 == fragmentFrom) {
                // In mode 1 the panel ends at the bottom of the white_bottom strip.
                if (tappedY > findViewById(R.id.white_bottom).getBottom()) {
                    finish();
                }
            } else {
                StatusBarTint statusBarTint = new StatusBarTint(this);
                int statusHeight = statusBarTint.getStatusBarHeight();
                // Otherwise the panel height is status bar plus 88 dp of title plus the grid: with
                // a 72 px status bar, density 3 (264 px) and a 600 px grid, a press below 936 px
                // closes the screen.
                if (tappedY > statusHeight + AppUtil.dpToPxFromAppContext(88.0F) + recyclerView.getHeight()) {
                    finish();
                }
            }
        }
        // Dispatch continues even when finish was called, so views still receive the press.
        return super.dispatchTouchEvent(ev);
    }
}
