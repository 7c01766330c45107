/*
 * Sends event parameter maps as pingbacks, or stores them in a local retry table when the device
 * is offline, and later resends the stored records. dispatch fills common fields through
 * PingbackParams. It then either hands the map to a PingbackTask or saves a built URL through
 * RetryDbHelper. retryPending reads every stored record, deletes expired ones and gives the rest
 * to PingbackRetrier. scheduleRetry limits how often retryPending runs, using a count and a time
 * kept in PrefsStore. The request queue and the context are static, so every instance shares them.
 */
package com.evrovan.pingbacktool;

import android.content.Context;

import com.evrovan.net.http.RequestQueue;
import com.evrovan.net.http.factory.RequestQueueFactory;
import com.evrovan.pingbacktool.crypto.QueryEncryptor;
import com.evrovan.pingbacktool.request.PingbackRetrier;
import com.evrovan.pingbacktool.request.PingbackTask;
import com.evrovan.pingbacktool.retry.PingbackRecord;
import com.evrovan.pingbacktool.retry.RetryDbHelper;
import com.evrovan.pingbacktool.util.DeviceInfo;
import com.evrovan.pingbacktool.util.NetworkUtils;
import com.evrovan.pingbacktool.util.PingbackLog;
import com.evrovan.pingbacktool.util.PrefsStore;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class PingbackDispatcher {

    private static RequestQueue requestQueue;
    private static Context appContext;

    public PingbackDispatcher(Context context) {
        // Each new instance replaces the shared context that dispatch and isNotInitialized read.
        appContext = context.getApplicationContext();

    }

    public static boolean isNotInitialized() {
        return appContext == null;
    }

    public void dispatch(Map<String, String> params) {
        // The queue is created on first use and then reused by both sends and retries.
        if (requestQueue == null)
            requestQueue = RequestQueueFactory.newRequestQueue(appContext);
        params = PingbackParams.fillCommonParams(appContext, params);
        try {
            if (NetworkUtils.isConnected(appContext)) {
                new PingbackTask(appContext, requestQueue, params,
                        PingbackConfig.debug).send();
            } else {
                // 网络不可用，本次记录先保存下来，等待重发
                params.put("prvError", "noconnection");

                // The stored form depends on debug. In debug it is an encrypted query built from
                // the params as JSON and saved with type 1. Otherwise it is a plain host?key=value
                // URL saved with type 0. The type is kept with the URL in the retry row.
                if (PingbackConfig.debug) {
                    final QueryEncryptor encryptor = new QueryEncryptor();
                    final String gifUrl = encryptor.buildQuery(
                            PingbackConfig.host,
                            DeviceInfo.toJson(params).toString(), null);
                    saveForRetry(gifUrl, 1);
                } else {
                    String gifUrl = DeviceInfo.appendParams(
                            new StringBuffer().append(PingbackConfig.host)
                                    .append("?"), params).toString();
                    saveForRetry(gifUrl, 0);
                }
            }
        } catch (Throwable e) {
            // Any failure, including one while saving, is only printed, so dispatch never throws
            // back to its caller.
            e.printStackTrace();
        }
    }

    private void saveForRetry(String url, int type) {

        RetryDbHelper.getInstance(appContext).insert(
                new PingbackRecord(url, type));
    }

    void retryPending(Context context) {
        PingbackLog.warn("retryPingbackImpl");
        if (requestQueue == null)
            requestQueue = RequestQueueFactory.newRequestQueue(context);
        // When offline, nothing is read or deleted, and records wait for a later call.
        if (!NetworkUtils.isConnected(context)) {
            return;
        }

        // 获取所有的待重发记录
        List<PingbackRecord> tasks = RetryDbHelper.getInstance(context)
                .queryAll();
        if (tasks.size() > 0) {
            // Age is measured from each record's stored lastTime. 604800000 ms is 7×24×3600×1000,
            // so a record saved 8 days ago is deleted and skipped.
            for (PingbackRecord task : tasks) {
                // 超过 7 天的记录直接删除
                if ((System.currentTimeMillis() - task.lastTime) >= 604800000L) {
                    PingbackLog.warn("del:" + task.lastTime);
                    RetryDbHelper.getInstance(appContext).deleteById(task.id);
                    continue;
                }
                PingbackLog.warn("send:" + task.id);
                PingbackRetrier retryJob = new PingbackRetrier(context, task,
                        requestQueue);
                retryJob.retry();
            }
        }
    }

    /**
     * 根据规则确定是否重发待发送记录
     */
    public void scheduleRetry(Context context) {

        // 距上次重发的时间间隔
        long lastMillsSpan = System.currentTimeMillis()
                - PrefsStore.getLastRetryTime(context);
        // A stored time of 0 means no retry has been recorded. Retries run at most 12 times per
        // calendar day. The first call of a new day runs one and sets the count to 1. Each later
        // call more than an hour after the last run adds one while the count is below 12. Example:
        // the last run was at 10:00 with count 3. A call at 11:30 (a span of 90 minutes) runs a
        // retry and stores 4, while a call at 10:30 does nothing.
        int currRetryCount = PrefsStore.getRetryCount(context);
        Calendar lastDate = Calendar.getInstance();
        lastDate.setTimeInMillis(PrefsStore.getLastRetryTime(context));
        PingbackLog.debug("lm:" + PrefsStore.getLastRetryTime(context) + "\nlastMillsSpan:"
                + lastMillsSpan + "\ncurrRetryCount:" + currRetryCount);
        // 如果是新的一天，或者 lastDate 未赋值
        if (PrefsStore.getLastRetryTime(context) == 0
                || Calendar.getInstance().get(Calendar.YEAR) > lastDate
                .get(Calendar.YEAR)
                || Calendar.getInstance().get(Calendar.DAY_OF_YEAR) > lastDate
                .get(Calendar.DAY_OF_YEAR)) {
            PingbackLog.debug("rc:0");
            this.retryPending(context);

            // 开始新的一天
            // 今日点火次数为：1
            PrefsStore.setRetryCount(context, 1);
            // The count and time are saved after retryPending returns. Because retryPending
            // returns early when offline, that attempt still counts toward the daily limit.
            PrefsStore.saveRetryTime(context);
        } else {
            // 如果时间间隔大于一个小时
            if (lastMillsSpan > 1000 * 60 * 60
                    // 并且现在的重发次数还小于12次
                    && currRetryCount < 12) {
                // 点火重发次数+1
                currRetryCount = currRetryCount + 1;

                PingbackLog.debug("rc:" + currRetryCount);
                this.retryPending(context);
                PrefsStore.setRetryCount(context, currRetryCount);
                PrefsStore.saveRetryTime(context);

            }
        }
    }
}
