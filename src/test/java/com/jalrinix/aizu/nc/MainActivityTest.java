/*
 * Tests how MainActivity starts: the launch page, the web view's type and user agent, and how deep
 * links and notification extras become a fragment on the launch URL. start, webView and loadedUrl
 * are package-level helpers that BridgePluginTest and Launcher also call.
 */
package com.jalrinix.aizu.nc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.crosswalk.engine.XWalkCordovaView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String LAUNCH_URL = "file:///android_asset/www/index.html";

    static ActivityController<MainActivity> start(Intent intent) {
        // Pointing the intent at MainActivity lets callers pass bare intents; setup then drives
        // the activity through its full start-up.
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static WebView webView(MainActivity activity) {
        // Takes the first child of the content view to be the web view; the cast fails if anything
        // else is placed there first.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static String loadedUrl(Intent intent) {
        return shadowOf(webView(start(intent).get())).getLastLoadedUrl();
    }

    @Test
    public void startLoadsLaunchPageInCrosswalkViewWithUserAgent() {
        WebView view = webView(start(new Intent(Intent.ACTION_MAIN)).get());
        assertEquals(LAUNCH_URL, shadowOf(view).getLastLoadedUrl());
        assertTrue(view instanceof XWalkCordovaView);
        // MainActivity appends to the user agent read through the view's bridge, then Cordova's engine appends again.
        String userAgent = view.getSettings().getUserAgentString();
        // The suffix appears twice, so the pattern requires both copies after some base agent.
        assertTrue(userAgent, userAgent.matches(".+ AizuNC/1\\.0\\.0 AizuNC/1\\.0\\.0"));
    }

    @Test
    public void deepLinkOpensItsPath() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("aizunc://open/app/home"));
        assertEquals(LAUNCH_URL + "#/app/home", loadedUrl(intent));
    }

    @Test
    public void notificationOpensNoticeOrPath() {
        Intent notice = new Intent().putExtra("noticeId", "42");
        // A notice id maps to the message detail route, so id 42 gives
        // #/app/messageDetail/notice/42.
        assertEquals(LAUNCH_URL + "#/app/messageDetail/notice/42", loadedUrl(notice));
        // An empty noticeId is treated as absent, so the path extra decides the fragment.
        Intent path = new Intent().putExtra("noticeId", "").putExtra("path", "/app/mine");
        assertEquals(LAUNCH_URL + "#/app/mine", loadedUrl(path));
    }
}
