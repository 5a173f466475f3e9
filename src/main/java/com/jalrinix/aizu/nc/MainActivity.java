/*
 * A Cordova activity that extends the start URL with a hash route taken from the launching intent
 * before loading it. When the Crosswalk engine is used, it appends a configured suffix to the
 * engine's default user agent. It also reports resume and pause to an analytics agent.
 */
package com.jalrinix.aizu.nc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.ta.utdid2.android.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Method;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.crosswalk.engine.XWalkCordovaView;
import org.crosswalk.engine.XWalkWebViewEngine;
import org.xwalk.core.XWalkView;
import org.xwalk.core.internal.XWalkSettings;
import org.xwalk.core.internal.XWalkViewBridge;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must run before loadUrl, because it rewrites launchUrl.
        initExternalURLLaunch();

        loadUrl(launchUrl);
    }

    /**
     * A VIEW intent whose data path is "/app/home" gives launchUrl + "#/app/home". Otherwise a
     * "noticeId" extra of "42" gives "#/app/messageDetail/notice/42" and takes precedence over a
     * "path" extra.
     */
    private void initExternalURLLaunch() {
        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            if (uri != null) {
                String path = uri.getPath();
                launchUrl = launchUrl + "#" + path;
            }
        }
        else {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String noticeId = extras.getString("noticeId");
                String path;
                if (!StringUtils.isEmpty(noticeId)) {
                    path = "/app/messageDetail/notice/" + noticeId;
                }
                else {
                    path = extras.getString("path");
                }

                // With no usable extra, launchUrl stays unchanged.
                if (path != null) {
                    launchUrl = launchUrl + "#" + path;
                }
            }
        }
    }

    @Override
    protected CordovaWebView makeWebView() {
        String appendUserAgent = preferences.getString("AppendUserAgent", null);
        // A missing value, or one that still contains an unexpanded "${" placeholder, falls back
        // to a fixed suffix. The result is written back so the preference holds the resolved value
        // when the web view is built.
        if (StringUtils.isEmpty(appendUserAgent) || appendUserAgent.indexOf("${") != -1) {
            appendUserAgent = "AizuNC/1.0.0";
        }
        preferences.set("AppendUserAgent", appendUserAgent);

        CordovaWebView webView = super.makeWebView();

        CordovaWebViewEngine engine = webView.getEngine();
        // Other engines are left as they are; only Crosswalk gets its user agent set here.
        if (engine instanceof XWalkWebViewEngine) {
            XWalkWebViewEngine xwalkWebViewEngine = (XWalkWebViewEngine)engine;
            XWalkCordovaView xwalkView = (XWalkCordovaView)xwalkWebViewEngine.getView();
            String defaultXWalkUserAgent = getXWalkUserAgent(xwalkView);
            // Example: "<default agent> AizuNC/1.0.0". If the default lookup fails, the string
            // begins with a single space.
            String userAgentStr = defaultXWalkUserAgent + " " + appendUserAgent;
            xwalkView.setUserAgentString(userAgentStr);
        }
        return webView;
    }

    /**
     * Reaches the non-public getBridge method by reflection. Any failure is logged and yields an
     * empty string rather than an exception.
     */
    protected String getXWalkUserAgent(XWalkCordovaView xwalkView) {
        String userAgentString;
        try {
            Method getBridgeMethod = XWalkView.class.getDeclaredMethod("getBridge");
            getBridgeMethod.setAccessible(true);
            XWalkViewBridge xwalkViewBridge = (XWalkViewBridge)getBridgeMethod.invoke(xwalkView);
            XWalkSettings xwalkSettings = xwalkViewBridge.getSettings();
            userAgentString = xwalkSettings.getUserAgentString();
        } catch (Exception e) {
            Log.e("com.jalrinix.aizu", "Get XWalk's UserAgent failed.", e);
            userAgentString = "";
        }
        return userAgentString;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume and pause pair marks an analytics session for this activity.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
