/*
 * Gives every app test the same start. @Before clears Dot's static session, starts the local
 * GameServer on the port of the first configured boot-mode server and reports a GL ES 2 device;
 * @After stops the server. launch builds Dot through setup, then pumps the main looper until a
 * page is loaded and every sign-in has its answer. The other helpers read the frame's views and
 * let a test act as the page, either by console message or by navigation.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import com.ralnevan.android.sphybrid.AppConfig;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/** Starts the game-server stand-in and launches Dot as Android would on a GL ES 2 device. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected GameServer server;
    protected ActivityController<Dot> controller;
    protected Dot dot;

    @Before
    public void startServer() throws Exception {
        // The app's static session state outlives each test's activity.
        Dot.clearLongLivedSession();
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        // The first entry of the bootModeGameServers array, looked up by name at runtime, holds
        // host:port, and the server binds the port after the first colon; for "localhost:8080"
        // that is 8080.
        String host = res.getStringArray(res.getIdentifier("bootModeGameServers", "array", context.getPackageName()))[0];
        server = new GameServer(Integer.parseInt(host.substring(host.indexOf(':') + 1)));
        server.start();
        ConfigurationInfo gl = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in the high 16 bits, so this reports GL ES 2.0.
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Launches Dot and runs the boot until the WebView has been given a page and every session the
     * boot asked for has been answered (a sign-in asks from both its callback and the listener).
     */
    protected Dot launch() {
        controller = Robolectric.buildActivity(Dot.class).setup();
        dot = controller.get();
        waitUntil(new Condition() {
            public boolean holds() {
                return lastUrl() != null && sessionsAnswered();
            }
        });
        return dot;
    }

    /** Whether each session LoginSessionHandler began has had its answer, which hides the community bar. */
    protected static boolean sessionsAnswered() {
        int pending = 0;
        // Walks the whole log in order, counting each begin and letting an answer close only a
        // session already begun, so an answer logged before any begin is ignored; for example
        // begin, begin, hidden leaves 1 pending.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains("begin authorizeToken")) {
                pending++;
            } else if (pending > 0 && item.msg.contains("community bar hidden")) {
                pending--;
            }
        }
        return pending == 0;
    }

    /** How many of the tag's log lines contain the text. */
    public static int logs(String tag, String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            count += item.msg.contains(text) ? 1 : 0;
        }
        return count;
    }

    protected interface Condition {
        boolean holds();
    }

    /** Runs the main looper until the condition holds; the HTTP answers arrive on other threads. */
    protected static void waitUntil(Condition condition) {
        // Ten seconds of wall time, checked after each pass, so the condition gets one last check
        // before the timeout fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each pass runs the tasks queued so far, including those posted by server threads
            // since the last pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // Sleeps briefly so the other threads get time to answer instead of the loop
                // spinning.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The game frame's first child of the given type. */
    protected <T extends View> T child(Class<T> type) {
        ViewGroup frame = dot.getGameViewController().getFrameView();
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (type.isInstance(frame.getChildAt(i))) {
                return type.cast(frame.getChildAt(i));
            }
        }
        return null;
    }

    protected WebView webView() {
        return dot.getGameViewController().getWebView();
    }

    protected ShadowWebView shadowWebView() {
        return shadowOf(webView());
    }

    protected String lastUrl() {
        // The last URL handed to loadUrl, including javascript: ones.
        return shadowWebView().getLastLoadedUrl();
    }

    protected static String startPage() {
        return AppConfig.getStartPageURL();
    }

    /** Plays the page's part: console.log("nativefn:" + nameAndArgs). */
    protected void nativefn(String nameAndArgs) {
        shadowWebView().getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("nativefn:" + nameAndArgs, "", 0, ConsoleMessage.MessageLevel.LOG));
        idle();
    }

    /** Plays the page's part: location.href = url, which the WebView hands to its client. */
    protected void navigate(String url) {
        // The return value is ignored; whether or not the client handled the URL, the test checks
        // the effect through lastUrl.
        shadowWebView().getWebViewClient().shouldOverrideUrlLoading(webView(), url);
        idle();
    }
}
