/*
 * Shows the about screen: the app version read from the user config, plus two links that open the
 * user agreement and privacy policy in WebActivity. Each link tap is reported to Pingback. Opening
 * and closing use matching slide animations: left-push on create, right-push on back.
 */
package com.evrovan.mai;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evrovan.pingbacktool.Pingback;

import java.util.HashMap;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private View protocolView;
    private View privacyView;

    @Override
    protected String getPageName() {
        return "about";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must follow the start of this activity to override its enter animation; the reverse pair
        // is applied in onBackPressed.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        setContentView(R.layout.activity_about);
        setTitleText("关于我们");
        initViews();
        setupBackButton();
    }

    private void initViews() {
        TextView versionTextView = (TextView) findViewById(R.id.version_textview);
        //获取版本号
        String versionName = MainApplication.getUserConfig().versionName;
        // getUserConfig returns null when MainApplication skipped module start, so this line
        // depends on that start having run.
        versionTextView.setText("V" + versionName);
        protocolView = findViewById(R.id.protocol);
        privacyView = findViewById(R.id.privacy);
        protocolView.setOnClickListener(this);
        privacyView.setOnClickListener(this);
    }

    /**
     * 返回按钮
     */
    public void onBackClick(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed so the exit animation replaces the default one for the
        // closing transition.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onClick(View view) {
        // Both branches fill the same "item" key, so a tap on either link sends one event with
        // that link's name.
        HashMap map = new HashMap();
        if (view == protocolView) {
            Intent intent = new Intent();
            intent.setClass(this, WebActivity.class);
            intent.putExtra("extra_url", "http://app.example/tejia/m/miaosha?type=app#/protocal");
            intent.putExtra("extra_title", "用户协议");
            startActivity(intent);
            map.put("item", "protocol");
        }

        if (view == privacyView) {
            Intent intent = new Intent();
            intent.setClass(this, WebActivity.class);
            intent.putExtra("extra_url", "http://app.example/tejia/m/miaosha?type=app#/privacy");
            intent.putExtra("extra_title", "隐私政策");
            startActivity(intent);
            map.put("item", "privacy");
        }

        // Sent after both checks, so a view matching neither link still sends the event with an
        // empty map.
        Pingback.sendEvent("my_page_click", map);
    }
}
