/*
 * Shows a category's goods as an endless list, paging them in from the sale-list API, with
 * optional banner headers, pull-to-refresh, a status footer and a back-to-top button. initViews
 * builds the header, footer and loading view, then asks for page 1 through loadNextPage. Each
 * response goes to onDataLoaded, which appends to items and pushes them into the adapter; the
 * scroll listener asks for the next page near the end. The fields isLoading, hasMore and
 * loadOnScroll decide whether any request may start. showError and setFooterVisibility record
 * their state and apply it only once viewsReady is true.
 */
package com.evrovan.mai.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovan.mai.AppContextHolder;
import com.evrovan.mai.MainApplication;
import com.evrovan.mai.R;
import com.evrovan.mai.adapter.GoodsAdapter;
import com.evrovan.mai.model.CategoryPage;
import com.evrovan.mai.model.FeedItem;
import com.evrovan.mai.network.ApiClient;
import com.evrovan.mai.util.AppUtil;
import com.evrovan.mai.util.NetworkUtil;
import com.evrovan.mai.view.BannerView;
import com.evrovan.mai.view.DownRefreshableView;
import com.evrovan.mai.view.LoadingView;
import com.evrovan.mai.view.RecommendBannerView;
import com.evrovan.pingbacktool.Pingback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RecommendFragment extends BaseFragment {
    public static String TAG = "RecommendFragment";
    private View rootView;
    private RecommendBannerView bannerView;
    private GoodsAdapter feedAdapter;
    private ListView listView;

    private LoadingView loadingView;
    /**
     * Last error text, kept so initViews can show it on the loading view if the error was recorded
     * before the views existed.
     */
    private String errorMessage;
    private boolean viewsReady = false;

    private String categoryCode;
    /**
     * Next page to request, starting at 1; onDataLoaded raises it after each non-null page.
     */
    private int page = 1;

    private List<FeedItem> items = new ArrayList<>();

    private View footView;
    /**
     * True only after a request was skipped for lack of network while items exist, so a
     * scroll-state change retries it.
     */
    private boolean loadOnScroll;
    private boolean hasMore = true;
    /**
     * Set while a request is in flight; loadNextPage returns at once while it is true, which stops
     * the scroll listener from sending duplicate requests.
     */
    private boolean isLoading = false;
    /**
     * Footer state kept so it can be applied in initViews when set before viewsReady.
     */
    private int footVisibility = View.GONE;

    private ImageView toTopButton;
    private DownRefreshableView refreshableView;
    private BannerView topEntryView;
    private String pageName = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and initialised once and then reused, so later calls return it with
        // its list and loaded items as they were.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.layout_recommend_fragment, container, false);
            initViews(rootView);
        }
        return rootView;
    }

    public void initViews(View view) {
        // 从这里添加 banner 的 Header
        LinearLayout header=new LinearLayout(getActivity());
        header.setOrientation(LinearLayout.VERTICAL);

        refreshableView = (DownRefreshableView)view.findViewById(R.id.refreshable_view);
        refreshableView.setRefreshListener(new DownRefreshableView.RefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh restarts at page 1 with an empty list; if a request is still in
                // flight, loadNextPage returns at once, so only the clear takes effect. The
                // listener then blocks for a second before resetting the header.
                try {
                    page = 1;
                    hasMore = true;
                    items.clear();
                    loadNextPage();
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                refreshableView.resetHeader();
            }
        },0);

        Bundle args = getArguments();
        // getArguments must not be null here, or getString throws.
        categoryCode = args.getString("key_category_code");
        // The recommend banner is added only for the "shouye" category.
        if (TextUtils.equals(categoryCode, "shouye")) {
            bannerView = new RecommendBannerView(getActivity());
            bannerView.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            header.addView(bannerView);
        }

        // The top entry banner appears only when the application holds a non-empty cached item
        // list.
        if (MainApplication.getInstance().cachedItems != null && MainApplication.getInstance().cachedItems.size() > 0) {
            topEntryView = new BannerView(getActivity());
            topEntryView.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            header.addView(topEntryView);
        }

        ImageView dividerView = new ImageView(getActivity());
        dividerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    AppUtil.dpToPx(AppContextHolder.getAppContext(), 33)));
        dividerView.setBackgroundResource(R.drawable.divider_rec);
        header.addView(dividerView);

        listView = (ListView)view.findViewById(R.id.listView);
        listView.addHeaderView(header);
        pageName = "page_shouye.精选";

        feedAdapter = new GoodsAdapter(getContext(), listView, pageName, getActivity());
        listView.setAdapter(feedAdapter);

        loadingView = new LoadingView(AppContextHolder.getAppContext());
        loadingView.setReloadDataListener(new RecommendReloadListener());
        loadingView.setBackgroundColor(getResources().getColor(R.color.background_color));
        loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The footer is added as non-selectable and shows loading, offline or end-of-data states.
        footView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_foot_view, null);
        footView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                AppUtil.dpToPxFromAppContext(34)));
        listView.addFooterView(footView, null, false);
        listView.setVerticalScrollBarEnabled(false);
        ((ViewGroup)listView.getParent()).addView(loadingView);
        // The loading view is placed in the list's parent so it can stand in as the list's empty
        // view.
        listView.setEmptyView(loadingView);
        listView.setOnScrollListener(new RecommendScrollListener());
        viewsReady = true;
        refreshAdapter();
        // Replays an error and footer state recorded before viewsReady was set.
        if (!TextUtils.isEmpty(errorMessage)) {
            loadingView.setError(errorMessage);
        }
        footView.setVisibility(footVisibility);

        toTopButton = (ImageView) view.findViewById(R.id.click_to_top);
        toTopButton.setVisibility(View.GONE);
        toTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listView != null) {
                    listView.setSelection(0);
                }
                Map<String, String> map = new HashMap<>();
                map.put("page", pageName);
                Pingback.sendEvent("to_top_click", map);
            }
        });

        page = 1;
        loadNextPage();
    }

    private void loadNextPage() {
        // A request already in flight makes this a no-op.
        if (isLoading) return;
        if (!NetworkUtil.isNetworkAvailable(AppContextHolder.getAppContext())) {
            // Offline with nothing loaded shows the full-screen error; with items, the footer
            // offers a tap to retry instead.
            if (items.isEmpty()) {
                showError();
            } else {
                ((TextView)footView.findViewById(R.id.foot_text)).setText(R.string.offline);
                footView.findViewById(R.id.foot_progress).setVisibility(View.GONE);
                footView.setOnClickListener(footClickListener);
                setFooterVisibility(View.VISIBLE);
                loadOnScroll =true ;
            }
        } else {
            loadOnScroll = false;
            // The footer progress is shown only when items exist; the first page relies on the
            // loading view.
            if (!items.isEmpty()) {
                setFooterVisibility(View.VISIBLE);
                footView.setOnClickListener(null);
                ((TextView)footView.findViewById(R.id.foot_text)).setText(R.string.m_loading);
                footView.findViewById(R.id.foot_progress).setVisibility(View.VISIBLE);
            }
            isLoading = true;
            ApiClient.getApiService().getSaleList(page, categoryCode, 0).enqueue(new Callback<CategoryPage>() {
                @Override
                public void onResponse(Call<CategoryPage> call, Response<CategoryPage> response) {
                    // The body can be null when the server answers with an error status;
                    // onDataLoaded treats that as a failed page.
                    onDataLoaded(response.body());
                }

                @Override
                public void onFailure(Call<CategoryPage> call, Throwable t) {
                    isLoading = false;
                    setFooterVisibility(View.GONE);
                    // A failure with items already shown sets hasMore false, which stops
                    // scroll-driven loading.
                    if (items.isEmpty()) {
                        showError();
                    } else {
                        hasMore = false;
                    }
                }
            });
        }
    }

    private View.OnClickListener footClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            loadNextPage();
        }
    };

    private void showError() {
        // The message is chosen at the moment of the error: server error if the network is up,
        // offline otherwise.
        int errorId = NetworkUtil.isNetworkAvailable(AppContextHolder.getAppContext())
                ? R.string.server_error : R.string.offline;
        errorMessage = AppContextHolder.getAppContext().getString(errorId);
        if (viewsReady) {
            loadingView.setError(errorMessage);
        }
    }

    private void setFooterVisibility(int visibility) {
        footVisibility = visibility;
        if (viewsReady) {
            footView.setVisibility(visibility);
        }
    }

    // load to adapter
    private void refreshAdapter() {
        if (viewsReady) {
            feedAdapter.setGoods(items);
        }
    }

    // 追加一页数据，空页表示没有更多
    private void onDataLoaded(CategoryPage result) {
        // Clears the in-flight flag and hides the footer before anything else so the next scroll
        // can request again.
        isLoading = false;
        setFooterVisibility(View.GONE);
        if (result != null && result.list != null) {
            for (FeedItem item : result.list) {
                items.add(item);
            }
            // An empty page marks the end. page still advances: if pages 1 and 2 return goods and
            // page 3 returns none, page becomes 4 and hasMore false.
            if (result.list.size() == 0) {
                hasMore = false;
            }
            page++;
        } else if (items.isEmpty()) {
            showError();
        } else {
            hasMore = false;
        }
        refreshAdapter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the top entry banner's automatic scrolling when the fragment is destroyed.
        if (topEntryView != null) {
            topEntryView.stopAutoScroll();
        }
    }

    private class RecommendReloadListener implements LoadingView.OnReloadListener {
        @Override
        public void onReload() {
            // Reloading from the loading view only starts a request when the list is still empty.
            if (items.isEmpty()) {
                loadNextPage();
            }
        }
    }

    private class RecommendScrollListener implements AbsListView.OnScrollListener {
        private int lastVisibleIndex;
        private int total;

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            // Retries only the load skipped while offline, and only when the last visible row is
            // within two of the end.
            if (lastVisibleIndex >= total - 2 && loadOnScroll && hasMore) {
                loadNextPage();
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // The counts include the header and footer rows. With first 12, count 8 and total 20,
            // the last visible index is 19, which is at least 18, so the next page is requested.
            lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
            total = totalItemCount;
            if (firstVisibleItem + visibleItemCount - 1 >= totalItemCount - 2 && !items.isEmpty()) {
                if (hasMore) {
                    loadNextPage();
                } else {
                    ((TextView)footView.findViewById(R.id.foot_text)).setText(R.string.loading_data_end);
                    footView.findViewById(R.id.foot_progress).setVisibility(View.GONE);
                    setFooterVisibility(View.VISIBLE);
                    footView.setOnClickListener(null);
                }
            }
            if (toTopButton != null) {
                // The header row is position 0, so the button shows once the first visible row is
                // past position 2.
                if (firstVisibleItem > 2) {
                    toTopButton.setVisibility(View.VISIBLE);
                } else {
                    toTopButton.setVisibility(View.GONE);
                }
            }
        }
    }
}
