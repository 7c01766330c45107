/*
 * Shows the category tabs of one first-level code in a TabPageIndicator over a nested pager whose
 * pages are CategoryFragment instances. initViews reads the code and sets the title bar, then
 * calls loadCategories, which fills the shared categories list from the cached ShoppingNavManager
 * config or a getCatTabs fetch. showContent turns that list into a fresh tracker and adapter. The
 * pager's tag carries the current position between the page-change listener and the message-500
 * handler that hotsale pages use to move on, and the arrow opens CategoryActivity, whose result
 * selects a tab.
 */
package com.evrovan.mai.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovan.mai.AppContextHolder;
import com.evrovan.mai.CategoryActivity;
import com.evrovan.mai.R;
import com.evrovan.mai.model.Category;
import com.evrovan.mai.model.CategoryConfig;
import com.evrovan.mai.network.ApiClient;
import com.evrovan.mai.nav.ShoppingNavManager;
import com.evrovan.mai.util.Logger;
import com.evrovan.mai.view.LoadingView;
import com.evrovan.mai.view.NestingViewPager;
import com.evrovan.mai.view.RetainedFragmentPagerAdapter;
import com.evrovan.mai.view.tab.TabPageIndicator;
import com.evrovan.pingbacktool.Pingback;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hosts one pager of category tabs. The tab list is the category found for categoryCode, followed
 * by every entry of the config's categoryTabs.
 */
public class FirstCategoryTabFragment extends BaseFragment implements TabPageIndicator.OnTabReselectedListener, TabPageIndicator.OnTabClickCallback {
    private View rootView;

    private FrameLayout homeTabLayout;
    private TabPageIndicator tabIndicator;
    private NestingViewPager viewPager;
    private CategoryPagerAdapter pagerAdapter;

    private View titleBarFrame;
    private View titleBarPenny;
    private View tabLayout;
    private LoadingView loadingView;

    /**
     * Filled in place by loadCategories and never replaced; it is also the list sent to
     * CategoryActivity and the one onActivityResult and getNextCategoryName search.
     */
    private List<Category> categories = new ArrayList<>(); // tab 的列表
    private PageEnterTracker pageTracker; // 页面进入 tracker
    private int selectedPosition = -1;
    /**
     * Null when no arguments were given; then the penny title bar shows, the tracker builds no
     * names and pages get no category code, which CategoryFragment treats as a home page.
     */
    private String categoryCode;
    /**
     * Last selected pager position, passed to CategoryActivity as the start index; unlike the tag
     * it is not reset by showContent.
     */
    private int currentIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept across onCreateView calls, so the views are found and wired only
        // once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_home_tab, container, false);
            initViews(rootView);
        }
        return rootView;
    }

    public void initViews(View view) {
        titleBarFrame = view.findViewById(R.id.title_bar_frame);
        // The frame title bar is always hidden; only the penny bar or no bar is shown.
        titleBarFrame.setVisibility(View.GONE);
        titleBarPenny = view.findViewById(R.id.title_bar_penny);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Only the code is read; without arguments it stays null.
            categoryCode = arguments.getString("key_first_category_code");
        }
        // "hotsale" hides the penny title bar. Every other code shows it without a back icon and
        // with the cheap tab name.
        if ("hotsale".equals(categoryCode)){
            titleBarPenny.setVisibility(View.GONE);
        } else {
            titleBarPenny.setVisibility(View.VISIBLE);
            titleBarPenny.findViewById(R.id.back_icon).setVisibility(View.GONE);
            TextView title = (TextView) titleBarPenny.findViewById(R.id.title);
            // Every code except hotsale, 9kuai9 and null included, gets the same cheap tab title.
            title.setText(getResources().getString(R.string.cheap_tab_name));
        }
        // Visible from the start; showContent or a successful reload hides it, and showError puts
        // it back with an error.
        loadingView = (LoadingView) view.findViewById(R.id.loading_view);
        loadingView.setVisibility(View.VISIBLE);
        loadingView.setReloadDataListener(new LoadingView.OnReloadListener() {
            @Override
            public void onReload() {
                // Only a response whose firstCategory holds categoryCode counts as success. Anything
                // else, including a transport failure, returns to the error state.
                ApiClient.getApiService().getCatTabs().enqueue(new Callback<CategoryConfig>() {
                    @Override
                    public void onResponse(Call<CategoryConfig> call, Response<CategoryConfig> response) {
                        if (response != null && response.body() != null
                                && response.body().findCategoryByCode(categoryCode) != null) {
                            // Success hides the loading view and shows the pager before the tabs
                            // are rebuilt.
                            loadingView.setVisibility(View.GONE);
                            viewPager.setVisibility(View.VISIBLE);
                            // Storing the config first makes loadCategories take its cached
                            // branch, so the tabs are rebuilt at once rather than through a second
                            // request.
                            ShoppingNavManager.getInstance().config = response.body();
                            loadCategories();
                            showContent(rootView);
                        } else {
                            // A reply without a matching category leaves the error view up for
                            // another retry.
                            showError();
                        }
                    }

                    @Override
                    public void onFailure(Call<CategoryConfig> call, Throwable t) {
                        showError();
                    }
                });
            }
        });

        homeTabLayout = (FrameLayout) view.findViewById(R.id.home_tab_layout);
        // The home tab layout stays hidden until tabs exist; the end of initViews or showContent
        // makes it visible.
        homeTabLayout.setVisibility(View.GONE);
        tabLayout = view.findViewById(R.id.tab_layout);
        tabLayout.setVisibility(View.VISIBLE);
        tabIndicator = (TabPageIndicator) view.findViewById(R.id.fragments_tab);
        viewPager = (NestingViewPager) view.findViewById(R.id.nesting_pager);

        // 加载tab数据
        loadCategories();
        // 埋点
        pageTracker = new PageEnterTracker(categories);
        // The adapter copies the list when it is built. Later changes to categories reach the
        // pager only through the new adapter that showContent builds.
        pagerAdapter = new CategoryPagerAdapter(getChildFragmentManager(), getActivity(), categories);
        // With a cached config, loadCategories has already run showContent with a filled list, and
        // the tracker and adapter made here from the same list replace those. Without one, this
        // adapter starts with no pages.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        // The pager's tag holds the current position as an Integer. getCurrentTabPosition and the
        // handler read it back by cast, so it must be set before either runs.
        viewPager.setTag(0);

        tabIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // getCurrentTabPosition still returns the previous position here, so onPageLeave
                // goes to the page being left.
                leaveTab(getCurrentTabPosition());
                // selectTab runs before the tag is updated, so page-entry logging sees the new
                // position and the tag still holds the old one.
                selectTab(position);
                // The tag now matches the selected page for the next change and for message 500.
                viewPager.setTag(position);

                if (selectedPosition != -1 && position != selectedPosition) {
                    selectedPosition = -1;
                }
                // currentIndex is the start index handed to CategoryActivity.
                currentIndex = position;
            }
        });

        tabIndicator.setViewPager(viewPager);
        tabIndicator.setOnTabReselectedListener(this);
        tabIndicator.setOnTabClickCallback(this);
        // Logs entry for tab 0, which starts selected.
        pageTracker.trackPageEnter(0);

        ImageView arrowImageView = (ImageView) view.findViewById(R.id.arrow_layout);
        arrowImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens CategoryActivity with the tabs in their current order. The chosen tab
                // comes back through onActivityResult.
                Intent intent = new Intent(AppContextHolder.getAppContext(),CategoryActivity.class);
                // 原始顺序 传递给 CategoryActivity
                intent.putExtra("key_category_list", (Serializable) categories);
                // The list extra above is the ArrayList created with the field, so the
                // Serializable cast holds; the index is the last selected position.
                intent.putExtra("key_category_index", currentIndex);
                // Event parameters for the arrow click: type is always "down" and page follows the
                // code below.
                Map<String , String > map = new HashMap<>();
                map.put("type","down");
                // "9kuai9" maps to page_penny and origin 2. Every other code, hotsale included,
                // maps to page_rank and origin 3.
                if ("9kuai9".equals(categoryCode)) {
                    // 9块9
                    map.put("page","page_penny");
                    intent.putExtra("key_fragment_from", 2);
                } else {
                    //热销
                    map.put("page","page_rank");
                    intent.putExtra("key_fragment_from", 3);
                }
                // Request code 100; onActivityResult ignores the request code and acts on result
                // code 100.
                startActivityForResult(intent,100);
                Pingback.sendEvent("cate_arrow_click",map);
            }
        });
        // When the config was not cached, the fetch is still pending here, so the list is empty
        // and the error state shows. The response later calls showContent to bring the tabs back.
        if (categories == null || categories.size() == 0) {
            showError();
        } else {
            tabLayout.setVisibility(View.VISIBLE);
            // With a cached config the list is already filled, so both tab layouts are shown.
            homeTabLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns false when there is no adapter, when the page has not been created yet, or when it
     * is not a BaseFragment.
     */
    private boolean leaveTab(int position) {
        if (pagerAdapter != null) {
            Fragment fragment = pagerAdapter.getCachedFragment(position);
            if (fragment != null && fragment instanceof BaseFragment) {
                // The page's own result is passed back; the page-change listener ignores it.
                return ((BaseFragment) fragment).onPageLeave();
            }
        }
        return false;
    }

    /**
     * Page entry is logged whether or not the page exists yet. Only an existing BaseFragment page
     * is activated, and its result is returned.
     */
    private boolean selectTab(int position) {
        if (pagerAdapter != null) {
            Fragment fragment = pagerAdapter.getCachedFragment(position);
            if (fragment != null && fragment instanceof BaseFragment) {
                pageTracker.trackPageEnter(position);
                return ((BaseFragment) fragment).onPageEnter();
            }
            pageTracker.trackPageEnter(position);
        }
        return false;
    }

    private int getCurrentTabPosition() {
        // Unboxing throws if the tag was never set. initViews and showContent set it to 0 before
        // any page change can fire.
        return  (int) viewPager.getTag();
    }

    /**
     * Builds one analytics page name per non-null category, for example "page_penny.A" under
     * "9kuai9" or "page_rank.A" under "hotsale". For any other code the list stays empty and
     * nothing is logged.
     */
    class PageEnterTracker {
        /**
         * Referrer per position; ref_page is sent only for positions with an entry here.
         */
        private SparseArray<String> pageReferrers = new SparseArray<>();
        /**
         * Names in tab order with null categories skipped; empty unless the code is 9kuai9 or
         * hotsale.
         */
        private List<String> pageNames = new ArrayList<>();

        public PageEnterTracker(List<Category> categories) {
            for (int i = 0; i < categories.size(); i++) {
                if (categories.get(i) == null) continue;
                String categoryName = categories.get(i).name;
                // The code is read from the outer fragment when the tracker is built, so one
                // tracker names every tab with the same prefix.
                if ("9kuai9".equals(categoryCode)) {
                    pageNames.add("page_penny." + categoryName);
                } else if ("hotsale".equals(categoryCode)) {
                    pageNames.add("page_rank." + categoryName);
                }
            }
        }

        public void trackPageEnter(int position) {
            // Positions past the end of the name list are ignored. This covers the empty list and
            // tab lists containing null entries.
            if (position >= pageNames.size()) return;
            Map<String, String> map = new HashMap<>();
            // Example: under 9kuai9 with tabs A and B, position 1 sends enterPage with page
            // "page_penny.B".
            map.put("page", pageNames.get(position));
            String referrer = pageReferrers.get(position);
            if (referrer != null) {
                map.put("ref_page", referrer);
            }
            // One event per call; the same position entered twice is logged twice.
            Pingback.sendEvent("enterPage", map);
        }
    }

    @Override
    public void onTabReselected(int position) {
    }

    @Override
    public void onTabClicked(int index) {
    }

    /**
     * Builds the tab list synchronously from a cached config. If firstCategory or categoryTabs is
     * missing, it fetches the config, caches it and builds the list when the response arrives.
     */
    public void loadCategories() {
        CategoryConfig config = ShoppingNavManager.getInstance().config;
        // A config missing either part counts as not cached and is fetched again; a cached config
        // lacking only the categoryCode entry goes to the error state without a fetch.
        if (config == null || config.firstCategory == null || config.categoryTabs == null) {
            ApiClient.getApiService().getCatTabs().enqueue(new Callback<CategoryConfig>() {
                @Override
                public void onResponse(Call<CategoryConfig> call, Response<CategoryConfig> response) {
                    // A reply without the category list or the categoryCode category is an error.
                    if (response != null && response.body() != null && response.body().categoryTabs != null
                            && response.body().findCategoryByCode(categoryCode) != null) {
                        // 首次走到这里的话，需要缓存一份，再展示
                        ShoppingNavManager.getInstance().config = response.body();
                        // Read back from the manager so both branches build from the stored
                        // config.
                        CategoryConfig config = ShoppingNavManager.getInstance().config;
                        // Example: code A with categoryTabs [B, C] gives the tab list [A, B, C].
                        categories.clear();
                        // The category for categoryCode always comes first. getNextCategoryName
                        // wraps back to this entry.
                        categories.add(config.findCategoryByCode(categoryCode));
                        // The tab entries are the same Category objects held by the cached config.
                        categories.addAll(config.categoryTabs);
                        for (Category category : categories) {
                            try {
                                // Names are decoded in place on the shared config's Category
                                // objects, once, however often they are read. UTF-8 is always
                                // supported, so the catch is not expected to run.
                                category.decodeName();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        showContent(rootView);
                    } else {
                        showError();
                    }
                }

                @Override
                public void onFailure(Call<CategoryConfig> call, Throwable t) {
                    // Any transport failure ends in the same error state as a rejected reply.
                    showError();
                }
            });
        } else {
            // 已经缓存了数据
            if (config.findCategoryByCode(categoryCode) != null) {
                categories.clear();
                categories.add(config.findCategoryByCode(categoryCode));
                categories.addAll(config.categoryTabs);
                for (Category category : categories) {
                    try {
                        category.decodeName();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                showContent(rootView);
            } else {
                showError();
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This switches on the result code, not the request code. Result 100 carries "bundle_cid",
        // and the first tab with that categoryId is selected. With no match, or a missing extra
        // (read as 0), the tab stays unchanged.
        switch (resultCode){
            case 100:
                // Example: with tabs whose ids are 5, 7 and 9 and bundle_cid 7, the loop stops at
                // i = 1 and both pager and indicator move to tab 1.
                int id = data.getIntExtra("bundle_cid", 0);
                int i = 0;
                for (Category category : categories){
                    if (category.categoryId == id){
                        viewPager.setCurrentItem(i);
                        // The indicator is moved and refreshed along with the pager so its
                        // highlight matches.
                        tabIndicator.setCurrentItem(i);
                        tabIndicator.notifyDataSetChanged();
                        break;
                    }
                    i++;
                }
                break;
        }
    }

    /**
     * Keeps its own copy of the tab list, so the outer list can be cleared and refilled without
     * changing the pages already shown.
     */
    private class CategoryPagerAdapter extends RetainedFragmentPagerAdapter {

        private Context context;

        private List<Category> categories;

        /**
         * tabList is the outer categories list; only its current contents are copied.
         */
        public CategoryPagerAdapter(FragmentManager fm, Context context, List<Category> tabList) {
            super(fm);
            this.context = context;
            // An empty list at construction gives an adapter with zero pages until showContent
            // builds a new one.
            categories = new ArrayList<>();
            categories.addAll(tabList);
        }


        @Override
        protected Fragment createItem(int position) {
            // Positions index the copy; the bundle carries the code, id, name and, for hotsale,
            // the next tab's name, which CategoryFragment reads in initViews.
            Category category = categories.get(position);
            Bundle args = new Bundle();
            // Hotsale pages also get the following tab's name, taken from the outer list and
            // wrapping last to first.
            if ("9kuai9".equals(categoryCode)) {
                // Penny pages get the code but no next-category name, so their end footer shows
                // the plain end text.
                args.putString("key_category_code", "9kuai9");
            } else if ("hotsale".equals(categoryCode)) {
                args.putString("key_category_code", "hotsale");
                args.putString("key_next_category_name", getNextCategoryName(position));
            }
            args.putInt("key_category_id", category.categoryId);
            args.putString("key_category_name", category.name);
            // Fragment.instantiate sets args as the new fragment's arguments, which
            // CategoryFragment reads in initViews.
            CategoryFragment fragment = (CategoryFragment) Fragment.instantiate(context, CategoryFragment.class.getName(), args);
            // Every page shares one handler, so any page can post message 500 to advance the
            // pager.
            fragment.setHandler(handler);
            return fragment;
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab strip shows each category's name as decoded by loadCategories.
            return categories.get(position).name;
        }


    }
    /**
     * Message 500 advances one tab, only under "hotsale", wrapping at the end. With 4 tabs,
     * position 1 goes to 2 and position 3 goes to 0. The pager, its tag and the indicator are
     * moved together so they stay in step.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage (Message msg) {
            switch (msg.what){
                case 500:
                    // Other codes ignore message 500, so only hotsale pages can advance the pager
                    // this way.
                    if ("hotsale".equals(categoryCode)){
                        //当tab在热销tab的时候，viewpager向后滚动
                        if (pagerAdapter != null) {
                            int currentPosition = (int) viewPager.getTag();
                            if (currentPosition == pagerAdapter.getCount() - 1) {
                                currentPosition = 0;
                            } else {
                                currentPosition += 1;
                            }
                            viewPager.setCurrentItem(currentPosition);
                            viewPager.setTag(currentPosition);
                            tabIndicator.setCurrentItem(currentPosition);
                            Logger.log("test", "handleMessage " + currentPosition);
                        }
                    }
                    break;
            }
            // Every message, handled or not, is also passed to the default Handler handling.
            super.handleMessage(msg);
        }
    };

    /*
        加载失败
     */
    void showError() {
        // Hides both tab layouts but leaves the pager's own visibility unchanged. The loading
        // view's reload listener performs the retry.
        loadingView.setVisibility(View.VISIBLE);
        // The message is always the offline string, whatever caused the error.
        loadingView.setError(R.string.offline);
        // Both tab layouts are hidden so only the loading view's error is seen; showContent makes
        // them visible again.
        homeTabLayout.setVisibility(View.GONE);
        tabLayout.setVisibility(View.GONE);
    }

    /**
     * Does nothing until the indicator has been found. It rebuilds the tracker and adapter from
     * the current list, returns to tab 0, logs entry for tab 0 and hides the loading view.
     */
    private void showContent(View view) {
        // The list is read at this moment; a tracker and adapter built earlier keep their old
        // snapshot until replaced here.
        if (tabIndicator != null) {
            pageTracker = new PageEnterTracker(categories);
            pagerAdapter = new CategoryPagerAdapter(getChildFragmentManager(), getActivity(), categories);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(0);
            viewPager.setTag(0);
            tabIndicator.setViewPager(viewPager);
            tabIndicator.setOnTabReselectedListener(this);
            tabIndicator.setOnTabClickCallback(this);
            pageTracker.trackPageEnter(0);
            if (tabLayout != null) {
                tabLayout.setVisibility(View.VISIBLE);
            }
            // The indicator is refreshed after the new adapter is set, so its titles match the new
            // pages.
            tabIndicator.notifyDataSetChanged();
            homeTabLayout.setVisibility(View.VISIBLE);
            // Hiding the loading view last leaves the pager and tabs as the visible content.
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the name of the tab after position, wrapping to the first. With 3 tabs, 0 gives tab
     * 1's name and 2 gives tab 0's name. A position out of range or a null list gives "".
     */
    public String getNextCategoryName(int position) {
        // Reads the outer list, not an adapter copy, so it reflects the latest refill.
        if (categories != null) {
            for (int i = 0; i < categories.size(); i++) {
                if (i == position) {
                    if (i == categories.size() - 1) {//最后一个
                        return categories.get(0).name;//返回初始的category
                    } else {
                        return categories.get(i + 1).name;
                    }
                }
            }
        }
        return "";
    }
}
