/*
 * Shows paged goods search results in a list and, when a search yields nothing, switches to a
 * second list of recommended goods capped at 50 items, while the user's drags slide the host
 * activity's title bar. Loading starts in onCreate, before onCreateView builds the views. After
 * that, scroll listeners on either list ask for the next page once scrolling stops near the end.
 * Both load paths share the same page, totalCount, reachedEnd and loading fields, so the recommend
 * fallback carries on from the search's counters. Errors go through showLoadError, which shows a
 * full-screen offline state only when nothing has loaded yet.
 */
package com.evrovan.mai.search;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrovan.mai.AppContextHolder;
import com.evrovan.mai.R;
import com.evrovan.mai.adapter.GoodsAdapter;
import com.evrovan.mai.fragment.BaseFragment;
import com.evrovan.mai.model.CategoryPage;
import com.evrovan.mai.model.FeedItem;
import com.evrovan.mai.network.ApiClient;
import com.evrovan.mai.util.AppUtil;
import com.evrovan.mai.util.Logger;
import com.evrovan.mai.view.LoadingView;
import com.evrovan.pingbacktool.Pingback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppSearchResultFragment extends BaseFragment {

    private ListView resultList;
    private GoodsAdapter resultAdapter;
    private LoadingView loadingView;
    /**
     * Set to true right after each request is enqueued, and back to false when a response with a
     * body arrives or showLoadError runs; the scroll listeners start no new load while it is true.
     */
    private boolean loading;
    private List<FeedItem> results = new ArrayList<FeedItem>();
    /**
     * Running sum of items received from search and recommend pages alike; zero means nothing has
     * been shown yet, which selects the recommend fallback and the full-screen error.
     */
    private int totalCount = 0;
    /**
     * Once true, both load methods only switch the footer to the end text; it is set by an empty
     * page after earlier data, or when recommendations reach 50.
     */
    private boolean reachedEnd = false;
    private ProgressBar footerProgress;
    private TextView footerText;
    private View footerView;
    private int from = 0;
    private int searchType = 0;
    private String keyword;
    private String code;
    private String sortType;
    private String sortOrder;
    private View sortTabView;

    private int searchAppAction;

    private View titleLayout;
    private ImageView backToTopView;

    private ListView recommendList;
    private GoodsAdapter recAdapter;
    private List<FeedItem> recResults = new ArrayList<FeedItem>();

    /**
     * Next page to request: set to 1 in onCreate and incremented only when a non-empty page
     * arrives.
     */
    public int page = 0;
    /**
     * Touch-down and latest move Y in the list's pixels; each move is measured from the touch-down
     * point, not from the previous event.
     */
    int listDownY, listMoveY;
    int recDownY, recMoveY;

    /**
     * 50 dp converted to pixels once, at field initialisation; dragging moves the title bar's top
     * margin down to minus this value.
     */
    int titleMaxOffset = AppUtil.dpToPxFromAppContext(50);
    /**
     * True while the finger is below its touch-down point, i.e. dragging the content back toward
     * the top, which pulls the title bar back into view.
     */
    boolean listScrollUp = false;
    boolean recScrollUp = false;

    private View headerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, keyword and code stay null, so loadSearchResults takes the searchData
        // branch with a null keyword.
        Bundle data  = getArguments();
        if(data != null){
            keyword = data.getString("keyword");
            code = data.getString("key_code");
            from = data.getInt("from");
            searchType = data.getInt("search_type");

            searchAppAction = data.getInt("search_app_action");
            sortType = data.getString("key_sort_type");
            sortOrder = data.getString("key_sort_order");
        }

        // The first request goes out here, before the footer is inflated, so the footer updates in
        // loadSearchResults are skipped on this call.
        page = 1;
        loadSearchResults();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View content = inflater.inflate(R.layout.fragment_search_app, container, false);
        // The footer and header are inflated without a parent, so the footer gets explicit list
        // layout params, 34 dp tall.
        footerView= inflater.inflate(R.layout.layout_foot_view, null);
        headerView= inflater.inflate(R.layout.header_rec_list_view, null);
        footerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtil.dpToPxFromAppContext(34)));
        initViews(content);
        return content;
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    private void initViews(View content) {

        // The title bar and sort tab come from the activity's window, not this fragment's layout;
        // titleLayout's params are later cast to LinearLayout.LayoutParams, so its parent must be
        // a LinearLayout.
        titleLayout = getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.layout_title);
        sortTabView = getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.sortTabView);

        resultList = (ListView) content.findViewById(R.id.result_list);
        resultList.setDividerHeight(0);
        // The footer is attached before any adapter, so the loading footer is in place while the
        // first page is pending; the first non-empty page removes it.
        resultList.addFooterView(footerView);

        footerText = (TextView) footerView.findViewById(R.id.foot_text);
        footerProgress = (ProgressBar) footerView.findViewById(R.id.foot_progress);

        loadingView = new LoadingView(AppContextHolder.getAppContext());
        loadingView.setReloadDataListener(new ReloadHandler());
        loadingView.setBackgroundColor(getResources().getColor(R.color.background_color));
        loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((ViewGroup) resultList.getParent()).addView(loadingView);

        resultList.setEmptyView(loadingView);
        resultList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView listView, int scrollState) {

                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // getCount includes the footer: with a count of 40, a last visible position of
                    // 31 (> 30) starts a load when scrolling stops.
                    if (listView.getLastVisiblePosition() > listView.getCount() - 10) {
                        if (!loading) {
                            loadSearchResults();
                        }
                    }
                }

                // After the end is reached, the footer is put back if a response removed it and
                // switched to the end-of-list text.
                if (reachedEnd) {
                    if (resultList.getFooterViewsCount() == 0) {
                        resultList.addFooterView(footerView);
                    }
                    showEndOfList();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // The footer is re-added during scrolling only near the end, past position 10 and
                // before the end, so a short list does not get a loading footer.
                if (resultList.getFooterViewsCount() == 0 && absListView.getLastVisiblePosition() > absListView.getCount() - 10) {
                    if (!reachedEnd && absListView.getLastVisiblePosition() > 10) {
                        Logger.log("AppSearchResultFragmet", "addFooterView "+footerView);
                        resultList.addFooterView(footerView);
                    }
                }

                // backToTopView is still null while the listeners are set and is assigned later in
                // initViews; it shows once more than three rows have scrolled off.
                if (backToTopView != null) {
                    if (firstVisibleItem > 3) {
                        backToTopView.setVisibility(View.VISIBLE);
                    } else {
                        backToTopView.setVisibility(View.GONE);
                    }
                }
            }
        });

        initResultTouch();
        recommendList = (ListView)content.findViewById(R.id.mSearchRecommendView);
        // The recommend list gets the header and the same footer view instance the result list
        // uses.
        recommendList.addHeaderView(headerView);
        recommendList.addFooterView(footerView);
        recommendList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Same paging rule as the result list, but the next page comes from loadRecommend.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (absListView.getLastVisiblePosition() > absListView.getCount() - 10) {
                        if (!loading) {
                            loadRecommend();
                        }
                    }
                }

                if (reachedEnd) {
                    if (recommendList.getFooterViewsCount() == 0) {
                        recommendList.addFooterView(footerView);
                    }
                    showEndOfList();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (recommendList.getFooterViewsCount() == 0 && absListView.getLastVisiblePosition() > absListView.getCount() - 10) {
                    if (!reachedEnd && absListView.getLastVisiblePosition() > 10) {
                        Logger.log("AppSearchResultFragmet", "addFooterView "+footerView);
                        recommendList.addFooterView(footerView);
                    }
                }

                if (backToTopView != null) {
                    // firstVisibleItem counts the header as position 0 here, and the threshold is
                    // 2 rather than 3.
                    if (firstVisibleItem > 2) {
                        backToTopView.setVisibility(View.VISIBLE);
                    } else {
                        backToTopView.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Adapters are created now but attached only when the first non-empty page arrives, so
        // until then the empty loading view is what shows.
        resultAdapter = new GoodsAdapter(getActivity(),resultList,"SearchResultActivity",getActivity());
        recAdapter = new GoodsAdapter(getActivity(),recommendList,"SearchResultRec",getActivity());

        initRecommendTouch();
        backToTopView = (ImageView) content.findViewById(R.id.click_to_top);
        backToTopView.setVisibility(View.GONE);
        backToTopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LinearLayout.LayoutParams) titleLayout.getLayoutParams()).topMargin = 0;
                titleLayout.requestLayout();
                if (resultList != null){
                    resultList.setSelection(0);
                }
                if (recommendList != null){
                    recommendList.setSelection(0);
                }
                // The jump is repeated 50 ms later, after the layout requested for the title bar.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (resultList != null){
                            resultList.setSelection(0);
                        }
                        if (recommendList != null){
                            recommendList.setSelection(0);
                        }
                    }
                }, 50);

                // Reports the click under the page name of SearchResultActivity.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("page", SearchResultActivity.class.getSimpleName());
                Pingback.sendEvent("to_top_click", params);
            }
        });
    }

    /**
     * Requests page `page` and appends its items to results; an empty first page hands over to
     * loadRecommend, and an empty later page marks the end.
     */
    protected void loadSearchResults() {
        if (reachedEnd) {
            showEndOfList();
            return;
        }

        // footerText is null on the call from onCreate, because the footer is inflated only in
        // onCreateView.
        if (footerText != null) {
            footerText.setText(R.string.m_loading);
            footerProgress.setVisibility(View.VISIBLE);
        }

        int searchScope = 0;

        // A banner's code (given without a keyword) lists the goods of that code.
        Call<CategoryPage> call = TextUtils.isEmpty(keyword) && !TextUtils.isEmpty(code)
                ? ApiClient.getApiService().getSaleList(page, code, searchScope)
                : ApiClient.getApiService().searchData(keyword, sortType, sortOrder, searchScope, page);
        // An empty page with totalCount above zero returns early; a null body falls back to
        // recommendations when nothing is loaded and shows the retry footer otherwise.
        call.enqueue(new Callback<CategoryPage>() {
            @Override
            public void onResponse(Call<CategoryPage> call,Response<CategoryPage> response) {
                if (response != null && response.body() != null) {
                    loading = false;

                    List<FeedItem> result = response.body().list;
                    if (result != null && result.size() > 0) {

                        // page advances only on a non-empty page, so a failed or empty request is
                        // retried with the same page number.
                        totalCount += result.size();
                        page++;
                        results.addAll(result);

                        // Only the first page sets the adapter and removes the initial loading
                        // footer.
                        if (resultList.getAdapter() == null) {
                            resultList.setAdapter(resultAdapter);

                            if (resultList.getFooterViewsCount() > 0) {
                                resultList.removeFooterView(footerView);
                            }
                        }

                        loadingView.setVisibility(View.GONE);
                        resultList.setVisibility(View.VISIBLE);

                        // The whole accumulated list is handed to the adapter each time, not just
                        // the new page.
                        if (resultAdapter != null) {
                            resultAdapter.setGoods(results);
                        }

                        if(resultList.getFooterViewsCount()>0) {
                            try {
                                resultList.removeFooterView(footerView);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                    } else if (totalCount > 0) {
                        reachedEnd = true;
                        showEndOfList();
                        return;
                    }

                    // nothing found at all: fall back to recommendations
                    if (totalCount == 0) {
                        loadRecommend();
                    }

                } else {
                    // A response without a body, e.g. a non-2xx status, counts as "nothing found"
                    // before any data and as an error after.
                    Logger.log("ShoppingTools", ""+totalCount);
                    if (totalCount == 0) {
                        loadRecommend();
                    } else {
                        showLoadError();
                    }
                }
            }

            @Override
            public void onFailure(Call<CategoryPage> call,Throwable t) {
                showLoadError();
            }
        });
        // Retrofit delivers callbacks later on the main thread, so loading is true before
        // onResponse can reset it.
        loading = true;
        from = 0;
    }

    /**
     * Switches the shared footer to the end text and hides its spinner; views not yet inflated are
     * skipped.
     */
    private void showEndOfList() {
        if (footerText != null && footerProgress != null) {
            footerText.setText(R.string.loading_data_end);
            footerProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the next page of a fixed sale-list code, using the shared page counter, and shows
     * the recommend list in place of the result list.
     */
    private void loadRecommend() {
        if (reachedEnd) {
            showEndOfList();
            return;
        }

        if (footerText != null) {
            footerText.setText(R.string.m_loading);
            footerProgress.setVisibility(View.VISIBLE);
        }
        int searchScope = 0;

        Call<CategoryPage> call = ApiClient.getApiService().getSaleList(page, "shouye", searchScope);
        call.enqueue(new Callback<CategoryPage>() {
            @Override
            public void onResponse(Call<CategoryPage> call,Response<CategoryPage> response) {
                if (response != null && response.body() != null) {
                    // Any response with a body, even an empty list, hides the result list and
                    // shows the recommend list.
                    loadingView.setVisibility(View.GONE);
                    resultList.setVisibility(View.GONE);
                    recommendList.setVisibility(View.VISIBLE);

                    loading = false;
                    List<FeedItem> result = response.body().list;


                    if(result != null && result.size()>0){
                        // totalCount counts the whole page even when the cap below drops some of
                        // its items.
                        totalCount += result.size();
                        page++;
                        // recommendations are capped at 50 items
                        for (FeedItem item : result) {
                            recResults.add(item);
                            if (recResults.size() >= 50) {
                                reachedEnd = true;
                                showEndOfList();
                                break;
                            }
                        }

                        if (recommendList.getAdapter() == null) {
                            recommendList.setAdapter(recAdapter);

                            if (recommendList.getFooterViewsCount() > 0) {
                                recommendList.removeFooterView(footerView);
                            }
                        }
                        if (recAdapter != null) {
                            recAdapter.setGoods(recResults);
                        }
                        if(recommendList.getFooterViewsCount()>0) {
                            try {
                                recommendList.removeFooterView(footerView);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                    }else if (totalCount > 0) {
                        reachedEnd = true;
                        showEndOfList();
                    }
                } else {
                    showLoadError();
                }
            }

            @Override
            public void onFailure(Call<CategoryPage> call,Throwable t) {
                showLoadError();
            }
        });
        loading = true;
    }


    /**
     * Clears loading so the scroll listeners can retry; the visible state depends on whether
     * anything has loaded yet.
     */
    private void showLoadError() {
        loading = false;
        // Nothing loaded: the full-screen loading view shows the offline message and offers reload
        // through ReloadHandler.
        if (totalCount == 0) {
            try {
                loadingView.setVisibility(View.VISIBLE);
                loadingView.setError(getString(R.string.offline));
                if(resultList.getFooterViewsCount()>0) {
                    resultList.removeFooterView(footerView);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        } else {
            // Data already shown: the footer offers a retry, but only when it is attached to the
            // result list.
            if (resultList.getFooterViewsCount() > 0) {
                try {
                    if (footerText != null) {
                        footerText.setText(R.string.search_retry);
                        footerProgress.setVisibility(View.GONE);
                    }
                }catch (Exception e){

                }
            }
        }
    }

    /**
     * Reload runs a new search only while results is empty; after a fallback to recommendations
     * results stays empty, so reload searches again rather than reloading recommendations.
     */
    private class ReloadHandler implements LoadingView.OnReloadListener {

        @Override
        public void onReload() {
            if (results.isEmpty()) {
                loadSearchResults();
            }
        }
    }

    @Override
    public void onResume() {
        // Both adapters redraw from their current data whenever the fragment resumes.
        if (resultAdapter != null) {
            resultAdapter.notifyDataSetChanged();
        }

        if (recAdapter != null) {
            recAdapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Moves the title bar's top margin with vertical drags on the recommend list, keeping it
     * between minus titleMaxOffset and 0 while moving.
     */
    private void initRecommendTouch() {
        recommendList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        recDownY = (int) event.getY();
                        break;

                    case MotionEvent.ACTION_MOVE:

                        recMoveY = (int) event.getY();
                        // Direction is judged against the touch-down point, so a drag that
                        // reverses keeps its old direction until it crosses that point.
                        if (recMoveY - recDownY > 0) {
                            recScrollUp = true;
                        } else if (recDownY - recMoveY > 0) {
                            recScrollUp = false;
                        }

                        if (!recScrollUp) {
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
                            // The margin moves by the distance from the touch-down point, not from
                            // the previous move event, and stops at -titleMaxOffset, the bar's
                            // upper limit.
                            if (lp.topMargin > -titleMaxOffset) {
                                // Example with titleMaxOffset 150 px: down at y=400, move to 380
                                // gives margin -20; a move to 360 adds -40 more, giving -60, since
                                // each move adds its whole distance from the down point.
                                lp.topMargin = Math.max(lp.topMargin + (recMoveY - recDownY), -titleMaxOffset);
                                titleLayout.requestLayout();
                            } else {
                                lp.topMargin = -titleMaxOffset;
                                titleLayout.requestLayout();
                            }
                        } else if (recScrollUp) {
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
                            // A positive drag distance raises the margin and may lift it above 0
                            // for one event; the next move event resets it to 0.
                            if (lp.topMargin < 0) {
                                lp.topMargin += (recMoveY - recDownY);
                                // The lower limit is checked in dp here, against -50 dp, the value
                                // titleMaxOffset holds in pixels.
                                if (AppUtil.pxToDp(getActivity(), lp.topMargin) < -50) {
                                    lp.topMargin = AppUtil.dpToPxFromAppContext(-50);
                                }
                                titleLayout.requestLayout();
                            } else {
                                lp.topMargin = 0;
                                titleLayout.requestLayout();
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event to the list, so it still scrolls normally.
                return false;
            }
        });
    }

    /**
     * Same drag handling for the result list, but the margin is not clamped while moving;
     * ACTION_UP clamps it instead.
     */
    private void initResultTouch() {
        resultList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        listDownY = (int) event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:

                        listMoveY = (int) event.getY();
                        if (listMoveY - listDownY > 0) {
                            listScrollUp = true;
                        } else if (listDownY - listMoveY > 0) {
                            listScrollUp = false;
                        }

                        if (!listScrollUp) {
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
                            if (lp.topMargin > -titleMaxOffset) {
                                // Without a clamp the margin can pass -titleMaxOffset by one
                                // event; the next move event sets it back to the limit.
                                lp.topMargin += (listMoveY - listDownY);
                                titleLayout.requestLayout();
                            } else {
                                lp.topMargin = -titleMaxOffset;
                                titleLayout.requestLayout();
                            }
                        } else if (listScrollUp) {
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
                            if (lp.topMargin < 0) {
                                lp.topMargin += (listMoveY - listDownY);
                                titleLayout.requestLayout();
                            } else {
                                lp.topMargin = 0;
                                titleLayout.requestLayout();
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // On lift, a margin at or past -titleMaxOffset is set to that limit, and
                        // one at 25 dp or more is set to 25 dp; values in between are kept.
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
                        if (lp.topMargin <= -titleMaxOffset) {
                            lp.topMargin = -titleMaxOffset;
                            titleLayout.requestLayout();
                            break;
                        }
                        if (lp.topMargin >= AppUtil.dpToPxFromAppContext(25)) {
                            lp.topMargin = AppUtil.dpToPxFromAppContext(25);
                            titleLayout.requestLayout();
                            break;
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }
}
