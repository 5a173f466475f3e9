// Stand-in for Crosswalk's Cordova engine (the Crosswalk renderer is not rebuilt): Cordova's system WebView engine on an XWalkCordovaView.
package org.crosswalk.engine;

import android.content.Context;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebViewEngine;

public class XWalkWebViewEngine extends SystemWebViewEngine {

    public XWalkWebViewEngine(Context context, CordovaPreferences preferences) {
        super(new XWalkCordovaView(context), preferences);
    }
}
