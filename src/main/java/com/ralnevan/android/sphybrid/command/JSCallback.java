package com.ralnevan.android.sphybrid.command;

import com.ralnevan.android.sphybrid.WGFError;
import com.ralnevan.android.sphybrid.widgets.WGFWebView;

import jp.obtarel.dot.Dot;

/*
 * Answers the page through the callback it registered in window.sphybrid.callbackRegistry:
 * callbackRegistry[cbid](error, result), error being {errorCode: N, description: '...'} or null.
 */
final class JSCallback {

    private JSCallback() {
    }

    static void invoke(Dot activity, String callbackId, WGFError error, String result) {
        String cb = "window.sphybrid.callbackRegistry[" + toJSCallbackId(callbackId) + "]";
        String err = "null";
        if (error != null) {
            err = "{errorCode: " + error.getCode() + ", description: '" + escape(error.getDescription()) + "'}";
        }
        WGFWebView webView = activity.getGameViewController().getWebView();
        if (webView != null) {
            webView.invokeJS("if(window.sphybrid && " + cb + ") " + cb + "(" + err + ", " + result + ");");
        }
    }

    // The callbackId given by the page as a numeric JavaScript literal.
    private static String toJSCallbackId(String callbackId) {
        if (callbackId == null) {
            return "null";
        }
        try {
            return String.valueOf(Long.parseLong(callbackId.trim()));
        } catch (NumberFormatException e) {
            return "null";
        }
    }

    // For a single-quoted JavaScript string.
    private static String escape(String s) {
        return String.valueOf(s).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }
}
