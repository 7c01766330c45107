/*
 * Shows the home screen as a row of category tabs over a swipeable pager, with one child fragment
 * per category. The category list comes from the shared ShoppingNavManager config, or from a
 * getCatTabs network call when that config lacks its lists. Each successful load refills the
 * `categories` field and rebuilds the adapter, reporter and indicator through rebuildTabs. A page
 * change tells the left and the entered child fragments and sends an enterPage pingback.
 * TickScheduler ticks rotate the search hint through the shared keyword list once onResume or
 * startSearchHint has registered this fragment as the listener.
 */
package com.evrovan.mai.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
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
import com.evrovan.mai.TickScheduler;
import com.evrovan.mai.model.Category;
import com.evrovan.mai.model.CategoryConfig;
import com.evrovan.mai.nav.ShoppingNavManager;
import com.evrovan.mai.network.ApiClient;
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
 * - 显示主界面
 */
public class HomeTabFragment extends BaseFragment implements
        TickScheduler.TickListener, TabPageIndicator.OnTabReselectedListener,
        TabPageIndicator.OnTabClickCallback {

    /**
     * Holds the view whose search_prompt TextView shows the rotating hint; it stays null until
     * initView, and updateSearchHint then skips the UI update.
     */
    private View titleBar;
    /**
     * -1 means no pending page; onPageSelected resets it to -1 whenever a page other than the
     * pending one is selected.
     */
    private int pendingPosition = -1;

    private NestingViewPager viewPager;
    private CategoryPagerAdapter pagerAdapter;

    /**
     * Replaced together with pagerAdapter on every rebuild, so its page names follow the same
     * category list as the pages.
     */
    private PageEnterReporter pageReporter;

    private LoadingView loadingView;
    /**
     * Holds the Home category at index 0, then the config's tabs. The adapter copies this list and
     * the reporter reads it only when built, so later changes reach the pager only through
     * rebuildTabs.
     */
    public List<Category> categories = new ArrayList<Category>();

    private TabPageIndicator tabIndicator;

    private FrameLayout tabContainer;

    private View tabLayout;
    private View rootView;
    /**
     * Last selected page index; it is sent to CategoryActivity as key_category_index.
     */
    private int currentPosition;

    /**
     * The inflated view is kept in rootView and returned again when the view is recreated, so
     * initView runs only once per fragment instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_home_tab, container, false);
            initView(rootView);
        }

        return rootView;
    }

    /**
     * loadCategories runs before the tab views are assigned. If the cached config is complete, its
     * rebuildTabs call does nothing because tabIndicator is still null; the pager set up below is
     * then built from the list that was already filled.
     */
    public void initView(View rootView){
        rootView.findViewById(R.id.title_bar_frame).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.title_bar_penny).setVisibility(View.GONE);

        loadingView = (LoadingView) rootView.findViewById(R.id.loading_view);
        loadingView.setVisibility(View.VISIBLE);
        loadCategories();
        // On success the fetched config is stored and loadCategories runs. When that config also
        // has both lists, loadCategories takes its cached branch and calls rebuildTabs itself, so
        // the tabs are rebuilt twice.
        loadingView.setReloadDataListener(new LoadingView.OnReloadListener() {
            @Override
            public void onReload() {
                ApiClient.getApiService().getCatTabs().enqueue(
                        new Callback<CategoryConfig>() {
                            @Override
                            public void onResponse(
                                    Call<CategoryConfig> call,
                                    Response<CategoryConfig> r) {

                                // The loading view is only dismissed when the config has the
                                // "shouye" category. A null body or an item list without it shows
                                // the offline error again.
                                if (r != null && r.body() != null &&
                                        r.body().findCategoryByCode("shouye") != null) {
                                    loadingView.setVisibility(View.GONE);
                                    viewPager.setVisibility(View.VISIBLE);
                                    ShoppingNavManager.getInstance().config = r.body();
                                    loadCategories();
                                    rebuildTabs(HomeTabFragment.this.rootView);
                                } else {
                                    showOfflineError();
                                }
                            }

                            @Override
                            public void onFailure(Call<CategoryConfig> call,
                                                  Throwable t) {
                                showOfflineError();
                            }
                        });
            }
        });
        tabContainer = (FrameLayout) rootView.findViewById(R.id.home_tab_layout);
        tabLayout = rootView.findViewById(R.id.tab_layout);
        tabIndicator = (TabPageIndicator) rootView.findViewById(R.id.fragments_tab);

        tabLayout.setVisibility(View.VISIBLE);

        titleBar = rootView.findViewById(R.id.title_bar_frame);

        viewPager = (NestingViewPager) rootView.findViewById(R.id.nesting_pager);
        tabContainer.setVisibility(View.GONE);
        // Built from the current list. If loadCategories filled it synchronously, the pages appear
        // now; otherwise the pager stays empty until a fetch calls rebuildTabs.
        pageReporter = new PageEnterReporter(categories);
        pagerAdapter = new CategoryPagerAdapter(getChildFragmentManager(),
                getActivity(), categories);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        // The tag holds the current page index as an Integer; getCurrentPosition reads it in
        // onPageSelected to find the page being left.
        viewPager.setTag(0);
        tabIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The order matters: leavePage reads the tag while it still holds the old index,
                // selectPage gets the new one, and only then is the tag updated. Moving from page
                // 0 to page 2 calls leavePage(0), then selectPage(2), then stores tag 2.
                leavePage(getCurrentPosition());
                selectPage(position);
                viewPager.setTag(position);
                if (pendingPosition != -1 && position != pendingPosition) {
                    pendingPosition = -1;
                }
                currentPosition = position;
            }
        });

        tabIndicator.setViewPager(viewPager);
        tabIndicator.setOnTabReselectedListener(this);
        tabIndicator.setOnTabClickCallback(this);

        // Reports the first page, since no page-change event fires for the initial page;
        // reportPageEnter sends nothing when the list is still empty.
        pageReporter.reportPageEnter(0);

        ImageView arrowView = (ImageView) rootView.findViewById(R.id.arrow_layout);
        arrowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AppContextHolder
                        .getAppContext(), CategoryActivity.class);
                // The cast to Serializable works because the runtime type of categories is
                // ArrayList.
                intent.putExtra("key_category_list", (Serializable) categories);
                intent.putExtra("key_fragment_from", 1);
                intent.putExtra("key_category_index", currentPosition);
                startActivityForResult(intent, 100);

                Map<String, String> map = new HashMap<>();
                map.put("type", "down");
                map.put("page", "page_shouye");
                Pingback.sendEvent("cate_arrow_click", map);
            }
        });

        // An empty list here, for instance while the network fetch is still pending or when the
        // cached config has no "shouye" category, shows the offline error at once; a later
        // successful fetch reveals the tabs through rebuildTabs.
        if (categories == null || categories.size() == 0) {
            showOfflineError();
        } else {
            tabLayout.setVisibility(View.VISIBLE);
            tabContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This rebuilds the adapter and reporter from the current categories, resets the pager to the
     * first page and hides the loading view. It does nothing until initView has assigned the views.
     */
    private void rebuildTabs(View rootView) {

        if (tabIndicator != null) {
            // A new adapter is needed because the old one holds its own copy of the list and would
            // keep the old page count.
            pageReporter = new PageEnterReporter(categories);
            pagerAdapter = new CategoryPagerAdapter(getChildFragmentManager(),
                    getActivity(), categories);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(0);
            viewPager.setTag(0);
            tabIndicator.setViewPager(viewPager);
            tabIndicator.setOnTabReselectedListener(this);
            tabIndicator.setOnTabClickCallback(this);
            pageReporter.reportPageEnter(0);
            loadingView.setVisibility(View.GONE);
            tabLayout.setVisibility(View.VISIBLE);
            tabContainer.setVisibility(View.VISIBLE);
            // Makes the indicator redraw its tabs from the new adapter's page titles.
            tabIndicator.notifyDataSetChanged();
        }
    }

    /**
     * Returns the child's onPageLeave result, or false when there is no adapter or when the
     * fragment at pos is not cached or is not a BaseFragment; onPageSelected ignores the result.
     */
    private boolean leavePage(int pos) {

        boolean ret = false;
        if (pagerAdapter != null) {
            Fragment fragment = pagerAdapter.getCachedFragment(pos);
            if (fragment != null) {
                if (fragment instanceof BaseFragment) {
                    ret = ((BaseFragment) fragment).onPageLeave();
                }
            }
        }

        return ret;
    }

    /**
     * enterPage is reported in both branches, so a page whose fragment is not cached yet is still
     * counted; only a cached BaseFragment also gets onPageEnter. Without an adapter nothing is
     * reported.
     */
    private boolean selectPage(int pos) {
        boolean ret = false;
        if (pagerAdapter != null) {
            Fragment fragment = pagerAdapter.getCachedFragment(pos);
            if (fragment != null && fragment instanceof BaseFragment) {
                pageReporter.reportPageEnter(pos);
                ret = ((BaseFragment) fragment).onPageEnter();
            } else {
                pageReporter.reportPageEnter(pos);
            }
        }

        return ret;
    }

    /**
     * Unboxes the Integer set with setTag; initView and rebuildTabs set it to 0 before any page
     * change can occur.
     */
    private int getCurrentPosition() {
        return (int) viewPager.getTag();
    }

    /**
     * Copies the list it is given, so a later clear and addAll on the fragment's list does not
     * change its page count until a new adapter is built.
     */
    private static class CategoryPagerAdapter extends
            RetainedFragmentPagerAdapter {
        private Context context;

        private List<Category> categories;

        public CategoryPagerAdapter(FragmentManager fm,
                                    Context context,
                                    List<Category> categories) {
            super(fm);
            this.context = context;
            this.categories = new ArrayList<>();
            this.categories.addAll(categories);
        }

        @Override
        protected Fragment createItem(int position) {

            Category category = this.categories.get(position);
            Bundle bundle = new Bundle();
            // Every page gets the code "shouye"; the category id alone picks the fragment type.
            bundle.putString("key_category_code", "shouye");
            bundle.putString("key_category_name", category.name);

            Fragment fragment;
            // A categoryId of 0 gives a RecommendFragment without an id argument; for example, id
            // 12 gives a CategoryFragment with key_category_id 12.
            if (category.categoryId == 0) {
                fragment = Fragment.instantiate(context,
                        RecommendFragment.class.getName(), bundle);

            } else {
                bundle.putInt("key_category_id", category.categoryId);
                fragment = Fragment.instantiate(context,
                        CategoryFragment.class.getName(), bundle);
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {

            return categories.get(position).name;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }
    }


    /**
     * Builds one "page_shouye.<name>" entry per non-null category and sends it as the page of an
     * enterPage pingback; a category named X is reported as "page_shouye.X".
     */
    class PageEnterReporter {

        /**
         * Optional ref_page value for each position; it is added to the event only when an entry
         * exists.
         */
        private final SparseArray<String> refPages = new SparseArray<String>();
        private List<String> pageNames = new ArrayList<>();

        public PageEnterReporter(List<Category> categories) {
            for (int i = 0; i < categories.size(); i++) {
                if (categories.get(i) != null) {
                    pageNames.add("page_shouye." + categories.get(i).name);
                }
            }
        }

        public void reportPageEnter(int position) {
            // A position past the list is ignored, so an empty list sends nothing.
            if (position < pageNames.size()) {
                Map<String, String> extraParams = new HashMap<String, String>();
                extraParams.put("page", pageNames.get(position));
                String refPage = refPages.get(position);
                if (refPage != null) {
                    extraParams.put("ref_page", refPage);
                }
                Pingback.sendEvent("enterPage", extraParams);
            }
        }
    }

    @Override
    public void onTabReselected(int position) {

    }

    @Override
    public void onTabClicked(int pos) {

    }

    /**
     * Exceptions are caught and dropped, so a failing hint update does not reach TickScheduler. An
     * example is getString throwing because the fragment is not attached.
     */
    @Override
    public void onTick() {
        try {
            updateSearchHint();
        } catch (Exception e) {
        }
    }

    /**
     * The hint falls back to the app name when there are no keywords or the chosen entry is empty.
     * It is stored in the shared searchHint before the title bar is updated.
     */
    public void updateSearchHint() {
        List<String> list = ShoppingNavManager.getInstance().searchKeywords;
        int index = ShoppingNavManager.getInstance().keywordIndex;
        String hint = "";
        if (list != null && list.size() > 0) {
            // Advances the shared index and wraps it around. With 3 keywords, keywordIndex 0 moves
            // to 1, and keywordIndex 2 wraps to 0. The index is advanced before it is read, so each
            // call shows the next entry.
            if (index >= list.size() - 1) {
                index = 0;
                ShoppingNavManager.getInstance().keywordIndex = 0;
            } else {
                index += 1;
                ShoppingNavManager.getInstance().keywordIndex++;
            }
            // With the index at 0 and the list ["a","b","c"], the hint becomes "b".
            hint = list.get(index);
        }
        if (TextUtils.isEmpty(hint)) {
            hint = getString(R.string.app_name);
        }

        ShoppingNavManager.getInstance().searchHint = hint;

        Logger.log("HomeTagFragment", "searchHint= " + hint + " index= " + index);
        if (titleBar != null) {
            TextView searchHint = (TextView) titleBar.findViewById(R.id.search_prompt);
            searchHint.setHint(hint);
        }
    }

    /**
     * 加载类目
     */
    public void loadCategories() {
        CategoryConfig config = ShoppingNavManager.getInstance().config;
        // A config without the "shouye" category leaves categories unchanged. Only a missing
        // config, or missing item or category lists, triggers a network fetch.
        if (config != null && config.firstCategory != null && config.categoryTabs != null) {
            if (config.findCategoryByCode("shouye") != null) {
                // The list is cleared first, so repeated loads do not duplicate tabs; the Home
                // category always ends up at index 0.
                categories.clear();
                categories.add(config.findCategoryByCode("shouye"));
                categories.addAll(config.categoryTabs);
                for (Category c: categories) {
                    try {
                        // Names are URL-decoded in place, once, on the Category objects held by
                        // the shared config.
                        c.decodeName();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // When this is reached from initView's early call, rebuildTabs does nothing
                // because tabIndicator is still null.
                rebuildTabs(rootView);
            }
        } else {
            ApiClient.getApiService().getCatTabs().enqueue(
                    new Callback<CategoryConfig>() {
                        @Override
                        public void onResponse(Call<CategoryConfig> call,
                                               Response<CategoryConfig> r) {

                            // A reply without the category list or the "shouye" category is an
                            // error, as in the cached branch.
                            if (r != null && r.body() != null && r.body().categoryTabs != null
                                    && r.body().findCategoryByCode("shouye") != null) {
                                // The reply is stored as the shared config before the list is read
                                // back from it, so later loadCategories calls take the cached
                                // branch.
                                ShoppingNavManager.getInstance().config = r.body();
                                CategoryConfig config = ShoppingNavManager.getInstance().config;
                                categories.clear();
                                categories.add(config.findCategoryByCode("shouye"));
                                categories.addAll(config.categoryTabs);
                                for (Category c: categories) {
                                    try {
                                        c.decodeName();
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                                rebuildTabs(rootView);
                            } else {
                                showOfflineError();
                            }
                        }

                        @Override
                        public void onFailure(Call<CategoryConfig> call, Throwable t) {
                            showOfflineError();
                        }
                    });
        }
    }


    /**
     * Shows the offline message on the loading view and hides both tab views. From there, the
     * loading view's reload listener retries the fetch.
     */
    void showOfflineError() {
        loadingView.setVisibility(View.VISIBLE);
        loadingView.setError(R.string.offline);
        tabContainer.setVisibility(View.GONE);
        tabLayout.setVisibility(View.GONE);
    }
    /**
     * The scheduler is stopped before the immediate update and then started again, so each resume
     * advances the hint once and restarts the tick timing.
     */
    @Override
    public void onResume() {
        super.onResume();
        TickScheduler.getInstance().setListener(this);

        TickScheduler.getInstance().stop();
        updateSearchHint();
        TickScheduler.getInstance().start();
    }

    /**
     * Stops ticking, then removes this fragment as listener; startSearchHint reverses the pair.
     */
    public void stopSearchHint() {
        TickScheduler.getInstance().stop();
        TickScheduler.getInstance().setListener(null);

    }

    public void startSearchHint() {
        TickScheduler.getInstance().start();
        TickScheduler.getInstance().setListener(this);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Picks the first category whose categoryId equals bundle_cid; a missing extra counts as
        // 0. If no category matches, the page stays as it is.
        if (resultCode == 100) {
            int pageId = data.getIntExtra("bundle_cid", 0);
            int idx = 0;
            for (Category category : categories) {
                if (category.categoryId == pageId) {
                    viewPager.setCurrentItem(idx);
                    tabIndicator.setCurrentItem(idx);
                    tabIndicator.notifyDataSetChanged();
                    break;
                }
                idx++;
            }
        }
    }
}
