/*
 * Runs a script in the web view of the activity's game view controller that calls the page's
 * stored callback with an error object or null, then a result expression.
 */
package com.ralnevan.android.sphybrid.command;

import com.ralnevan.android.sphybrid.WGFError;

import jp.obtarel.dot.Dot;

/*
 * Answers the page through the callback it registered in window.sphybrid.callbackRegistry:
 * callbackRegistry[cbid](error, result), error being {errorCode: N, description: '...'} or null.
 */
final class JSCallback {

    private JSCallback() {
    }

    static void invoke(Dot activity, String callbackId, WGFError error, String result) {
        String cb = "window.sphybrid.callbackRegistry[" + PurchaseItemCommand.toJSCallbackId(callbackId) + "]";
        String err = "null";
        if (error != null) {
            err = "{errorCode: " + error.getCode() + ", description: '" + escape(error.getDescription()) + "'}";
        }
        // The guard keeps the call from failing when the page has no bridge or no entry for that
        // id. result goes in unquoted, so callers pass literals such as "true" or "null".
        activity.getGameViewController().getWebView().invokeJS(
                "if(window.sphybrid && " + cb + ") " + cb + "(" + err + ", " + result + ");");
    }

    // For a single-quoted JavaScript string.
    private static String escape(String s) {
        // Backslashes are doubled first; done later, the backslashes added before quotes would be
        // doubled too.
        return String.valueOf(s).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }
}
