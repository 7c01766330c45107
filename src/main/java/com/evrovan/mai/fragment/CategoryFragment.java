/*
 * Loads a category's goods page by page into one ListView. initViews reads the arguments, builds
 * the header, adapter, loading view and footer, then calls loadNextPage. The request callback
 * hands the body to onDataLoaded, which appends to items and advances page. The scroll listener
 * shares items, hasMore, isLoading and loadOnScroll with these methods, and near the end of the
 * list it either asks for the next page or shows the end footer.
 */
package com.evrovan.mai.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovan.mai.AppContextHolder;
import com.evrovan.mai.R;
import com.evrovan.mai.adapter.GoodsAdapter;
import com.evrovan.mai.model.CategoryPage;
import com.evrovan.mai.model.FeedItem;
import com.evrovan.mai.network.ApiClient;
import com.evrovan.mai.util.AppUtil;
import com.evrovan.mai.util.NetworkUtil;
import com.evrovan.mai.view.CategoryView;
import com.evrovan.mai.view.LoadingView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Paged goods list of one category tab. Pages come from saleList(page, code, cid); the loading
 * view is the list's empty view and the footer shows loading, offline or end-of-list state.
 * Home ("shouye") pages get the sub-category grid as list header. Under "hotsale" the end of the
 * list offers the next category, and a tap on it sends message 500 through the handler.
 */
public class CategoryFragment extends BaseFragment {
    /**
     * Kept after the first inflate so a recreated view hierarchy reuses it and initViews runs only
     * once per instance.
     */
    private View rootView;
    private ListView listView;
    private GoodsAdapter goodsAdapter;
    private LoadingView loadingView;
    private View footView;
    private CategoryView categoryView;
    private Handler handler;

    private String categoryCode;
    private int categoryId;
    private String nextCategoryName;
    private String pageName;

    /**
     * Next page number to request, starting at 1. It advances only when a non-null page arrives.
     */
    private int page = 1;
    /**
     * Every item loaded so far; the whole list is handed to the adapter after each response.
     */
    private List<FeedItem> items = new ArrayList<>();
    /**
     * True after an attempt made offline while items were shown; it stops onScroll from loading
     * and leaves the retry to a footer tap or to onScrollStateChanged.
     */
    private boolean loadOnScroll;
    /**
     * Set to false by an empty page, or by a failed or null reply once items exist; nothing here
     * sets it back to true, so the list then only shows its end footer.
     */
    private boolean hasMore = true;
    /**
     * Set before a request is enqueued and cleared in both callbacks, so scroll events during a
     * request do not start a second one.
     */
    private boolean isLoading = false;

    /**
     * Only the hotsale end footer uses the handler; without one, tapping that footer does nothing.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_category, container, false);
            initViews(rootView);
        }
        return rootView;
    }

    public void initViews(View view) {
        Bundle args = getArguments();
        categoryCode = args.getString("key_category_code");
        categoryId = args.getInt("key_category_id");
        nextCategoryName = args.getString("key_next_category_name");
        String categoryName = args.getString("key_category_name");
        // 9块9 -> page_penny, 热销 -> page_rank (rank icons), otherwise home
        if ("9kuai9".equals(categoryCode)) {
            pageName = "page_penny." + categoryName;
        } else if ("hotsale".equals(categoryCode)) {
            pageName = "page_rank." + categoryName;
        } else {
            // Also reached when no code was passed, since a null code equals neither literal; name
            // "A" gives "page_shouye.A".
            pageName = "page_shouye." + categoryName;
        }

        listView = (ListView) view.findViewById(R.id.listView);
        // The sub-category header is row 0 of home pages, which GoodsAdapter's clicks skip.
        if (pageName.startsWith("page_shouye")) {
            categoryView = new CategoryView(getActivity(), pageName);
            listView.addHeaderView(categoryView);
        }
        goodsAdapter = new GoodsAdapter(getContext(), listView, pageName, getActivity());
        listView.setAdapter(goodsAdapter);

        // Added to the list's parent and set as the list's empty view, so it shows while the
        // adapter has no rows and carries the error text from showError.
        loadingView = new LoadingView(AppContextHolder.getAppContext());
        loadingView.setReloadDataListener(new LoadingView.OnReloadListener() {
            @Override
            public void onReload() {
                // A retry from the loading view only matters before the first page; once items
                // exist, retries go through the footer.
                if (items.isEmpty()) {
                    loadNextPage();
                }
            }
        });
        loadingView.setBackgroundColor(getResources().getColor(R.color.background_color));
        loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The 34dp footer is added as a non-selectable row and stays hidden until it shows the
        // loading, offline or end state.
        footView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_foot_view, null);
        footView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                AppUtil.dpToPxFromAppContext(34)));
        footView.setVisibility(View.GONE);
        listView.addFooterView(footView, null, false);
        listView.setVerticalScrollBarEnabled(false);
        ((ViewGroup) listView.getParent()).addView(loadingView);
        listView.setEmptyView(loadingView);
        listView.setOnScrollListener(new CategoryScrollListener());

        loadNextPage();
    }

    private void loadNextPage() {
        // Drops calls made while a request is in flight, which scroll callbacks produce
        // repeatedly.
        if (isLoading) return;
        if (!NetworkUtil.isNetworkAvailable(AppContextHolder.getAppContext())) {
            // Offline with nothing shown, the loading view shows the error; with items shown, the
            // footer turns into a tappable offline notice.
            if (items.isEmpty()) {
                showError();
            } else {
                ((TextView) footView.findViewById(R.id.foot_text)).setText(R.string.offline);
                footView.findViewById(R.id.foot_progress).setVisibility(View.GONE);
                footView.setOnClickListener(footClickListener);
                footView.setVisibility(View.VISIBLE);
                loadOnScroll = true;
            }
        } else {
            // Online, the retry mode is cleared; the footer spinner appears only when items exist,
            // since the loading view covers the first page.
            loadOnScroll = false;
            if (!items.isEmpty()) {
                footView.setVisibility(View.VISIBLE);
                footView.setOnClickListener(null);
                ((TextView) footView.findViewById(R.id.foot_text)).setText(R.string.m_loading);
                footView.findViewById(R.id.foot_progress).setVisibility(View.VISIBLE);
            }
            isLoading = true;
            ApiClient.getApiService().getSaleList(page, categoryCode, categoryId).enqueue(new Callback<CategoryPage>() {
                @Override
                public void onResponse(Call<CategoryPage> call, Response<CategoryPage> response) {
                    // Retrofit gives a null body for a non-2xx reply, and onDataLoaded treats that
                    // like a missing result.
                    onDataLoaded(response.body());
                }

                @Override
                public void onFailure(Call<CategoryPage> call, Throwable t) {
                    isLoading = false;
                    // A failure with items shown ends paging, so the next near-end scroll replaces
                    // the hidden footer with the end footer.
                    footView.setVisibility(View.GONE);
                    if (items.isEmpty()) {
                        showError();
                    } else {
                        hasMore = false;
                    }
                }
            });
        }
    }

    private View.OnClickListener footClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadNextPage();
        }
    };

    // 继续浏览下一个类目
    private View.OnClickListener nextCategoryListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (handler != null) {
                handler.sendEmptyMessage(500);
            }
        }
    };

    private void showError() {
        // The message depends on connectivity at the moment of the error, not on the cause of the
        // failure.
        int errorId = NetworkUtil.isNetworkAvailable(AppContextHolder.getAppContext())
                ? R.string.server_error : R.string.offline;
        loadingView.setError(AppContextHolder.getAppContext().getString(errorId));
    }

    // 追加一页数据，空页表示没有更多
    private void onDataLoaded(CategoryPage result) {
        isLoading = false;
        footView.setVisibility(View.GONE);
        if (result != null && result.list != null) {
            // Only the first page fills the sub-category header; later pages never replace it.
            if (categoryView != null && result.subCategories != null && page == 1) {
                categoryView.setData(result.subCategories);
            }
            items.addAll(result.list);
            // An empty page still advances page, for example from 3 to 4, but with hasMore false
            // the scroll listener stops requesting.
            if (result.list.size() == 0) {
                hasMore = false;
            }
            page++;
        } else if (items.isEmpty()) {
            showError();
        } else {
            hasMore = false;
        }
        // The adapter gets the full list even on error, so what it shows always matches items.
        goodsAdapter.setGoods(items);
    }

    /**
     * Under hotsale the end footer names the next category and a tap posts message 500; otherwise
     * it is plain end text with no click action.
     */
    private void showEnd() {
        TextView footText = (TextView) footView.findViewById(R.id.foot_text);
        footView.findViewById(R.id.foot_progress).setVisibility(View.GONE);
        if ("hotsale".equals(categoryCode)) {
            footText.setText(AppContextHolder.getAppContext().getString(R.string.next_category, nextCategoryName));
            footView.setOnClickListener(nextCategoryListener);
        } else {
            footText.setText(R.string.loading_data_end);
            footView.setOnClickListener(null);
        }
        footView.setVisibility(View.VISIBLE);
    }

    private class CategoryScrollListener implements AbsListView.OnScrollListener {
        /**
         * Last visible row index and total row count from the latest onScroll, counting the header
         * and footer rows.
         */
        private int lastVisibleIndex;
        private int total;

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            // Retries an offline attempt once the list is scrolled near its end.
            if (lastVisibleIndex >= total - 2 && loadOnScroll && hasMore) {
                loadNextPage();
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // Example: first visible 10 and 5 visible give index 14; with 16 rows in total, 14 >=
            // 14, so the list counts as near its end.
            lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
            total = totalItemCount;
            // Within two rows of the end: the next page while more are expected, else the end.
            // The footer is set only when its state changes: a text change relayouts the list,
            // which calls onScroll again. An offline footer waits for onScrollStateChanged.
            if (lastVisibleIndex >= totalItemCount - 2 && !items.isEmpty()) {
                if (hasMore) {
                    if (!loadOnScroll) {
                        loadNextPage();
                    }
                } else if (footView.getVisibility() != View.VISIBLE) {
                    showEnd();
                }
            }
        }
    }
}
