package com.ralnevan.android.sphybrid.command;

import java.util.Map;

import jp.obtarel.dot.Dot;
import jp.obtarel.platform.PlatformError;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;

public class ShowBankUICommand implements Command {

    @Override
    public String getName() {
        return "/show_bank_ui";
    }

    @Override
    public String getJSInterface() {
        String js = "window.sphybrid.showBankUI = function(){ location.href=\"sphybrid://" + this.getName() + "\"; };";
        return js;
    }

    @Override
    public void execute(Dot activity, Map<String, String> params) {
        // The page is not told whether the bank dialog succeeded or failed, because neither
        // callback reports back.
        PlatformProxy.openBankDialog(activity, new PlatformSuccessCallback() {

            @Override
            public void onError(PlatformError error) {
            }

            @Override
            public void onSuccess() {
            }
        });
    }
}
