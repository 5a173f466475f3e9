// Stand-in for Crosswalk's Cordova view (the Crosswalk renderer is not rebuilt): an XWalkView stand-in.
package org.crosswalk.engine;

import android.content.Context;

import org.xwalk.core.XWalkView;

public class XWalkCordovaView extends XWalkView {

    public XWalkCordovaView(Context context) {
        super(context);
    }
}
