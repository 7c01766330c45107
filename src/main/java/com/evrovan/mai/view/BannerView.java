/*
 * Shows an auto-advancing banner carousel. The constructor inflates a ViewPager with a page
 * indicator, copies the application's cached ResultItem list into the pager adapter, and starts a
 * timer. The adapter reports a fixed 2000 pages and maps each position onto the item list by
 * modulo, so the pager keeps moving forward while the indicator and click handling see the real
 * item index. A Handler posts itself every 6 seconds to step the pager. Tapping a page opens a
 * search or web screen, depending on the item type, and sends a pingback.
 */
package com.evrovan.mai.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.evrovan.mai.AppContextHolder;
import com.evrovan.mai.MainApplication;
import com.evrovan.mai.R;
import com.evrovan.mai.WebActivity;
import com.evrovan.mai.model.ResultItem;
import com.evrovan.mai.search.SearchResultActivity;
import com.evrovan.mai.util.AppUtil;
import com.evrovan.mai.util.Logger;
import com.evrovan.pingbacktool.Pingback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BannerView extends LinearLayout {
    private Context context;
    private int scrollIndex = 0;
    private boolean autoScrolling = false;

    private BannerAdapter adapter;
    private ViewPager viewPager;
    private RectPageIndicator pageIndicator;
    private int currentPosition;
    private int pageCount;

    private List<ResultItem> items = new ArrayList<>();
    private boolean loaded;

    private static final int MSG_AUTO_SCROLL = 123;

    public BannerView(Context context) {
        this(context, 0);
    }

    public BannerView(Context context, int pageName) {
        super(context);
        this.context = context;
        initView(pageName);
    }

    private void initView(int pageName) {
        View convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_banner_view, this, false);
        int bannerHeight = (int)getResources().getDimension(R.dimen.banner_height);
        addView(convertView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bannerHeight));

        viewPager = (ViewPager)convertView.findViewById(R.id.view_pager);
        pageIndicator = (RectPageIndicator)convertView.findViewById(R.id.page_indicator);
        viewPager.addOnPageChangeListener(pageChangeListener);
        viewPager.setCurrentItem(currentPosition);
        adapter=new BannerAdapter(context);
        viewPager.setAdapter(adapter);
        loaded = false;
        items.clear();
        // Only a non-empty cache is copied. With no cached items, pageCount stays 0, the indicator
        // gets zero pages and startAutoScroll returns without scheduling anything.
        if (MainApplication.getInstance().cachedItems != null && MainApplication.getInstance().cachedItems.size() > 0) {
            items.addAll(MainApplication.getInstance().cachedItems);
        }
        adapter.setItems(items);
        pageCount = items.size();
        pageIndicator.setPageCount(pageCount);
        pageIndicator.setCurrentPage(currentPosition);
        startAutoScroll();
    }

    /**
     * Clearing any pending message before posting keeps a single timer chain alive, so repeated
     * calls do not make the pager step faster.
     */
    public void startAutoScroll() {
        if (pageCount == 0) {
            return;
        }
        autoScrollHandler.removeMessages(MSG_AUTO_SCROLL);
        autoScrollHandler.sendEmptyMessageDelayed(MSG_AUTO_SCROLL, 6000);
    }

    public void stopAutoScroll() {
        autoScrollHandler.removeMessages(MSG_AUTO_SCROLL);
    }

    /**
     * Bound to the looper of the thread that builds the view. Each tick moves the pager one page
     * forward and posts the next tick 6000 ms later, so the loop runs until stopAutoScroll removes
     * the queued message.
     */
    private final Handler autoScrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_AUTO_SCROLL:
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    sendEmptyMessageDelayed(MSG_AUTO_SCROLL, 6000);
                    break;
            }
        }
    };

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        // called with the newly selected page position
        @Override
        public void onPageSelected(int position) {
            if (pageCount > 0) {
                // Pager positions run over the fixed 2000-page range, so they are folded onto the
                // item count: with 3 items, position 7 selects indicator page 7 % 3 = 1.
                currentPosition = position % pageCount;
                pageIndicator.setCurrentPage(currentPosition);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

    };

    private static final class BannerAdapter extends PagerAdapter implements View.OnClickListener {
        private List<ResultItem> items;
        private Context context;
        private ViewGroup.LayoutParams layoutParams;

        public BannerAdapter(Context context) {
            this.context = context;
            layoutParams=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }

        @Override
        public int getCount() {
            // A fixed count far above the item count lets the pager keep advancing, while
            // instantiateItem folds each position back into the list by modulo.
            return 2000;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager destroy and rebuild every page after
            // notifyDataSetChanged, so items added by setItems appear on pages already created.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = null;
            // With no items, no view is added and null is returned as the page object.
            if (items != null && items.size() != 0) {
                position = position % items.size();
                ResultItem bannerItem = items.get(position);
                imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                Glide.with(context).load(bannerItem.image).into(imageView);
                // The tag holds the folded item index, which onClick uses to look up the item.
                imageView.setTag(position);
                imageView.setOnClickListener(this);

                imageView.setLayoutParams(layoutParams);
                // One LayoutParams object is shared by all pages, and its height is recomputed
                // here from the value AppUtil.pxToDp returns for the screen width. A result of 360
                // gives 360 * 5 / 18 = 100, with integer division dropping any fraction.
                int dpWidth=AppUtil.pxToDp(AppContextHolder.getAppContext(), container.getResources().getDisplayMetrics().widthPixels);
                layoutParams.height = dpWidth * 5 /18;
                imageView.setLayoutParams(layoutParams);
                container.addView(imageView);
            }
            return imageView;
        }

        // removes the page view from the container
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Appends to the list the adapter already holds rather than replacing it, then rebuilds
         * the pages.
         */
        public void setItems(List<ResultItem> items) {
            if (this.items == null) {
                this.items = new ArrayList<>();
            }
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            HashMap<String, String> pingbackArgs = new HashMap<>();
            ResultItem item = items.get(position);
            if(item!=null){
                Intent intent = new Intent();
                // Types 1 and 3 open search results with a keyword or a code, and type 2 opens the
                // web screen with the URL and title. Any other type leaves the Intent without a
                // target and the pingback arguments empty.
                switch (item.type) {
                    case "1":
                        // An empty keyword falls back to the title for the search, but the
                        // pingback below still records item.keyword.
                        String keyword = !TextUtils.isEmpty(item.keyword) ? item.keyword : item.title;
                        intent.setClass(context, SearchResultActivity.class);
                        intent.putExtra("keyword", keyword);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        pingbackArgs.put("keyword", item.keyword);
                        break;
                    case "2":
                        // Only the two search branches add FLAG_ACTIVITY_NEW_TASK; this web branch
                        // starts its activity without it.
                        intent.setClass(context, WebActivity.class);
                        intent.putExtra("extra_url", item.url);
                        intent.putExtra("extra_title", item.title);
                        pingbackArgs.put("url", item.url);
                        break;
                    case "3":
                        intent.setClass(context, SearchResultActivity.class);
                        intent.putExtra("key_code", item.code);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        pingbackArgs.put("code", item.code);
                        break;
                }
                // The pingback is sent only when startActivity returns normally. Any exception is
                // only logged.
                try {
                    context.startActivity(intent);
                    Pingback.sendEvent("banner_click", pingbackArgs);
                }catch (Exception e){
                    Logger.log("start activity error", e.toString());

                }
            }
        }
    }
}
