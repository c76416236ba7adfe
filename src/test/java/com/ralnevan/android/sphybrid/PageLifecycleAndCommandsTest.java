package com.ralnevan.android.sphybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;
import com.ralnevan.android.sphybrid.widgets.WGFImageButton;

import java.util.ArrayList;
import java.util.List;

import jp.obtarel.dot.AppTestBase;
import jp.obtarel.dot.Dot;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@Config(shadows = PageLifecycleAndCommandsTest.RecordingWebView.class)
public class PageLifecycleAndCommandsTest extends AppTestBase {

    /** Keeps every URL the app gives a WebView, the javascript: ones included. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static because the shadow is created per WebView instance; it collects URLs across all
         * of them until cleared.
         */
        static final List<String> urls = new ArrayList<String>();

        @Implementation
        protected void loadUrl(String url) {
            urls.add(url);
            // Passing the call on to ShadowWebView keeps getLastLoadedUrl, which lastUrl reads, in
            // step with the recording.
            super.loadUrl(url);
        }
    }

    @After
    public void resetPlatform() {
        RecordingWebView.urls.clear();
        PlatformProxy.setRemoteNotificationsEnabled(true, new PlatformSuccessCallback() {
            public void onSuccess() {
            }
        });
        idle();
    }

    private WebViewClient client() {
        return shadowWebView().getWebViewClient();
    }

    private View childOfFrame(Class<?> type) {
        ViewGroup frame = dot.getGameViewController().getFrameView();
        for (int i = 0; i < frame.getChildCount(); i++) {
            View v = frame.getChildAt(i);
            // Matches either a view of the type or a ViewGroup whose first child is of the type,
            // for widgets that sit in a wrapper. On an empty ViewGroup getChildAt gives null,
            // which fails the instance test.
            if (type.isInstance(v) || v instanceof ViewGroup && type.isInstance(((ViewGroup) v).getChildAt(0))) {
                return v;
            }
        }
        return null;
    }

    @Test
    public void pageStartShowsProgressAndPageFinishInjectsSphybridThenReadyAndDropsSplash() {
        launch();
        ViewGroup root = (ViewGroup) dot.getGameViewController().getFrameView().getParent();
        assertEquals("splash on the game view", 2, root.getChildCount());
        // The progress view is hidden first, so the VISIBLE check below proves that onPageStarted
        // shows it again.
        dot.getGameViewController().hideProgressView();
        View community = childOfFrame(WGFImageButton.class);
        community.setVisibility(View.VISIBLE);
        client().onPageStarted(webView(), startPage(), null);
        assertEquals(View.VISIBLE, childOfFrame(ProgressBar.class).getVisibility());
        assertEquals("community button kept on a game-server page", View.VISIBLE, community.getVisibility());

        // Cleared right before onPageFinished, so the three loads counted below come only from the
        // finished page.
        RecordingWebView.urls.clear();
        client().onPageFinished(webView(), startPage());
        idle();
        List<String> js = RecordingWebView.urls;
        // Three scripts in order: the first creates the sphybrid object, the second assigns its
        // functions, and the third fires the onSPHybridReady event.
        assertEquals(3, js.size());
        assertTrue(js.get(0).startsWith("javascript:window.sphybrid = {};"));
        for (String fn : new String[] {"purchaseItem", "showBankUI", "showBalanceButton", "openUserProfile",
                "getRemoteNotificationsEnabled", "setRemoteNotificationsEnabled"}) {
            assertTrue(fn, js.get(1).startsWith("javascript:") && js.get(1).contains("window.sphybrid." + fn + " ="));
        }
        assertTrue(js.get(2).contains("initEvent(\"onSPHybridReady\""));
        assertEquals(View.INVISIBLE, childOfFrame(ProgressBar.class).getVisibility());
        assertEquals("splash removed", 1, root.getChildCount());
    }

    @Test
    public void loadErrorHidesPageAndShowsDialogWhoseOkReloadsStartPage() {
        launch();
        navigate("https://" + AppConfig.getGameServer() + "/login.html");
        client().onPageStarted(webView(), lastUrl(), null);
        // The error arrives between start and finish, as a WebView reports it, so the finish that
        // follows must keep the page hidden.
        client().onReceivedError(webView(), WebViewClient.ERROR_HOST_LOOKUP, "down", lastUrl());
        client().onPageFinished(webView(), lastUrl());
        assertEquals(View.GONE, webView().getVisibility());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(startPage(), lastUrl());
        client().onPageFinished(webView(), startPage());
        assertEquals(View.VISIBLE, webView().getVisibility());
    }

    @Test
    public void showBalanceButtonAddsPlatformButtonAtScreenRectOfDotRect() {
        launch();
        // Fragment values are URL-decoded: %31%30 is "10".
        navigate("sphybrid:///show_balance_button#left=%31%30&top=20&width=100&height=40");
        Button button = (Button) childOfFrame(Button.class);
        assertEquals("0 coins", button.getText().toString());
        Dot.AutofitFrame f = dot.getAutofitFrame();
        WGFAbsoluteLayout.LayoutParams lp = (WGFAbsoluteLayout.LayoutParams) button.getLayoutParams();
        // Each dot value is multiplied by viewScale and truncated to int, and position also adds
        // the fitted rect's offset. For example, with viewScale 1.5 and viewRect.left 0, left 10
        // gives 15.
        assertEquals(f.viewRect.left + (int) (10 * f.viewScale), lp.left);
        assertEquals(f.viewRect.top + (int) (20 * f.viewScale), lp.top);
        assertEquals((int) (100 * f.viewScale), lp.width);
        assertEquals((int) (40 * f.viewScale), lp.height);
    }

    @Test
    public void remoteNotificationCommandsAnswerThroughCallbackRegistry() {
        launch();
        navigate("sphybrid:///set_remote_notifications_enabled#enabled=false&cbid=3");
        // The answer calls callbackRegistry at the page's cbid, with null first and the value
        // second.
        assertTrue(lastUrl(), lastUrl().startsWith("javascript:") && lastUrl().contains("window.sphybrid.callbackRegistry[3](null, false)"));
        navigate("sphybrid:///get_remote_notifications_enabled#cbid=4");
        // The getter reads back false, which shows the set above took effect.
        assertTrue(lastUrl(), lastUrl().contains("window.sphybrid.callbackRegistry[4](null, false)"));
    }

    @Test
    public void unknownCommandIsIgnoredAndOtherUrlsAreLoaded() {
        launch();
        RecordingWebView.urls.clear();
        navigate("sphybrid:///nope#cbid=1");
        // An unknown command loads nothing at all, not even a callback for its cbid.
        assertEquals(0, RecordingWebView.urls.size());
        String page = "http://" + AppConfig.getGameServer() + "/login.html";
        // Checked first so the equality after navigate proves the client loaded the URL, rather
        // than it being left over.
        assertNotEquals(page, lastUrl());
        navigate(page);
        assertEquals(page, lastUrl());
    }
}
