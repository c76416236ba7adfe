/*
 * A WebView whose invokeJS runs a script in the loaded page by loading a javascript: url.
 */
package com.ralnevan.android.sphybrid.widgets;

import android.content.Context;
import android.webkit.WebView;

public class WGFWebView extends WebView {

    public WGFWebView(Context context) {
        super(context);
        // The page <-> native bridge runs on JavaScript.
        getSettings().setJavaScriptEnabled(true);
    }

    // Runs the script in the current page, as Dot.safeInvokeJS does.
    public void invokeJS(String script) {
        loadUrl("javascript:" + script);
    }
}
