/*
 * Drives a WGFWebView through its page lifecycle and turns page navigations into native commands.
 * The constructor registers each command with a CommandExecutor under the path that the page's
 * JavaScript navigates to. shouldOverrideUrlLoading sends every URL that starts with "sphybrid" to
 * that executor and loads all other URLs itself. onPageStarted records the view and shows
 * progress; unless an error was flagged, onPageFinished then injects the window.sphybrid namespace
 * and each command's JavaScript, and fires onSPHybridReady. An optional decorator client receives
 * start, finish, auth and URL events.
 */
package com.ralnevan.android.sphybrid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.sphybrid.command.CommandExecutor;
import com.ralnevan.android.sphybrid.command.CommandExecutorImpl;
import com.ralnevan.android.sphybrid.command.ExecuteLogoutCommand;
import com.ralnevan.android.sphybrid.command.GetRemoteNotificationsEnabledCommand;
import com.ralnevan.android.sphybrid.command.OpenFriendPickerCommand;
import com.ralnevan.android.sphybrid.command.OpenUserProfileCommand;
import com.ralnevan.android.sphybrid.command.PurchaseItemCommand;
import com.ralnevan.android.sphybrid.command.SetRemoteNotificationsEnabledCommand;
import com.ralnevan.android.sphybrid.command.ShowBalanceButtonCommand;
import com.ralnevan.android.sphybrid.command.ShowBankUICommand;
import com.ralnevan.android.sphybrid.command.UnsupportedCommandException;
import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.android.sphybrid.widgets.WGFWebView;

import jp.obtarel.dot.Dot;

public class WGFWebViewClient extends WebViewClient {

    /**
     * Set by onReceivedError and cleared only when the user taps OK in the error dialog. While it
     * is true, onPageFinished hides the view instead of setting it up.
     */
    private boolean didReceiveError = false;
    private static String TAG = "WGFWebViewClient";
    /**
     * Captured in onPageStarted. onPageFinished, the error dialog's reload and both dispatch
     * methods use this field rather than a parameter, so they depend on onPageStarted having run
     * at least once.
     */
    private WGFWebView webView;
    private Dot activity;
    /**
     * Stays null when the package lookup in loadAppVersion fails. String concatenation in
     * setupElements then writes the text null into getAppVersion.
     */
    private String appVersion;
    protected CommandExecutor commandExecutor;
    private WebViewClient decorator;

    public WGFWebViewClient(Dot activity) {
        this.activity = activity;
        this.commandExecutor = new CommandExecutorImpl(activity);
        this.registerCommand(this.commandExecutor);
        this.loadAppVersion();
        this.decorator = null;
    }

    protected void registerCommand(CommandExecutor commandExecutor){
        commandExecutor.register("/purchase_item", new PurchaseItemCommand());
        commandExecutor.register("/show_bank_ui", new ShowBankUICommand());
        commandExecutor.register("/show_balance_button", new ShowBalanceButtonCommand());
        commandExecutor.register("/open_friend_picker", new OpenFriendPickerCommand());
        commandExecutor.register("/open_user_profile", new OpenUserProfileCommand());
        commandExecutor.register("/execute_logout", new ExecuteLogoutCommand());
        commandExecutor.register("/get_remote_notifications_enabled", new GetRemoteNotificationsEnabledCommand());
        commandExecutor.register("/set_remote_notifications_enabled", new SetRemoteNotificationsEnabledCommand());
    }

    protected Dot getActivity(){
        return this.activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        this.webView = (WGFWebView) view;
        this.activity.getGameViewController().showProgressView();
        if (this.decorator != null) this.decorator.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm){
        // A decorator takes over auth completely; the default handler runs only when no decorator
        // is set.
        if (this.decorator != null) this.decorator.onReceivedHttpAuthRequest(view, handler, host, realm);
        else super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        this.activity.getGameViewController().hideProgressView();
        this.activity.getGameViewController().hideBalanceButton();
        // onPageFinished still fires after a load error, so the flag is checked here. This keeps a
        // failed page hidden and skips injecting script into it, and the decorator is not told
        // about such pages.
        if (this.didReceiveError) {
            this.webView.setVisibility(View.GONE);
        } else {
            // Setup must come before the ready event, so that listeners for onSPHybridReady find
            // window.sphybrid and every command function already defined.
            setupElements((WGFWebView) view);
            dispatchSPHybridReady();
            this.webView.setVisibility(View.VISIBLE);
            if (this.decorator != null) this.decorator.onPageFinished(view, url);
        }
    }
    
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
        didReceiveError = true;
        this.notifyError();
    }

    private void notifyError(){
        String title = activity.getResources().getString(activity.getResources().getIdentifier("network_error_title","string", activity.getPackageName()));
        String message = activity.getResources().getString(activity.getResources().getIdentifier("network_error_message","string", activity.getPackageName()));
        String ok = activity.getResources().getString(activity.getResources().getIdentifier("ok_button","string", activity.getPackageName()));

        // The dialog is not cancelable, so the only way out is OK. OK clears the error flag before
        // reloading the start page, so the next onPageFinished proceeds normally.
        new AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(ok,
                               new DialogInterface.OnClickListener()
                               {
                                   public void onClick( DialogInterface dialog, int id )
                                   {
                                       didReceiveError = false;
                                       webView.loadUrl( AppConfig.getStartPageURL() );
                                   }
                               }
            )
            .show();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Any URL with this prefix is consumed as a command and never loaded, even when no command
        // matches it; an unknown path is only logged.
        if (url != null && url.startsWith("sphybrid")) {
            try {
                this.commandExecutor.execute(url);
            } catch (UnsupportedCommandException e) {
                Log.i(TAG, "Unsupported sphybrid command: " + url);
            }
        } else if (this.decorator == null || !this.decorator.shouldOverrideUrlLoading(view, url)) {
            Log.v(TAG, url);
            view.loadUrl(url);
        }

        // Always returns true, so the WebView never navigates on its own; ordinary URLs are loaded
        // explicitly through loadUrl above.
        return true;
    }

    public void setupElements(WGFWebView webView) {
        View mainView = activity.getGameViewController().getFrameView();
        int width = mainView.getWidth();
        int height = mainView.getHeight();

        // Width and height are read once from the frame view and written into the script as
        // literals. If the frame is 720 wide, getWindowWidth keeps returning 720 until the next
        // page finishes, even if the frame resizes. Both values are 0 if the frame has not been
        // laid out yet.
        String setupScript = "window.sphybrid = {};" +
                "window.sphybrid.callbackRegistry = [];" +
                "window.sphybrid.ErrorCodes = {};" +
                "window.sphybrid.ErrorCodes.PURCHASING_FAILED = " + PurchaseItemCommand.ERROR_CODE_PURCHASING_FAILED + ";" +
                "window.sphybrid.ErrorCodes.PURCHASING_CANCELED = " + PurchaseItemCommand.ERROR_CODE_PURCHASING_CANCELED + ";" +
                "window.sphybrid.ErrorCodes.ERROR_CODE_GET_REMOTE_NOTIFICATIONS_ENABLED_FAILED = " + GetRemoteNotificationsEnabledCommand.ERROR_CODE_GET_REMOTE_NOTIFICATIONS_ENABLED_FAILED + ";" +
                "window.sphybrid.ErrorCodes.ERROR_CODE_SET_REMOTE_NOTIFICATIONS_ENABLED_FAILED = " + SetRemoteNotificationsEnabledCommand.ERROR_CODE_SET_REMOTE_NOTIFICATIONS_ENABLED_FAILED + ";" +
                "window.sphybrid.getAppVersion = function(){ return \"" + this.appVersion + "\";" + " };" +
                "window.sphybrid.getWindowWidth = function(){ return " + width + ";" + " };" +
                "window.sphybrid.getWindowHeight = function(){ return " + height + ";" + " };";

        String jsInterfaces = this.commandExecutor.getJSInterfaces();

        // Order matters here: the command interfaces assign properties on window.sphybrid, and the
        // purchase code uses callbackRegistry, and setupScript creates both.
        webView.invokeJS(setupScript);
        webView.invokeJS(jsInterfaces);
    }

    public void dispatchEnterButtonEvent() {
        // Does nothing unless the page has stored an element as window.sphybrid.enterButton. In
        // that case a bubbling, cancelable touchend event is dispatched on that element.
        String clickEnterButton = "(function(){ " +
                                      "if(window.sphybrid && window.sphybrid.enterButton) {" +
                                        "   var touchEvent = document.createEvent(\"MouseEvents\");" + 
                                        "   touchEvent.initEvent(\"touchend\", true, true);" +
                                        "   window.sphybrid.enterButton.dispatchEvent(touchEvent);" +
                                      " }" +
                                  "})();";
        webView.invokeJS(clickEnterButton);
    }

    private void dispatchSPHybridReady() {
        // Fired on document, bubbling and cancelable, after setupElements has run, so page code
        // can wait for this event before calling any window.sphybrid function.
        String finishLoad = "(function(){" +
                "\tvar finishLoadEvent = document.createEvent(\"Event\");" +
                "\tfinishLoadEvent.initEvent(\"onSPHybridReady\", true, true);" +
                "\tdocument.dispatchEvent(finishLoadEvent);" +
                "})();";
        webView.invokeJS(finishLoad);
    }

    private void loadAppVersion(){
        try {
            String packageName = this.activity.getPackageName();
            PackageInfo packageInfo = this.activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            this.appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void setDecorator(WebViewClient _decorator){
        // Can be set or replaced at any time, because each callback reads whichever client is
        // stored at that moment. Setting null restores the default behaviour.
        this.decorator = _decorator;
    }
}
