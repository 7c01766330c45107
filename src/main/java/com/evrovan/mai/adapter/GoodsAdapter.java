/*
 * Supplies the rows of a ListView of goods and handles taps on them by opening the item's link
 * through the AlibcTrade SDK and sending a click event through Pingback. setGoods replaces the
 * backing list. getView binds each FeedItem into a recycled holder, adding rank badges only when
 * the page name contains "page_rank", a shop icon span before the title, and formatted prices.
 * onItemClick maps the list position back to an item, adjusting for pages whose list has an extra
 * first row, and passes the url to openUrl. openUrl picks native or web display depending on
 * whether the package named there is installed.
 */
package com.evrovan.mai.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.alibaba.baichuan.android.trade.page.AlibcPage;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evrovan.mai.AppContextHolder;
import com.evrovan.mai.R;
import com.evrovan.mai.TradeCallback;
import com.evrovan.mai.model.FeedItem;
import com.evrovan.mai.view.VerticalCenterImageSpan;
import com.evrovan.pingbacktool.Pingback;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoodsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private Context context;
    private ArrayList<FeedItem> goods = new ArrayList<>();
    private LayoutInflater inflater;
    private int groupId = -1;
    private String pageName;
    private Activity activity;

    /**
     * Rebuilt by every openUrl call and kept only until the next one.
     */
    private AlibcShowParams showParams;
    private Map<String, String> tradeParams;

    /**
     * When a ListView is given, the adapter registers itself as its item click listener; with
     * null, taps reach onItemClick only if the caller forwards them.
     */
    public GoodsAdapter(Context context, ListView listView, String pageName, Activity activity) {
        this.context = context;
        this.pageName = pageName;
        inflater = LayoutInflater.from(context);
        if(listView != null) {
            listView.setOnItemClickListener(this);
        }
        this.activity = activity;
    }

    public void setGoods(List<? extends FeedItem> newGoods) {
        goods.clear();
        goods.addAll(newGoods);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return goods.size();
    }

    /**
     * Negative positions, such as the shifted first row in onItemClick, give null; positions at or
     * past getCount still throw from ArrayList.get.
     */
    public FeedItem getGood(int position) {
        return (position >= 0) ? goods.get(position) : null;
    }

    @Override
    public Object getItem(int position) {
        return getGood(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GoodsViewHolder gvh;
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_recommend, parent, false);
            gvh = new GoodsViewHolder();
            gvh.icon = (ImageView) convertView.findViewById(R.id.good_icon);
            gvh.title = (TextView) convertView.findViewById(R.id.good_title);
            gvh.couponText = (TextView) convertView.findViewById(R.id.btn_coupon);
            gvh.finalPrice = (TextView) convertView.findViewById(R.id.final_prize);
            gvh.prizePrice = (TextView) convertView.findViewById(R.id.prize);
            gvh.soldNum = (TextView) convertView.findViewById(R.id.sold_num);
            gvh.rankIcon = (ImageView) convertView.findViewById(R.id.rank_icon);
            gvh.rankLayout = convertView.findViewById(R.id.layout_rank);
            gvh.rankText = (TextView)convertView.findViewById(R.id.text_rank);
            gvh.itemLayout = convertView.findViewById(R.id.item_layout);
            convertView.setTag(gvh);
        }
        // Read back from the tag on both paths, so a new view and a recycled view are bound the
        // same way.
        gvh = (GoodsViewHolder) convertView.getTag();
        FeedItem goodsitem = getGood(position);
        if(goodsitem != null) {
            //set the rank first
            if(pageName.contains("page_rank")) {//排行榜需要生效
                //前三名的图标
                gvh.rankIcon.setVisibility(position > 3 ? View.GONE : View.VISIBLE);
                //前三名和第4到50名
                if(position >= 0 && position < 3) {
                    // Positions 0 to 2 show the medal icon, 3 to 49 show the rank number instead,
                    // and 50 onward show neither; every branch sets both views because rows are
                    // recycled between positions.
                    gvh.rankIcon.setVisibility(View.VISIBLE);
                    gvh.rankLayout.setVisibility(View.GONE);
                } else if(position >= 3 && position < 50) {//前50名
                    gvh.rankIcon.setVisibility(View.GONE);
                    gvh.rankLayout.setVisibility(View.VISIBLE);
                    // Ranks are 1-based, so position 3 shows "4".
                    gvh.rankText.setText("" + (position + 1));
                } else {
                    gvh.rankIcon.setVisibility(View.GONE);
                    gvh.rankLayout.setVisibility(View.GONE);
                }

                // res stays 0 for positions beyond 2, which leaves the icon's background
                // untouched; the icon is hidden there anyway.
                int res = 0;
                switch (position){
                    case 0:res = R.drawable.icon_top1;
                        break;
                    case 1:res = R.drawable.icon_top2;
                        break;
                    case 2:res = R.drawable.icon_top3;
                        break;
                }

                if(res != 0){
                    gvh.rankIcon.setBackground(AppContextHolder.getAppContext().getResources().getDrawable(res));
                }
            } else {
                gvh.rankLayout.setVisibility(View.GONE);//排行榜以外需要隐藏
                gvh.rankIcon.setVisibility(View.GONE);
            }

            //图片
            Glide.with(context).load(goodsitem.imageUrl).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(gvh.icon);            //标题
            // The two leading spaces give the span a character to replace: the shop icon covers
            // index 0, and the second space keeps it apart from the title text.
            SpannableString sp = new SpannableString("  " + goodsitem.title);
            int resource = 0;
            String priceType = "淘宝价 ¥";
            //设置店铺来源图标
            if(goodsitem.shopType == 1) {//天猫
                resource = R.drawable.icon_tianmao;
                priceType = "天猫价 ¥";
            } else {//淘宝
                resource = R.drawable.icon_taobao;
                priceType = "淘宝价 ¥";
            }
            VerticalCenterImageSpan centerSpan = new VerticalCenterImageSpan(AppContextHolder.getAppContext(), resource);
            sp.setSpan(centerSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            gvh.title.setText(sp);

            //优惠券
            gvh.couponText.setText(goodsitem.couponValue + "元");

            //最终价格
            DecimalFormat mDecimalFormat = new DecimalFormat("#.##");
            // The pattern "#.##" drops trailing zeros and keeps at most two decimals, so 12.50
            // shows as "12.5", 12.0 as "12", and 9.999 rounds to "10".
            String str = mDecimalFormat.format(goodsitem.finalPrice);
            gvh.finalPrice.setText(str);
            //营销价
            str = priceType + mDecimalFormat.format(goodsitem.price);
            gvh.prizePrice.setText(str);

            //已售件数
            str = "已售" + goodsitem.soldCount + "件";
            gvh.soldNum.setText(str);
        }
        // These tags are set even when the item is null, so the view always carries its position;
        // the group id is the field's value, which starts at -1.
        convertView.setTag(R.id.softwareitem_tag_pos, position);
        convertView.setTag(R.id.softwareitem_tag_groupid, groupId);
        return convertView;
    }

    /**
     * On pages whose name contains "page_shouye" or "SearchResultRec", the list has one extra row
     * before the goods. List position 1 therefore maps to item 0, and a tap on position 0 becomes
     * -1, which getGood turns into null so the tap is ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //跳转到详情
        if(pageName.contains("page_shouye") || pageName.contains("SearchResultRec"))//首页首行
            position = position - 1;
        FeedItem recommendGoodsItem = getGood(position);
        if(recommendGoodsItem != null) {
            // The event is sent after openUrl and only for a non-null item; an empty url still
            // sends it after the toast.
            openUrl(recommendGoodsItem.url);
            HashMap<String, String> map = new HashMap<>();
            map.put("page", pageName);//当前页面
            map.put("url", recommendGoodsItem.url);//链接地址
            map.put("commodityid", recommendGoodsItem.id);//商品id
            Pingback.sendEvent("commodity_click", map);
        }
    }

    /**
     * An empty or null url only shows a toast. Otherwise the display mode depends on whether the
     * package named below is installed: a NameNotFoundException leaves packageInfo null and
     * selects OpenType.H5, while any installed version selects OpenType.Native.
     */
    public void openUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(AppContextHolder.getAppContext(), "URL为空", Toast.LENGTH_SHORT).show();
        } else {
            PackageInfo packageInfo = null;
            try {
                // 判断是否安装了淘宝客户端
                packageInfo = AppContextHolder.getAppContext().getPackageManager()
                        .getPackageInfo("com.taobao.taobao", 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (packageInfo == null) {
                showParams = new AlibcShowParams(OpenType.H5, false);
            } else {
                showParams = new AlibcShowParams(OpenType.Native, false);
            }
            tradeParams = new HashMap<String, String>();
            tradeParams.put("isv_code", "appisvcode");
            tradeParams.put("alibaba", "阿里巴巴");
            // Uses the Activity passed to the constructor, not the context field, as the host for
            // the trade page.
            AlibcTrade.show(activity, new AlibcPage(url), showParams,
                    null, tradeParams, new TradeCallback());
        }
    }

    /**
     * Holds the looked-up views of one row, so recycled rows skip findViewById.
     */
    private static class GoodsViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView couponText;
        public TextView finalPrice;
        public TextView prizePrice;
        public TextView soldNum;
        public ImageView rankIcon;//获取前三名的名次信息
        public View rankLayout;//4名以后的名次信息
        public TextView rankText;//4名以后的名次信息
        public View itemLayout;
    }

}
