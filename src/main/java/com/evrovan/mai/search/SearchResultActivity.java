/*
 * Shows search results for the keyword from the launching intent as five fragment pages, one per
 * sort order. Swiping is turned off, so the sort tab bar is the only way to change pages. Each
 * sort callback reads the tapped tab's tag. On initialization any tab selects the page with the
 * same index, and only tabs 0 to 2 send a Pingback event. Tab 3 also reacts to ascending and
 * descending changes, choosing page 3 or page 4. Tapping the search prompt opens SearchActivity
 * with the prompt text and closes this screen without a transition.
 */
package com.evrovan.mai.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.evrovan.mai.BaseActivity;
import com.evrovan.mai.R;
import com.evrovan.mai.util.Logger;
import com.evrovan.mai.view.NestingViewPager;
import com.evrovan.mai.view.RetainedFragmentPagerAdapter;
import com.evrovan.mai.view.tab.SortTabView;
import com.evrovan.mai.view.tab.SortTextView;
import com.evrovan.mai.view.tab.TabPageIndicator;
import com.evrovan.pingbacktool.Pingback;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchResultActivity extends BaseActivity implements TabPageIndicator.OnTabReselectedListener, TabPageIndicator.OnTabClickCallback {

    /**
     * SortPagerAdapter reads these in createItem, so pages created later take this screen's
     * values, even after another result screen was opened on top.
     */
    private String keyword;
    private String code;
    /**
     * Defaults to 0 when the intent has no search_app_action extra. It is passed unchanged to
     * every page fragment.
     */
    private int searchAppAction;

    private NestingViewPager viewPager;
    /**
     * Nothing in this class assigns it, so search_type is always sent to SearchActivity as an
     * empty string.
     */
    private String searchType = "";

    private SortTabView sortTabView;


    private SortPagerAdapter pagerAdapter;

    private TextView searchPrompt;


    private List<SortItem> sortItems = new ArrayList<SearchResultActivity.SortItem>();
    /**
     * Holds the tag of the last tab the sort listener handled. This is not always the visible
     * page: a descending price sort leaves it at 3 while page 4 is shown.
     */
    private int sortIndex = 0;
    /**
     * This class never changes it, so onTabClicked always asks for the "up" order.
     */
    private boolean sortAscending = true;

    private FragmentManager fragmentManager;

    private String from;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_search);

        disableHeader();
        fragmentManager = getSupportFragmentManager();

        // Must run before showKeyword, which writes into searchPrompt; without it that call would
        // throw a NullPointerException.
        initSearchPrompt();
        Intent intent = getIntent();
        searchAppAction = intent.getIntExtra("search_app_action", 0);

        keyword = intent.getStringExtra("keyword");
        code = intent.getStringExtra("key_code");
        showKeyword(intent);

        viewPager = (NestingViewPager) findViewById(R.id.view_pager);

        // The adapter copies sortItems when it is built, so the list must be filled first. Later
        // changes to sortItems do not reach the pager.
        initSortItems();

        pagerAdapter = new SortPagerAdapter(fragmentManager, this, sortItems);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        viewPager.setTag(0);

        // With paging off, the page changes only through the setCurrentItem calls in the sort
        // listener.
        viewPager.setPagingEnabled(false);

        sortTabView = (SortTabView) findViewById(R.id.sortTabView);


        sortTabView.setOnCheckedListener(new SortTextView.OnSortChangeListener() {
            @Override
            public void onSortInitialized(SortTextView v, int currentOrder) {
                // The tab's tag must hold an Integer. A null tag fails on unboxing, and any other
                // type fails the cast.
                sortIndex = (int) v.getTag();
                viewPager.setCurrentItem(sortIndex);
                Logger.log("SearchResultActivity", sortIndex + " ---checked");

                if (sortIndex < 3) {
                    HashMap<String, String> hashmap = new HashMap<>();
                    hashmap.put("type", sortIndex + "");
                    hashmap.put("order", "desc");
                    Pingback.sendEvent("sort_tab_click", hashmap);
                }

            }

            @Override
            public void onSortAscending(SortTextView v, int currentOrder) {
                sortIndex = (int) v.getTag();
                // Only the price tab, index 3, reacts to order changes; ascending shows page 3,
                // whose item sorts price "up".
                if (sortIndex == 3) {

                    viewPager.setCurrentItem(sortIndex);
                    Logger.log("SearchResultActivity", sortIndex + " ---asc");

                    HashMap<String, String> hashmap = new HashMap<>();
                    hashmap.put("type", sortIndex + "");
                    hashmap.put("order", "asc");
                    Pingback.sendEvent("sort_tab_click", hashmap);
                }
            }

            @Override
            public void onSortDescending(SortTextView v, int currentOrder) {
                sortIndex = (int) v.getTag();

                if (sortIndex == 3) {
                    // the descending price sort lives on page 4
                    viewPager.setCurrentItem(4);
                    Logger.log("SearchResultActivity", sortIndex + " ---des");

                    HashMap<String, String> hashmap = new HashMap<>();
                    hashmap.put("type", sortIndex + "");
                    hashmap.put("order", "desc");
                    Pingback.sendEvent("sort_tab_click", hashmap);
                }
            }
        });

        from = intent.getStringExtra("from");

        if (!TextUtils.isEmpty(from)) {
            // Appends the URL-encoded keyword, for example from "home" with keyword "a b" becomes
            // "home_a+b". A non-empty from therefore needs a non-null keyword, because encode
            // throws on null.
            from = from + "_" + URLEncoder.encode(keyword);
        }
        findViewById(R.id.left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This finish is the overridden one, so the screen closes with no exit animation
                // before the back event is sent.
                finish();
                HashMap<String, String> hashMap = new HashMap();
                hashMap.put("page", SearchResultActivity.class.getSimpleName());
                Pingback.sendEvent("back_arrow_click", hashMap);
            }
        });

        // Runs on every onCreate, so a recreated activity sends enterPage again.
        HashMap<String, String> hashMap = new HashMap();
        hashMap.put("page", SearchResultActivity.class.getSimpleName());
        Pingback.sendEvent("enterPage", hashMap);
    }


    private void showKeyword(Intent intent) {
        // With no keyword, the prompt keeps the text set by the layout.
        if (null != intent && !TextUtils.isEmpty(keyword)) {
            searchPrompt.setText(keyword);
        }
    }

    private void initSearchPrompt() {
        searchPrompt = (TextView) this.findViewById(R.id.search_prompt);
        searchPrompt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
                intent.putExtra("keyword", searchPrompt.getText()
                        .toString());
                intent.putExtra("from", 2);
                intent.putExtra("search_type", searchType);
                startSearchActivity(intent);
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    private void startSearchActivity(Intent intent) {
        startActivity(intent);
        // Calls the superclass finish directly, then drops the transition by hand, so
        // SearchActivity replaces this screen without animation.
        super.finish();
        overridePendingTransition(0, 0);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected String getPageName() {
        return null;
    }


    /**
     * The index matches the item's position in sortItems and is also the pager page. The order is
     * "up" or "down", and an empty sortField marks the default sort.
     */
    public class SortItem {
        public int index;
        public String title;
        public String order;
        public String sortField;


        public SortItem(String title, int index, String field, String order) {
            this.index = index;
            this.title = title;
            this.order = order;
            this.sortField = field;
        }
    }

    private class SortPagerAdapter extends
            RetainedFragmentPagerAdapter {
        private Context context;
        private List<SearchResultActivity.SortItem> items;


        public SortPagerAdapter(FragmentManager fm, Context context,
                                List<SearchResultActivity.SortItem> items) {
            super(fm);
            this.context = context;
            // Copies the list, so getCount stays at the size it had when the adapter was built,
            // five pages here.
            this.items = new ArrayList<>();
            this.items.addAll(items);
        }

        /**
         * Each page's fragment gets its sort field, order, and this screen's keyword, code and
         * search action.
         */
        @Override
        protected Fragment createItem(int position) {
            // The page position is used directly as the list index, so pages and sortItems must
            // keep the same order.
            SearchResultActivity.SortItem item = items
                    .get(position);
            Bundle args = new Bundle();
            args.putString("key_sort_type", item.sortField);
            args.putString("key_sort_order", item.order);
            args.putInt("search_app_action", searchAppAction);
            args.putString("keyword", keyword);
            args.putString("key_code", code);
            return Fragment.instantiate(context,
                    AppSearchResultFragment.class.getName(), args);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return items.get(position).title;
        }


        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }
    }

    /**
     * Builds five items, and the two price entries differ only in order: page 3 sorts price "up"
     * and page 4 sorts price "down". The sort listener relies on exactly this layout.
     */
    public void initSortItems() {
        if (sortItems != null) {
            sortItems.clear();
            SortItem item = new SortItem("综合", 0, "", "down");
            sortItems.add(item);
            item = new SortItem("销量", 1, "vol", "down");
            sortItems.add(item);
            item = new SortItem("折扣", 2, "discount", "down");
            sortItems.add(item);
            item = new SortItem("价格", 3, "price", "up");
            sortItems.add(item);

            item = new SortItem("价格", 4, "price", "down");
            sortItems.add(item);
        }
    }

    @Override
    public void onTabClicked(int position) {
        Bundle args = new Bundle();
        args.putString("key_sort_type", "price");
        args.putString("key_sort_order", sortAscending ? "up" : "down");
        Fragment.instantiate(this,
                AppSearchResultFragment.class.getName(), args);
    }

    @Override
    public void onTabReselected(int position) {

    }

    /**
     * Does the same as the search prompt's click listener: it reopens SearchActivity with the
     * current prompt text and closes this screen.
     */
    public void onSearchViewClicked(View view) {
        Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
        intent.putExtra("keyword", searchPrompt.getText().toString());
        intent.putExtra("from", 2);
        intent.putExtra("search_type", searchType);
        startSearchActivity(intent);
    }
}
