// Stand-in for Crosswalk's internal view bridge (the Crosswalk renderer is not rebuilt): hands out the view's settings.
package org.xwalk.core.internal;

import android.webkit.WebView;

public class XWalkViewBridge {

    private final WebView view;

    public XWalkViewBridge(WebView view) {
        this.view = view;
    }

    public XWalkSettings getSettings() {
        return new XWalkSettings(view.getSettings());
    }
}
