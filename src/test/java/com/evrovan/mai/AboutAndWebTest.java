/*
 * Robolectric tests for the About screen and WebActivity. They check the version label and that
 * the privacy and protocol entries each start WebActivity with extra_url and extra_title. They
 * also check that WebActivity loads the given URL under that title, and that it finishes when no
 * URL extra is given. Backend.start runs before each test so the shared server and the paused
 * frame clock are in place.
 */
package com.evrovan.mai;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutAndWebTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
    }

    /** About shows the version; protocol and privacy open WebActivity with URL and title, which loads the URL under that title. */
    @Test
    public void aboutShowsVersionAndOpensProtocolAndPrivacy() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("V1.0.0", ((TextView) about.findViewById(R.id.version_textview)).getText().toString());

        about.findViewById(R.id.privacy).performClick();
        // getNextStartedActivity consumes the recorded intent, so the privacy intent is read
        // before the protocol click records its own.
        Intent privacy = shadowOf(about).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals("http://app.example/tejia/m/miaosha?type=app#/privacy", privacy.getStringExtra("extra_url"));
        assertEquals("隐私政策", privacy.getStringExtra("extra_title"));

        about.findViewById(R.id.protocol).performClick();
        Intent protocol = shadowOf(about).getNextStartedActivity();
        assertEquals("http://app.example/tejia/m/miaosha?type=app#/protocal", protocol.getStringExtra("extra_url"));
        assertEquals("用户协议", protocol.getStringExtra("extra_title"));

        // The intent the About screen built is reused, so WebActivity is checked against exactly
        // what the app sends.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, protocol).setup().get();
        assertEquals(protocol.getStringExtra("extra_url"), shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("用户协议", ((TextView) web.findViewById(R.id.main_title)).getText().toString());
    }

    /** Rule: WebActivity started without a URL closes at once. */
    @Test
    public void webActivityWithoutUrlCloses() {
        // Only a title extra is passed and extra_url is missing; isFinishing is already true after
        // setup.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("extra_title", "t")).setup().get();
        assertTrue(web.isFinishing());
    }
}
