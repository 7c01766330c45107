/*
 * Downloads an update package through the system DownloadManager and opens the package installer
 * when that download finishes. Callers use startUpdate, which hands an UpdateItem to
 * onStartCommand. startDownload then removes any earlier download whose id is held in
 * DownloadPrefs, enqueues a new one and stores the new id. A receiver registered in onCreate and
 * unregistered in onDestroy compares each completion broadcast with that stored id, and
 * installPackage reads the file path from the same UpdateItem. The service stops itself when it is
 * started without an item and after any completion broadcast.
 */
package com.evrovan.mai.update;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.evrovan.mai.R;
import com.evrovan.mai.util.DownloadPrefs;

import java.io.File;

/**
 * 版本更新服务
 */
public class SelfUpdateService extends Service {

    private static final String TAG = "SelfUpdateService";

    private UpdateItem updateItem;

    private DownloadManager downloadManager;

    private BroadcastReceiver receiver;


    /**
     * Puts the item under the "update_item" key that onStartCommand reads back. Every call starts
     * a new download, because startDownload removes the previously recorded one.
     */
    public static void startUpdate(Context context, UpdateItem updateItem) {
        Intent intent = new Intent(context, SelfUpdateService.class);
        intent.putExtra("update_item", updateItem);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering once per service means a single receiver lives exactly as long as the
        // service, and onDestroy must unregister it.
        receiver = new DownloadCompleteReceiver();
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Each start replaces updateItem, so installPackage always uses the file path from the
            // most recent request.
            updateItem = intent.getParcelableExtra("update_item");
            if (updateItem != null) {
                startDownload(updateItem);
            } else {
                stopSelf();
            }
        } else {
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD) private void startDownload(UpdateItem updateItem) {
        // A value of -1 means no earlier download is recorded; any other id is removed first, so
        // only one tracked download exists at a time.
        long lastDownloadId = DownloadPrefs.getInstance().getLastDownloadId();
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        if (lastDownloadId != -1) {
            downloadManager.remove(lastDownloadId);
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(updateItem.getUrl()));
        request.setDestinationUri(Uri.parse("file://".concat(updateItem.getFilePath())));
        request.setTitle(String.format("%s发布新版了", getString(R.string.app_name)));
        request.setMimeType("application/vnd.android.package-archive");
        request.setDescription("正在下载...");
        request.setAllowedOverRoaming(false);
        // 在下载过程中通知栏会一直显示该下载的Notification，
        // 在下载完成后该 Notification 会继续显示，
        // 直到用户点击该Notification或者消除该Notification。
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        long downloadId = downloadManager.enqueue(request);
        // Storing the id lets the receiver ignore completions of unrelated downloads and lets the
        // next update cancel this one.
        DownloadPrefs.getInstance().setLastDownloadId(downloadId);
    }

    private class DownloadCompleteReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                // A broadcast without the extra yields 0, which only matches if 0 was stored.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if (downloadId == DownloadPrefs.getInstance().getLastDownloadId()) {
                    installPackage(downloadId);
                }
            }
            // Runs for every completion broadcast, whether or not it matched the tracked download.
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void installPackage(long downloadId) {

        // A null URI means the manager has no downloaded file for this id, so no installer is
        // opened; the intent itself points at the item's path, not at this URI.
        Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
        if (uri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(
                    Uri.fromFile(new File(updateItem.getFilePath())),
                    "application/vnd.android.package-archive");
            // NEW_TASK is required because the activity is started from a Service context rather
            // than an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        Log.d(TAG, "installPackage: " + updateItem.toString());
        Log.d(TAG, "installPackage: " + getExternalFilesDir(null).getAbsolutePath());
        Log.d(TAG, "installPackage: " + Environment.getExternalStorageDirectory());
        Log.d(TAG, "installPackage: " + Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
    }

}
