// Stand-in for Crosswalk's XWalkView (the Crosswalk renderer is not rebuilt): Cordova's system WebView under Crosswalk's name.
package org.xwalk.core;

import android.content.Context;

import org.apache.cordova.engine.SystemWebView;
import org.xwalk.core.internal.XWalkViewBridge;

public class XWalkView extends SystemWebView {

    public XWalkView(Context context) {
        super(context);
    }

    private XWalkViewBridge getBridge() {
        return new XWalkViewBridge(this);
    }

    public void setUserAgentString(String userAgent) {
        getSettings().setUserAgentString(userAgent);
    }
}
