/*
 * Shows a three-image recommendation banner whose images and tap targets come from one network
 * fetch. Construction inflates the layout, sizes it from the screen width and starts
 * getHeaderData. A good response draws the images through setData and fills items, which onClick
 * reads by each image's position tag. A missing body or a failed call goes to scheduleRetry, and
 * retryHandler fetches again every 30 s while items is still empty, up to five more fetches. A tap
 * builds an Intent from the item's type and reports the click to Pingback only when the activity
 * starts.
 */
package com.evrovan.mai.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.evrovan.mai.R;
import com.evrovan.mai.RankActivity;
import com.evrovan.mai.WebActivity;
import com.evrovan.mai.model.RecommendImages;
import com.evrovan.mai.model.ResultItem;
import com.evrovan.mai.network.ApiClient;
import com.evrovan.mai.search.SearchResultActivity;
import com.evrovan.mai.util.Logger;
import com.evrovan.mai.util.NetworkUtil;
import com.evrovan.pingbacktool.Pingback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RecommendBannerView extends RelativeLayout implements View.OnClickListener {

    private View bannerView;
    private ImageView leftImage;
    private ImageView middleImage;
    private ImageView rightImage;

    private List<ImageView> imageViews = new ArrayList<>();
    /**
     * Items from the last good response, read by onClick at indices 0 to 2. While this list is
     * empty, taps do nothing and retry messages keep fetching.
     */
    private List<ResultItem> items = new ArrayList<>();

    private Context context;

    private boolean loading;
    /**
     * Counts the fetches made by retryHandler. Once it reaches 5, retry messages are ignored and
     * the chain ends.
     */
    private int retryCount = 0;

    private boolean detached = false;


    public RecommendBannerView(Context context) {
        this(context, 0);
    }

    public RecommendBannerView(Context context, int style) {
        super(context);
        this.context = context;
        init(style);
    }

    private void init(int style) {
        bannerView = LayoutInflater.from(getContext()).inflate(R.layout.recommend_banner, null);
        bannerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(bannerView);

        leftImage = (ImageView) bannerView.findViewById(R.id.img1);
        middleImage = (ImageView) bannerView.findViewById(R.id.img2);
        rightImage = (ImageView) bannerView.findViewById(R.id.img3);

        // Position tags choose the item in onClick: 200 is items[0], 201 is items[1] and 202 is
        // items[2]. This matches setData, which loads recImages[0], [1] and [2] into the right,
        // left and middle images.
        leftImage.setTag(R.id.softwareitem_tag_pos, 201);
        middleImage.setTag(R.id.softwareitem_tag_pos, 202);
        rightImage.setTag(R.id.softwareitem_tag_pos, 200);

        leftImage.setOnClickListener(this);
        middleImage.setOnClickListener(this);
        rightImage.setOnClickListener(this);

        // Runs after addView and after bannerView has layout params. adjustHeights reads those
        // params and finds the divider by searching this view's children.
        adjustHeights();

        setupImageView(leftImage);
        setupImageView(middleImage);
        setupImageView(rightImage);

        // The fetch starts at construction, so the images appear without any call from the owner.
        getHeaderData();
        setBackgroundColor(Color.BLACK);
    }

    private void adjustHeights() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        ViewGroup.LayoutParams params = bannerView.getLayoutParams();
        // The height is 4/9 of the screen width in integer math. For example, 1080 px wide gives
        // 1080 * 4 / 9 = 480 px, and the vertical divider gets the same height.
        params.height = screenWidth * 4 / 9;
        bannerView.setLayoutParams(params);

        ImageView verImage = (ImageView) findViewById(R.id.divider_ver);
        ViewGroup.LayoutParams verParams = verImage.getLayoutParams();
        verParams.height = screenWidth * 4 / 9;
        verImage.setLayoutParams(verParams);
    }

    private void setupImageView(ImageView imageView) {
        imageViews.add(imageView);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // The placeholder color stays until Glide replaces it in setData.
        imageView.setImageResource(R.color.color_icon_bg);
    }

    public void setData(RecommendImages data) {
        if (data != null && data.recImages != null) {
            // The get(2) call needs at least three entries in recImages.
            Glide.with(context).load(data.recImages.get(0).image).into(rightImage);
            Glide.with(context).load(data.recImages.get(1).image).into(leftImage);
            Glide.with(context).load(data.recImages.get(2).image).into(middleImage);
        }
    }

    @Override
    public void onClick(View view) {
        // The tag is set in init for all three images, which are the only views registered with
        // this listener.
        int pos = (Integer) view.getTag(R.id.softwareitem_tag_pos);
        // Before the fetch has filled items (or after it failed) a tap opens nothing.
        if (items.isEmpty()) {
            return;
        }
        ResultItem data = new ResultItem();
        switch (pos) {
            case 200:
                data = items.get(0);
                break;
            case 201:
                data = items.get(1);
                break;
            case 202:
                data = items.get(2);
                break;
        }

        Map<String, String> map = new HashMap<>();

        if (data != null) {
            Intent intent = new Intent();
            // Position 201 always opens the rank screen with code hotsale, whatever the item's
            // type. Other positions go by type: "2" opens a web page, "1" searches by keyword and
            // "3" searches by code.
            if (201 == pos) {
                intent.setClass(context, RankActivity.class);
                map.put("code", "hotsale");
            } else if ("2".equals(data.type)) {
                intent.setClass(context, WebActivity.class);
                intent.putExtra("extra_url", data.url);
                intent.putExtra("extra_title", data.title);
                map.put("url", data.url);
            } else if ("1".equals(data.type)) {
                intent.setClass(context, SearchResultActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("keyword", data.keyword);
                map.put("keyword", data.keyword);
            } else if ("3".equals(data.type)) {
                intent.setClass(context, SearchResultActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("key_code", data.code);
                map.put("code", data.code);
            }
            // Pingback is sent only after startActivity returns. A failed start is logged and is
            // not counted as a click.
            try {
                context.startActivity(intent);
                Pingback.sendEvent("rec_image_click", map);
            } catch (Exception e) {
                Logger.log("start activity error", "e");
            }
        }
    }

    private void getHeaderData() {
        ApiClient.getApiService().getRecommend().enqueue(new Callback<RecommendImages>() {
            @Override
            public void onResponse(Call<RecommendImages> call, Response<RecommendImages> response) {
                if (response != null && response.body() != null) {
                    // A response that arrives after detach is dropped, so neither the images nor
                    // items change.
                    if (!detached) {
                        setData(response.body());
                        if (response.body().recImages != null) {
                            // items is appended to. Once any response with images arrives, onClick
                            // can act and the retry check in handleMessage stops fetching.
                            items.addAll(response.body().recImages);
                        }
                    }
                } else {
                    if (!detached) {
                        scheduleRetry();
                    }
                }
            }

            @Override
            public void onFailure(Call<RecommendImages> call, Throwable t) {
                // Failures schedule a retry without checking detached, unlike the empty-body
                // branch.
                scheduleRetry();
            }
        });
    }

    private void scheduleRetry() {
        if (retryHandler != null) {
            // loading is cleared so that the next retry message can fetch. The message fires 30 s
            // later on retryHandler.
            loading = false;
            retryHandler.sendEmptyMessageDelayed(RETRY_LOAD_HEADER_DATA,
                    RETRY_LOAD_HEADER_DATA_INTERVAL);
        }
    }

    private final static int RETRY_LOAD_HEADER_DATA = 124;
    private final static long RETRY_LOAD_HEADER_DATA_INTERVAL = 30000;

    private final Handler retryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RETRY_LOAD_HEADER_DATA:
                    // Each fetch counts toward the limit: after five fetches, a sixth message does
                    // nothing. With no network the message is posted again without counting, so
                    // the offline wait has no limit.
                    if (retryCount < 5) {
                        // Removes other pending retry messages so that at most one stays queued.
                        retryHandler.removeMessages(RETRY_LOAD_HEADER_DATA);
                        if (NetworkUtil.isNetworkAvailable(context)) {
                            // Skips the fetch once items has arrived.
                            if (items.size() <= 0 && !loading) {
                                getHeaderData();
                                retryCount++;
                            }
                        } else {
                            retryHandler.sendEmptyMessageDelayed(RETRY_LOAD_HEADER_DATA,
                                    RETRY_LOAD_HEADER_DATA_INTERVAL);
                        }
                    }
                    break;

            }
        }
    };
}
