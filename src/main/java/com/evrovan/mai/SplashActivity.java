/*
 * Launch screen. It positions the splash image, then either starts a three-second timer that opens
 * MainActivity and closes itself, or, when AvailabilityChecker reports false, shows a
 * non-cancelable filing dialog whose confirm button records consent, initialises app modules and
 * starts the same timer. On first launch it sends a first_time_launch pingback and clears the
 * flag. Meanwhile it requests the banner list and replaces MainApplication's cachedItems with the
 * result.
 */
package com.evrovan.mai;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.evrovan.mai.model.ResultItem;
import com.evrovan.mai.model.ResultList;
import com.evrovan.mai.network.ApiClient;
import com.evrovan.mai.permission.AvailabilityChecker;
import com.evrovan.mai.util.AppUtil;
import com.evrovan.mai.util.Logger;
import com.evrovan.mai.util.PrefsUtil;
import com.evrovan.pingbacktool.Pingback;
import com.evrovan.pingbacktool.PingbackConfig;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends BaseActivity
{

    private Dialog filingDialog;
    private boolean isFirstLaunch;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Called in onCreate so that BaseActivity's onResume skips the tinted header for this
        // screen.
        disableHeader();
        int width = getResources().getDisplayMetrics().widthPixels;
        RelativeLayout defautLayout = (RelativeLayout) findViewById(R.id.defautpic);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) defautLayout.getLayoutParams();
        // Puts the image's left edge 85dp left of screen centre; with a 1080px-wide screen and
        // 85dp converting to 255px, the margin is 540 - 255 = 285px.
        layoutParams.leftMargin = width / 2 - AppUtil.dpToPx(AppContextHolder.getAppContext(), 85.0F);
        defautLayout.setLayoutParams(layoutParams);
        if (AvailabilityChecker.isAvailable(this)) {
            startCountdown();
        } else {
            showFilingDialog();
        }
        // The block below sets the flag to false after sending the pingback.
        isFirstLaunch = PrefsUtil.isFirstTimeLaunch(this, true);
        if (isFirstLaunch) {
            PingbackConfig.launchFlag = false;
            Pingback.sendEvent("first_time_launch");
            Logger.log("test","1---");
            PrefsUtil.setFirstTimeLaunch(this, false);
        }
        // Runs whichever branch was taken above, so the banner request goes out even while the
        // filing dialog is waiting.
        fetchConfig();
    }

    private void startCountdown() {
        // 3000ms total with 1000ms ticks; onTick is empty, so only onFinish acts: it opens
        // MainActivity, then finishes the splash so back does not return here.
        timer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }
            @Override
            public void onFinish() {
                navigateToMain();
                finish();
            }
        };
        timer.start();
    }

    public void navigateToMain() {
        startActivity(new Intent(this, MainActivity.class));
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected String getPageName()
    {
        return null;
    }

    @Override
    protected void onDestroy()
    {
        // timer stays null when the filing dialog was never confirmed; cancelling keeps onFinish
        // from opening MainActivity after the splash is gone.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    private void showFilingDialog()
    {
        filingDialog = new Dialog(this, R.style.CommentDialogStyle);
        filingDialog.setContentView(R.layout.dialog_filing_point);
        filingDialog.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Consent is stored and modules are initialised before the countdown starts, so
                // MainActivity opens only after initModules has returned.
                filingDialog.cancel();
                PrefsUtil.setMiiFilingConfirmed(getApplicationContext(), true);
                MainApplication.getInstance().initModules();
                startCountdown();
            }
        });
        filingDialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                filingDialog.cancel();
                // Declining closes the splash without starting the timer, so no further screen
                // opens.
                finish();
            }
        });
        filingDialog.setOnKeyListener(keyListener);
        // Not cancelable, and keyListener consumes the first back key event, so the dialog closes
        // through its two buttons.
        filingDialog.setCancelable(false);
        filingDialog.show();
    }


    private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener()
    {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
            // Only the initial back key event is consumed; repeated key events are returned
            // unhandled.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
            {//表示按返回键 时的操作
                return true;    //已处理
            }
            return false;
        }
    };
    private CountDownTimer timer;

    private void fetchConfig()
    {
        ApiClient.getApiService().getBanner().enqueue(new Callback<ResultList>()
        {

            @Override
            public void onResponse(Call<ResultList> call, Response<ResultList> response)
            {
                // A missing response or body leaves cachedItems untouched, as does onFailure.
                if (response == null || response.body() == null) {
                    return;
                }
                updateAdList(response.body().list);
            }

            @Override
            public void onFailure(Call<ResultList> call, Throwable t)
            {

            }
        });
    }
    public void updateAdList(List<ResultItem> adList) {
        // The cache is cleared first, so a successful response with a null list leaves it empty
        // rather than holding older items.
        MainApplication.getInstance().cachedItems.clear();
        if (adList != null) {
            MainApplication.getInstance().cachedItems.addAll(adList);
        }
    }


}
