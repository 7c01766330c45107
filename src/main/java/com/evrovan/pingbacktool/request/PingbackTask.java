/*
 * Sends one pingback event built from params to PingbackConfig.host through the shared queue. With
 * debug on, the parameters travel as one encrypted q value (type 1); otherwise they go as a plain
 * query string (type 0). A failed request is stored with its finished URL and type so
 * PingbackRetrier can resend it unchanged.
 */
package com.evrovan.pingbacktool.request;

import android.content.Context;

import com.evrovan.net.StringRequest;
import com.evrovan.net.http.RequestQueue;
import com.evrovan.net.http.Response;
import com.evrovan.pingbacktool.PingbackConfig;
import com.evrovan.pingbacktool.crypto.QueryEncryptor;
import com.evrovan.pingbacktool.retry.PingbackRecord;
import com.evrovan.pingbacktool.retry.RetryDbHelper;
import com.evrovan.pingbacktool.util.DeviceInfo;
import com.evrovan.pingbacktool.util.PingbackLog;

import java.util.Map;

/**
 * 发送一次事件：debug 时发送加密的请求（type 1），否则发送明文请求（type 0）；
 * 请求失败时存入 retry 表等待重发。
 */
public class PingbackTask {

    private final Context context;
    private final RequestQueue queue;
    private final Map<String, String> params;
    private final boolean debug;

    public PingbackTask(Context context, RequestQueue queue, Map<String, String> params, boolean debug) {
        this.context = context;
        this.queue = queue;
        this.params = params;
        this.debug = debug;
    }

    /**
     * Throws when encryption or URL encoding fails, and then nothing is queued.
     */
    public void send() throws Exception {
        final String url;
        final int type;
        if (debug) {
            url = new QueryEncryptor().buildQuery(PingbackConfig.host,
                    DeviceInfo.toJson(params).toString(), null);
            type = 1;
        } else {
            // Example: host h with params a=1 and b="x y" gives h?a=1&b=x+y, in the map's
            // iteration order.
            url = DeviceInfo.appendParams(new StringBuffer().append(PingbackConfig.host)
                    .append("?"), params).toString();
            type = 0;
        }
        queue.add(new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                PingbackLog.debug("sent:" + url);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(Exception error) {
                PingbackLog.warn("failed:" + error);
                // Stores the URL already built, so a retry repeats exactly this query.
                RetryDbHelper.getInstance(context).insert(new PingbackRecord(url, type));
            }
        }));
    }
}
