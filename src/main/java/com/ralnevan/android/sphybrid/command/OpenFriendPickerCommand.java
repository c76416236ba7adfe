/*
 * Exposes a page-callable JavaScript function that signals this command by navigating to a
 * custom-scheme URL.
 */
package com.ralnevan.android.sphybrid.command;

import java.util.Map;

import jp.obtarel.dot.Dot;

public class OpenFriendPickerCommand implements Command {
    @Override
    public String getName() {
        return "/open_friend_picker";
    }

    @Override
    public String getJSInterface() {
        String js = "window.sphybrid.openFriendPicker = function(){ location.href=\"sphybrid://" + this.getName() + "\"; };";
        return js;
    }

    @Override
    public void execute(Dot activity, Map<String, String> params) {
        ;
    }
}
