/*
 * Resends one stored record's URL unchanged through the given queue, using a StringRequest. The
 * record's id must match its row in the retry table, since success deletes by that id.
 */
package com.evrovan.pingbacktool.request;

import android.content.Context;

import com.evrovan.net.StringRequest;
import com.evrovan.net.http.RequestQueue;
import com.evrovan.net.http.Response;
import com.evrovan.pingbacktool.retry.PingbackRecord;
import com.evrovan.pingbacktool.retry.RetryDbHelper;
import com.evrovan.pingbacktool.util.PingbackLog;

/**
 * 重发一条保存的记录，成功后从 retry 表删除；失败时记录保留，等下次重发。
 */
public class PingbackRetrier {

    private final Context context;
    private final PingbackRecord record;
    private final RequestQueue queue;

    public PingbackRetrier(Context context, PingbackRecord record, RequestQueue queue) {
        this.context = context;
        this.record = record;
        this.queue = queue;
    }

    public void retry() {
        queue.add(new StringRequest(record.url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Runs on the main thread. The row is deleted only after the server answers with a
                // 2xx status.
                RetryDbHelper.getInstance(context).deleteById(record.id);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(Exception error) {
                // The row stays as it was, count and lastTime included, so the next retry round
                // sends it again.
                PingbackLog.warn("retry failed:" + record.id);
            }
        }));
    }
}
