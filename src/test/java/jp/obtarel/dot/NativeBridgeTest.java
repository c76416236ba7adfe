/*
 * Checks that each nativefn command the page sends reaches its effect in the app: dialogs, web
 * view calls, views added to the game frame, intents to other apps, the clipboard, the platform
 * layer and the game view's touch handling. Each test launches the activity and sends commands
 * through nativefn(). It reads the result from Robolectric shadows, from the last URL loaded into
 * the web view, or from the log lines PlatformProxy writes. Answers to the page are javascript:
 * calls built by callback() and compared as exact strings. PlatformProxy keeps its settings in
 * static state, so resetPlatform() turns notifications back on after every test.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.widget.Button;

import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;
import com.ralnevan.android.sphybrid.widgets.WGFImageButton;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The page's nativefn: calls reach their results. */
public class NativeBridgeTest extends AppTestBase {

    @After
    public void resetPlatform() {
        // The callback is empty because only the restored setting matters here, not its answer.
        PlatformProxy.setRemoteNotificationsEnabled(true, new PlatformSuccessCallback() {
            public void onSuccess() {
            }
        });
    }

    private static String lastPlatformLog() {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("PlatformProxy");
        // Takes the newest entry only; with no entries for the tag, get(-1) throws
        // IndexOutOfBoundsException.
        return items.get(items.size() - 1).msg;
    }

    private static String callback(int id, String args) {
        return "javascript:$.nativefn.callCallback(" + id + ", " + args + ")";
    }

    @Test
    public void exitApplicationConfirmsBeforeMovingTheTaskToBack() {
        launch();
        nativefn("exitApplication{\"doConfirm\":\"true\"}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog alone must not act: nothing moves until the positive button is pressed and
        // the looper runs.
        assertFalse(shadowOf(dot).isTaskMovedToBack());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shadowOf(dot).isTaskMovedToBack());
        // Moving the task back keeps the activity alive rather than finishing it.
        assertFalse(dot.isFinishing());

        launch();
        nativefn("exitApplication{\"doConfirm\":\"false\"}");
        assertTrue(shadowOf(dot).isTaskMovedToBack());
        // With doConfirm false no new dialog is made, so the latest dialog is still the one from
        // the first half.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void webViewCommands() {
        launch();
        nativefn("clearMemoryCache{}");
        assertTrue(shadowWebView().wasClearCacheCalled());

        // The flag is cleared first so that only redrawWebView can set it.
        shadowOf(webView()).clearWasInvalidated();
        nativefn("redrawWebView{}");
        assertTrue(shadowOf(webView()).wasInvalidated());

        nativefn("forceLoadPath{\"path\":\"login.html\"}");
        assertEquals("https://" + AppConfig.getGameServer() + "/login.html", lastUrl());
    }

    @Test
    public void communityAndBalanceButtons() {
        launch();
        WGFImageButton community = child(WGFImageButton.class);
        // Made visible first so the hide command has a change to show.
        community.setVisibility(View.VISIBLE);
        nativefn("setRalnevanButtonVisible{\"visible\":\"true\"}");
        assertEquals("community bar shown", lastPlatformLog());
        nativefn("setRalnevanButtonVisible{\"visible\":\"false\"}");
        assertEquals(View.INVISIBLE, community.getVisibility());
        assertEquals("community bar hidden", lastPlatformLog());

        nativefn("showBalanceButton{\"left\":10,\"top\":20,\"width\":100,\"height\":40}");
        Button balance = child(Button.class);
        Dot.AutofitFrame fit = dot.getAutofitFrame();
        WGFAbsoluteLayout.LayoutParams params = (WGFAbsoluteLayout.LayoutParams) balance.getLayoutParams();
        // The page's coordinates are scaled by viewScale, cut to int, then offset by the frame's
        // viewRect. With viewScale 1.5 and viewRect.left 0, left 10 becomes 15 and width 100
        // becomes 150.
        assertEquals(fit.viewRect.left + (int) (10 * fit.viewScale), params.left);
        assertEquals(fit.viewRect.top + (int) (20 * fit.viewScale), params.top);
        assertEquals((int) (100 * fit.viewScale), params.width);
        assertEquals((int) (40 * fit.viewScale), params.height);
        assertEquals(View.VISIBLE, balance.getVisibility());

        nativefn("hideBalanceButton{}");
        assertEquals(View.INVISIBLE, balance.getVisibility());
    }

    @Test
    public void otherAppsAndClipboard() {
        launch();
        String url = "market://details?id=com.example.a";
        nativefn("canOpenExternalURL{\"url\":\"" + url + "\",\"callback\":1}");
        // No activity resolves the market URL yet, so the answer is false; the key is written
        // without quotes and matched as written.
        assertEquals(callback(1, "{canOpen:false}"), lastUrl());
        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new ActivityInfo();
        market.activityInfo.packageName = "com.example.market";
        market.activityInfo.name = "Market";
        // Registering a handler for the same ACTION_VIEW intent is what turns the next answer to
        // true.
        shadowOf(dot.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), market);
        nativefn("canOpenExternalURL{\"url\":\"" + url + "\",\"callback\":2}");
        assertEquals(callback(2, "{canOpen:true}"), lastUrl());

        shadowOf(dot.getPackageManager()).addPackage("com.example.a");
        nativefn("checkInstalled{\"packageName1\":\"com.example.a\",\"packageName2\":\"com.example.b\",\"callback\":3}");
        // Each packageNameN key is checked on its own and answered under its own name, installed
        // or not.
        assertEquals(callback(3, "{\"com.example.a\":true, \"com.example.b\":false}"), lastUrl());

        nativefn("openExternalURL{\"url\":\"" + url + "\"}");
        Intent view = shadowOf(dot).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());

        nativefn("intentShare{\"text\":\"Play with me\",\"packageName\":\"com.example.a\"}");
        Intent chooser = shadowOf(dot).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent travels inside the chooser as EXTRA_INTENT, limited to the named
        // package.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("com.example.a", share.getPackage());
        assertEquals("Play with me", share.getStringExtra(Intent.EXTRA_TEXT));

        nativefn("setPasteboard{\"text\":\"code-123\"}");
        ClipboardManager clipboard = (ClipboardManager) dot.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void platformAnswers() {
        launch();
        nativefn("executeUserUpgrade{\"callback\":1}");
        // The upgrade answers through the looper, so idle() must run before the callback is
        // loaded.
        idle();
        assertEquals(callback(1, "{success:true}"), lastUrl());

        nativefn("clientInfo{\"callback\":2}");
        assertEquals(callback(2, "{ \"marketCode\":\"google\",\"login\":false}"), lastUrl());

        nativefn("setRemoteNotificationsEnabled{\"enabled\":\"false\",\"callback\":3}");
        assertEquals(callback(3, "{\"success\":true}"), lastUrl());
        nativefn("getRemoteNotificationsEnabled{\"callback\":4}");
        // The set and get pair shows the flag is stored: false is read back, then true after it is
        // set again.
        assertEquals(callback(4, "{\"success\":true, \"enabled\":false}"), lastUrl());
        nativefn("setRemoteNotificationsEnabled{\"enabled\":\"true\",\"callback\":5}");
        nativefn("getRemoteNotificationsEnabled{\"callback\":6}");
        assertEquals(callback(6, "{\"success\":true, \"enabled\":true}"), lastUrl());
    }

    @Test
    public void currentUserAndPlatformScreens() {
        launch();
        // Logging out first is what makes the first answer success:false.
        nativefn("ralnevanLogout{}");
        nativefn("peopleGetCurrentUser{\"callback\":1}");
        assertEquals(callback(1, "{success:false}"), lastUrl());

        nativefn("ralnevanLogin{}");
        // Login finishes asynchronously, so the test waits until the session cookie store holds a
        // cookie and sessionsAnswered() holds before asking for the user.
        waitUntil(new Condition() {
            public boolean holds() {
                return !dot.getSessionCookieStore().getCookies().isEmpty() && sessionsAnswered();
            }
        });
        nativefn("peopleGetCurrentUser{\"callback\":2}");
        assertTrue(lastUrl(), lastUrl().matches("javascript:\\$\\.nativefn\\.callCallback\\(2, "
                + "\\{success:true, id:\"\\d+\", nickname:\"Player\\d+\", grade:1\\}\\)"));
        // The numeric id is pulled out of the answer so the profile log line can be checked
        // against the same user.
        String id = lastUrl().replaceAll(".*id:\"(\\d+)\".*", "$1");

        nativefn("ralnevanProfile{}");
        nativefn("ralnevanContact{}");
        nativefn("ralnevanLegal{}");
        String log = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PlatformProxy")) {
            // All PlatformProxy lines are joined so each screen's line can be found wherever it
            // sits in the log.
            log += item.msg + "\n";
        }
        assertTrue(log, log.contains("profile of user " + id + " screen shown"));
        assertTrue(log, log.contains("contact screen shown"));
        assertTrue(log, log.contains("legal screen shown"));
    }

    @Test
    public void setIsEnableTouchEventTogglesTheGameViewsTouches() {
        launch();
        TranslucentGLSurfaceView gl = child(TranslucentGLSurfaceView.class);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        assertTrue(gl.dispatchTouchEvent(down));
        nativefn("setIsEnableTouchEvent{\"isEnable\":\"false\"}");
        // The same down event is reused; while touches are off, the game view reports it as not
        // handled.
        assertFalse(gl.dispatchTouchEvent(down));
        nativefn("setIsEnableTouchEvent{\"isEnable\":\"true\"}");
        assertTrue(gl.dispatchTouchEvent(down));
    }

    @Test
    public void syncPersistentCookieSavesTheGameServersPersistentCookies() throws Exception {
        launch();
        CookieManager.getInstance().setCookie(AppConfig.getGameServerDomain(), "persistent_tutorial_end=1; path=/");
        CookieManager.getInstance().setCookie(AppConfig.getGameServerDomain(), "session=abc; path=/");
        nativefn("syncPersistentCookie{}");

        // Only the persistent cookie is stored, both in the cookies preferences and in
        // cookies.json under the files dir; the session cookie goes to neither.
        assertEquals("1", dot.getSharedPreferences("cookies", Context.MODE_PRIVATE).getString("persistent_tutorial_end", null));
        assertFalse(dot.getSharedPreferences("cookies", Context.MODE_PRIVATE).contains("session"));
        String file = new String(Files.readAllBytes(new File(dot.getFilesDir(), "cookies.json").toPath()), "UTF-8");
        assertTrue(file, file.contains("\"persistent_tutorial_end\":\"1\"") && !file.contains("session"));
    }

    @Test
    public void showGameViewRemovesTheSplashAndOtherNamesGoToTheEngine() {
        launch();
        ViewGroup root = (ViewGroup) dot.getGameViewController().getFrameView().getParent();
        // Before showGameView the game frame's parent holds two children, and the command removes
        // one.
        assertEquals(2, root.getChildCount());
        // This one comes as alert("nativefn:..."): handled, and the alert is cancelled.
        String page = lastUrl();
        JsResult alert = Shadow.newInstanceOf(JsResult.class);
        // A true return means the alert text was taken as a command; the JsResult is then
        // cancelled rather than confirmed.
        assertTrue(shadowWebView().getWebChromeClient().onJsAlert(webView(), page, "nativefn:showGameView{}", alert));
        idle();
        assertTrue(shadowOf(alert).wasCancelled());
        assertEquals(1, root.getChildCount());

        nativefn("processAnimation{\"stream\":[]}");
        idle();
        // Commands with other names load nothing into the web view, so the last URL stays the page
        // itself.
        assertEquals(page, lastUrl());
    }

    @Test
    public void backKeyGoesToThePageOnGamePagesAndBackInHistoryElsewhere() {
        launch();
        dot.onBackPressed();
        // On a game page the back key is handed to the page's onBackKey hook, guarded so a page
        // without it does nothing.
        assertEquals("javascript:if ($ && $.nativefn && $.nativefn.onBackKey) { $.nativefn.onBackKey(); }", lastUrl());

        // The user followed a link off the game server, then another.
        shadowWebView().pushEntryToHistory("http://example.com/a");
        shadowWebView().pushEntryToHistory("http://example.com/b");
        dot.onBackPressed();
        // Off the game server the web view goes back exactly once, from /b to /a.
        assertEquals(1, shadowWebView().getGoBackInvocations());
        assertEquals("http://example.com/a", webView().getUrl());
    }
}
