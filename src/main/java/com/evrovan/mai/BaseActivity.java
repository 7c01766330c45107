/*
 * Base for the app's FragmentActivity screens. onCreate removes the window title and caches the
 * subclass page name, and each onResume builds a tinted status-bar header unless a subclass has
 * called disableHeader. Helper methods fill the main_title view and wire the back_icon view to
 * close the page and send a back_arrow_click pingback carrying the shown title. finish is
 * overridden to play the fade_forward and slide_out_right transition.
 */
package com.evrovan.mai;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.evrovan.mai.util.StatusBarTint;
import com.evrovan.pingbacktool.Pingback;

import java.util.HashMap;

public abstract class BaseActivity extends FragmentActivity
{

    private String pageName;
    private boolean headerEnabled = true;
    private StatusBarTint titleBar;
    private int enterAnim = R.anim.fade_forward;
    private int exitAnim = R.anim.slide_out_right;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // requestWindowFeature only takes effect before any content is added, so it comes ahead of
        // super.onCreate and any setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Subclasses may return null, as RankActivity and SplashActivity do; the isEmpty checks in
        // onResume and onPause then skip their blocks.
        pageName = getPageName();
    }

    @Override
    protected void onResume()
    {
        // The header is rebuilt on every resume, so disableHeader has to be called before the
        // first onResume, for example in onCreate as SplashActivity does.
        setupHeader();
        super.onResume();
        if (!TextUtils.isEmpty(pageName)) {
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (!TextUtils.isEmpty(pageName)) {
        }
    }


    /**
     * 子类可重写该方法定制自己的标题栏
     */
    protected void setupHeader()
    {
        if (headerEnabled) {
            titleBar = new StatusBarTint(this);
            titleBar.apply();
            titleBar.setBackground(R.drawable.header_bg_gradient);
        }
    }

    /**
     * 不显示通用帖图栏
     */
    protected void disableHeader()
    {
        headerEnabled = false;
    }

    protected void setTitleText(CharSequence title)
    {
        TextView mainTitleTextView = (TextView) findViewById(R.id.main_title);
        if (mainTitleTextView != null) {
            mainTitleTextView.setText(title);
        }
    }

    protected void setupBackButton()
    {
        View backButton = findViewById(R.id.back_icon);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The title is read after finish is requested; the views still exist, so the
                    // pingback gets the current title, or an empty string when main_title is
                    // absent.
                    finish();
                    TextView mainTitleTextView = (TextView) findViewById(R.id.main_title);
                    String title = "";
                    if (null != mainTitleTextView)
                    {
                        title = mainTitleTextView.getText().toString();
                    }
                    HashMap map = new HashMap();
                    map.put("page", title);
                    Pingback.sendEvent("back_arrow_click", map);
                }
            });
        }
    }

    /**
     * 结束时播放进入和退出两个动画
     */
    @Override
    public void finish()
    {
        super.finish();
        // Must follow super.finish so the pending transition applies to this activity as it
        // closes.
        overridePendingTransition(enterAnim, exitAnim);
    }

    protected abstract String getPageName();
}
