// Stand-in for Crosswalk's internal settings (the Crosswalk renderer is not rebuilt): reads the view's WebSettings.
package org.xwalk.core.internal;

import android.webkit.WebSettings;

public class XWalkSettings {

    private final WebSettings settings;

    public XWalkSettings(WebSettings settings) {
        this.settings = settings;
    }

    public String getUserAgentString() {
        return settings.getUserAgentString();
    }
}
