/*
 * Lets the page place the balance button. The page function sends left, top, width and height in
 * the url, and execute rounds each to an int and passes the rect to the game view controller.
 */
package com.ralnevan.android.sphybrid.command;

import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.util.Map;

import jp.obtarel.dot.Dot;

public class ShowBalanceButtonCommand implements Command {
    private static String TAG = "ShowBalanceButtonCommand";

    @Override
    public String getName() {
        return "/show_balance_button";
    }

    @Override
    public String getJSInterface() {
        String js = "window.sphybrid.showBalanceButton = function(left, top, width, height){ location.href=\"sphybrid://" + this.getName() + "#left=\" + left + \"&top=\" + top + \"&width=\" + width + \"&height=\" + height; };";
        return js;
    }

    // The rect is in DOT coordinates, as for the nativefn showBalanceButton.
    @Override
    public void execute(Dot activity, Map<String, String> params) {
        WGFViewRect rect;
        try {
            rect = new WGFViewRect(toInt(params, "left"), toInt(params, "top"),
                    toInt(params, "width"), toInt(params, "height"));
        } catch (NumberFormatException e) {
            // A missing or non-numeric value shows no button, such as a JavaScript undefined that
            // arrives as the text "undefined".
            Log.w(TAG, "invalid rect: " + params);
            return;
        }
        activity.getGameViewController().showBalanceButton(rect);
    }

    // The page may pass fractional numbers.
    private static int toInt(Map<String, String> params, String key) {
        String value = params.get(key);
        if (value == null) {
            throw new NumberFormatException("missing " + key);
        }
        // Rounds half up: "12.5" gives 13, "12.4" gives 12 and "-0.5" gives 0.
        return (int) Math.round(Double.parseDouble(value));
    }
}
