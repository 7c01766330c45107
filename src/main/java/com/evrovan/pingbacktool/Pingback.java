package com.evrovan.pingbacktool;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.pingbacktool.util.DeviceInfo;
import com.evrovan.pingbacktool.util.NetworkUtils;
import com.evrovan.pingbacktool.util.PingbackLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Pingback 入口：先调用 init 初始化，再通过 sendEvent 发送事件。
 */
public class Pingback {

    /**
     * Shared by all static calls. It is null until init or onReceiver creates it, and send drops
     * events while it is null.
     */
    static PingbackDispatcher dispatcher;

    /**
     * 初始化 Pingback。
     *
     * @param context
     * @param host        pingback 上传地址，必须是合法的 URL
     * @param productType 产品 ID，作为 uigs_productid 上传
     * @param debugMode   为 true 时附带 imei 参数
     */
    public static void init(Context context, String host, String productType, boolean debugMode) {
        // An unparsable host is only printed, and any host already in PingbackConfig is kept.
        if (!TextUtils.isEmpty(host)) {

            try {
                URL url = new URL(host);
                PingbackConfig.host = host;
            } catch (MalformedURLException e) {

                e.printStackTrace();
            }

        }

        if (TextUtils.isEmpty(PingbackConfig.host)) {
            PingbackLog.warn("error - host is null!");
        }

        // An empty productType leaves any earlier value in place.
        if (TextUtils.isEmpty(productType)) {
            PingbackLog.debug("pType is null!");
        } else {
            PingbackConfig.productType = productType;
        }
        PingbackConfig.debug = debugMode;

        // Each call replaces the dispatcher. Pending records are resent here only when DeviceInfo
        // allows it.
        dispatcher = new PingbackDispatcher(context);
        if (DeviceInfo.isRetryAllowed(context)) {
            dispatcher.retryPending(context);
        }
    }

    /**
     * 简化提供的init，等效于 init(context, host, null, true)
     */
    public static void init(Context context, String host) {
        init(context, host, null, true);
    }

    /**
     * 如果有部分参数需要全局添加，可以通过设置 commonParams 达到目的
     *
     * @param commonParams
     */
    public static void setCommonParams(Map commonParams) {
        PingbackConfig.commonParams = commonParams;
    }

    /**
     * 简化提供的sendEvent, 用于记录某个事件发生同时不需要记录其他参数情况下
     *
     * @param event
     */
    public static void sendEvent(String event) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("event", event);
        send(params);
    }

    /**
     * 发送带参数的事件，params 为空时等同于 sendEvent(event)
     *
     * @param event
     * @param params
     */
    public static void sendEvent(String event, Map params) {
        // A null or empty map is replaced by a new map holding only the event. Otherwise the
        // caller's map is changed in place and gains the "event" key.
        if (params == null || params.isEmpty()) {
            sendEvent(event);
            return;
        }
        params.put("event", event);
        send(params);
    }

    private static void send(Map params) {
        // This check only logs; whether anything is sent depends on dispatcher below.
        if (PingbackDispatcher.isNotInitialized()) {
            PingbackLog.warn("context is null!");
        }
        if (dispatcher != null) {
            dispatcher.dispatch(params);
        } else {
            PingbackLog.warn("error - u mast use init() befor sendEvent()!");
        }
    }

    /**
     * Acts only on wifi. It creates a dispatcher even if init was never called. scheduleRetry
     * decides whether a retry runs, and any exception is swallowed.
     */
    public static void onReceiver(Context context) {
        PingbackLog.debug("onReceiver()");
        try {
            if (context != null) {

                // 如果是wifi状态，则
                if (NetworkUtils.isWifi(context)) {
                    if (dispatcher == null) {
                        dispatcher = new PingbackDispatcher(context);
                    }
                    if (dispatcher != null) {
                        dispatcher.scheduleRetry(context);
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
