/*
 * Tests the mine tab and the self-update flow. setUp starts the backend, builds MainActivity and
 * taps bar child 3, so every test begins with the mine fragment as the only shown tab, which
 * mine() returns through MainActivityTest.tabFragments. The update tests wait for the installed
 * version code before clicking update, since the check compares it with the server's. They then
 * follow the reply to a dialog, a toast or nothing. On confirm, the flow runs through
 * SelfUpdateService, DownloadManager and the completion broadcast to the installer intent.
 */
package com.evrovan.mai;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.evrovan.mai.pingback.PingbackManager;
import com.evrovan.mai.update.SelfUpdateService;
import com.evrovan.mai.util.DownloadPrefs;
import com.evrovan.mai.widgets.NavTabBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MineAndUpdateTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        NavTabBar bar = activity.findViewById(R.id.nav_tab_bar);
        // Uses the shared tap so that the fragment transaction has run before any test reads the
        // view.
        MainActivityTest.tap(bar.getChildAt(3));
    }

    private View mine() {
        // Index 0 is the only shown tab fragment, which is the mine fragment opened in setUp.
        return MainActivityTest.tabFragments(activity, true).get(0).getView();
    }

    /** The mine tab shows the version, opens orders and cart through the trade SDK (H5, native with Taobao), about and feedback. */
    @Test
    public void mineTabShowsVersionAndOpensItsPages() {
        View mine = mine();
        assertEquals("V1.0.0", ((TextView) mine.findViewById(R.id.version_textview)).getText().toString());

        // Cleared so that the next assertion reads only what this click recorded.
        AlibcTrade.lastPage = null;
        mine.findViewById(R.id.order).performClick();
        assertEquals("myOrders", AlibcTrade.lastPage.kind);
        assertEquals(OpenType.H5, AlibcTrade.lastOpenType);
        mine.findViewById(R.id.cart).performClick();
        assertEquals("myCarts", AlibcTrade.lastPage.kind);

        // Installing this package in the shadow package manager makes the same order click switch
        // from H5 to native opening.
        PackageInfo taobao = new PackageInfo();
        taobao.packageName = "com.taobao.taobao";
        shadowOf(activity.getPackageManager()).installPackage(taobao);
        mine.findViewById(R.id.order).performClick();
        assertEquals("myOrders", AlibcTrade.lastPage.kind);
        assertEquals(OpenType.Native, AlibcTrade.lastOpenType);

        mine.findViewById(R.id.about).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        mine.findViewById(R.id.feedback).performClick();
        assertEquals(FeedbackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** A newer version shows the dialog with its description; "update now" enqueues the APK and the completion broadcast opens the installer. */
    @Test
    public void newerVersionDownloadsAndInstalls() throws Exception {
        // The update check needs the installed version code to compare against, so the click waits
        // until it is known.
        assertTrue(Backend.waitUntil(() -> PingbackManager.getInstance().getVersionCode() != null));
        mine().findViewById(R.id.update).performClick();
        assertTrue(Backend.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("updatedialog") != null));
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("updatedialog")).getDialog();
        assertEquals("1. 新增秒杀频道\n2. 修复已知问题", ((TextView) dialog.findViewById(R.id.description)).getText().toString());

        // Tapping ok must dismiss the dialog and start SelfUpdateService; the started intent is
        // recorded on the application, not the activity.
        MainActivityTest.tap(dialog.findViewById(R.id.ok));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("updatedialog") == null);
        Application app = activity.getApplication();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(SelfUpdateService.class.getName(), start.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the test builds the service with
        // that intent and delivers the start command.
        Robolectric.buildService(SelfUpdateService.class, start).create().startCommand(0, 1);

        DownloadManager dm = app.getSystemService(DownloadManager.class);
        // The service stores the enqueued id in DownloadPrefs, which ties the request to the
        // broadcast sent below.
        long id = DownloadPrefs.getInstance().getLastDownloadId();
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        assertEquals("http://app.example/download/app.apk", shadowOf(request).getUri().toString());
        assertEquals("application/vnd.android.package-archive", shadowOf(request).getMimeType());

        // Marking the request successful before the broadcast means anything that queries this
        // download sees it as finished.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Runs the main looper so the receiver handles the broadcast and starts the installer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("/download.apk"));
    }

    /** Rule: when the asked version is the newest, only the up-to-date toast shows. */
    @Test
    public void currentVersionGetsUpToDateToast() throws Exception {
        PingbackManager pm = PingbackManager.getInstance();
        assertTrue(Backend.waitUntil(() -> pm.getVersionCode() != null));
        // as if version 2 (the stand-in's newest) were installed
        Field versionCode = PingbackManager.class.getDeclaredField("versionCode");
        versionCode.setAccessible(true);
        Object installed = versionCode.get(pm);
        // Reflection sets the private field so that the check sees a version equal to the server's
        // newest without changing the build.
        versionCode.set(pm, "2");
        try {
            mine().findViewById(R.id.update).performClick();
            assertTrue(Backend.waitUntil(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast())));
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("updatedialog"));
        } finally {
            // Restored in finally, because the singleton outlives this test and later tests
            // compare against the real version code.
            versionCode.set(pm, installed);
        }
    }

    /** Rules: an error status gives the network-error toast, not the dialog; a reply that comes after the screen is closed is dropped. */
    @Test
    public void failedOrLateUpdateReplyIsHandled() throws Exception {
        assertTrue(Backend.waitUntil(() -> PingbackManager.getInstance().getVersionCode() != null));
        // Only the click inside the block meets the error status, and the block ends once the
        // error toast is seen.
        Backend.down(503, () -> {
            mine().findViewById(R.id.update).performClick();
            assertTrue(Backend.waitUntil(() -> "网络错误，请重试".equals(ShadowToast.getTextOfLatestToast())));
        });
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("updatedialog"));

        // Starts a request that is answered normally, then destroys the activity before the reply
        // can return.
        mine().findViewById(R.id.update).performClick();
        controller.destroy();
        // The second of waiting lets that late reply arrive, and the test passes only if handling
        // it does not throw.
        Backend.settle(1000);
    }
}
