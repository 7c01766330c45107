/*
 * Shows the "mine" screen: a version label and entries for feedback, update check, about, orders
 * and cart. One onClick handles every entry and then sends a my_page_click pingback naming it. The
 * update check calls getMallUpdate and shows UpdateDialogFragment only when the reply's data
 * reports an update; otherwise it shows a toast. Orders and cart open Alibaba trade pages,
 * natively when the Taobao app package is installed and as H5 otherwise.
 */
package com.evrovan.mai.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.alibaba.baichuan.android.trade.page.AlibcMyCartsPage;
import com.alibaba.baichuan.android.trade.page.AlibcMyOrdersPage;
import com.google.gson.JsonParseException;
import com.evrovan.mai.AboutActivity;
import com.evrovan.mai.AppContextHolder;
import com.evrovan.mai.FeedbackActivity;
import com.evrovan.mai.MainApplication;
import com.evrovan.mai.R;
import com.evrovan.mai.TradeCallback;
import com.evrovan.mai.model.DataWrapper;
import com.evrovan.mai.network.ApiClient;
import com.evrovan.mai.pingback.PingbackManager;
import com.evrovan.pingbacktool.Pingback;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MineFragment extends BaseFragment implements View.OnClickListener {
    private View feedbackButton;
    private View updateButton;
    private View aboutButton;
    // 我的订单
    private View orderButton;
    // 我的购物车
    private View cartButton;

    /**
     * prepareTradeParams sets this and extraParams again before each trade page opens.
     */
    private AlibcShowParams showParams;
    private Map<String, String> extraParams;

    /**
     * Order status filter passed to AlibcMyOrdersPage.
     */
    private int orderStatus = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The version label is the user config's version name prefixed with "V".
        View view = inflater.inflate(R.layout.user, null);

        ((TextView) view.findViewById(R.id.version_textview)).setText("V" + MainApplication
                .getUserConfig().versionName);

        feedbackButton = view.findViewById(R.id.feedback);
        updateButton = view.findViewById(R.id.update);
        aboutButton = view.findViewById(R.id.about);

        orderButton = view.findViewById(R.id.order);
        cartButton = view.findViewById(R.id.cart);

        updateButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
        aboutButton.setOnClickListener(this);
        orderButton.setOnClickListener(this);
        cartButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        // A click from any other view leaves the map empty, but the pingback is still sent.
        Map<String, String> map = new HashMap<>();
        if (view == feedbackButton) {
            map.put("item", "feedback");
            openFeedback();
        } else if (view == updateButton) {
            map.put("item", "update");
            checkUpdate();
        } else if (view == aboutButton) {
            map.put("item", "about");
            openAbout();
        } else if (view == orderButton) {
            map.put("item","order");
            openOrders();
        } else if (view == cartButton) {
            map.put("item","cart");
            openCart();
        }
        Pingback.sendEvent("my_page_click", map);
    }

    private void checkUpdate() {
        // The request sends the package name, channel id and version code.
        ApiClient.getApiService().getMallUpdate(getContext().getPackageName(), PingbackManager.getInstance().getChannelId(), PingbackManager.getInstance().getVersionCode()).enqueue(new Callback<DataWrapper>() {
            @Override
            public void onResponse(Call<DataWrapper> call, Response<DataWrapper> response) {
                // The reply is dropped once the user has left this screen.
                if (!isAdded()) {
                    return;
                }
                // An error status has no body: it is a network error, not "up to date".
                if (response.body() == null) {
                    Toast.makeText(getContext(), "网络错误，请重试", Toast.LENGTH_SHORT).show();
                    return;
                }
                showUpdateDialog(response.body());
            }

            @Override
            public void onFailure(Call<DataWrapper> call, Throwable t) {
                if (!isAdded()) {
                    return;
                }
                // A JSON parse failure is shown as "already the latest version"; any other failure
                // is shown as a network error.
                if (t instanceof JsonParseException) {
                    Toast.makeText(getContext(), "当前已是最新版本", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), "网络错误，请重试", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void openAbout() {
        Intent intent = new Intent(getActivity(), AboutActivity.class);
        startActivity(intent);
    }

    private void showUpdateDialog(DataWrapper data) {
        // A reply with no data, or data reporting no update, counts as up to date.
        if (data.data == null || !data.data.hasUpdate()) {
            Toast.makeText(getContext(), "当前已是最新版本", Toast.LENGTH_SHORT).show();
            return;
        }
        Fragment fragment = Fragment.instantiate(getContext(), UpdateDialogFragment.class.getName());

        Bundle args = new Bundle();
        // The update data reaches the dialog as a Parcelable argument under "data".
        args.putParcelable("data", data.data);
        fragment.setArguments(args);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(fragment, "updatedialog");

        // The reply may come after the screen was left and its state saved.
        ft.commitAllowingStateLoss();
    }

    private void openFeedback() {
        Intent intent = new Intent(getContext(), FeedbackActivity.class);
        startActivity(intent);
    }

    /**
     * Trade params are prepared first, because AlibcTrade.show uses showParams and extraParams.
     */
    private void openOrders() {
        prepareTradeParams();

        AlibcMyOrdersPage myOrdersPage = new AlibcMyOrdersPage(orderStatus, true);
        AlibcTrade.show(getActivity(), myOrdersPage, showParams, null, extraParams, new TradeCallback());
    }

    /**
     * The package check runs on every call, so installing or removing Taobao changes the open type
     * on the next order or cart click.
     */
    private void prepareTradeParams() {
        boolean isTaobaoInstalled = isTaobaoInstalled();
        if (!isTaobaoInstalled) showParams = new AlibcShowParams(OpenType.H5, false);
        else showParams = new AlibcShowParams(OpenType.Native, false);

        extraParams = new HashMap<>();
        extraParams.put("isv_code", "YOUR_ISV_CODE");
    }

    /**
     * Returns true only when the package lookup succeeds; NameNotFoundException means it is not
     * installed, and its stack trace is printed.
     */
    private boolean isTaobaoInstalled() {
        PackageInfo info = null;
        try {
            PackageManager packageManager = AppContextHolder.getAppContext().getPackageManager();
            info = packageManager.getPackageInfo("com.taobao.taobao", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info != null;

    }

    /**
     * Uses the same trade params and TradeCallback as openOrders, but opens the cart page.
     */
    private void openCart() {
        prepareTradeParams();

        AlibcMyCartsPage myCartsPage = new AlibcMyCartsPage();
        AlibcTrade.show(getActivity(), myCartsPage, showParams, null, extraParams, new TradeCallback());
    }
}
