/*
 * Robolectric tests of how the Dot activity signs a player in to the game server and out again.
 * Each test launches the activity through AppTestBase helpers, drives it with nativefn calls or
 * sphybrid URLs, and then checks three things: the last URL given to the WebView, the session
 * cookie in CookieManager and the dialogs shown. The failure test stops the base class's server
 * and binds its own HttpsServer to the same port. That server answers from the volatile
 * authorizeAnswer and sessionAnswer fields, which the test thread changes while server threads
 * read them. The @After method clears the static Dot.EasyLogin flag and stops that server, so the
 * next test starts clean.
 */
package jp.obtarel.dot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.ImageView;

import com.ralnevan.android.sphybrid.AppConfig;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import tw.ralnevan.g23000091.R;

public class SignInTest extends AppTestBase {
    private HttpsServer fake;
    /**
     * The fake's default answer at authorize; it contains no "true", so the fake never sets a
     * session cookie with it.
     */
    private static final String TOKEN = "{\"oauth_token\":\"t\"}";
    /**
     * Volatile because the fake's handler threads read these while the test thread rewrites them
     * between rounds.
     */
    private volatile String authorizeAnswer = TOKEN;
    private volatile String sessionAnswer;

    @After
    public void reset() {
        // Static, so it outlives each activity and would carry into the next test unless reset
        // here.
        Dot.EasyLogin = false;
        // Only startFake assigns fake, so tests that never call it leave it null.
        if (fake != null) {
            fake.stop(0);
        }
    }

    /** The value of a game-server-domain cookie in the WebView's CookieManager, or null. */
    static String cookie(String name) {
        String all = CookieManager.getInstance().getCookie(AppConfig.getGameServerDomain());
        // The name must follow the start of the string or "; ", so "session" does not match
        // "xsession=...". With "lang=en; session=s" group 2 is "s"; a null cookie string is
        // matched as "" and gives null.
        Matcher m = Pattern.compile("(^|; )" + name + "=([^;]*)").matcher(all == null ? "" : all);
        return m.find() ? m.group(2) : null;
    }

    static void tutorialDone() {
        // commit() writes synchronously, so the flag is stored before the caller launches the
        // activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("cookies", Context.MODE_PRIVATE)
                .edit().putString("persistent_tutorial_end", "1").commit();
    }

    /** Presses OK / Yes on the latest dialog and returns that dialog. */
    static AlertDialog pressPositive() {
        // Takes the most recently shown dialog; callers keep the returned one to wait for a newer
        // dialog afterwards.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return d;
    }

    private static int port() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        String[] hosts = res.getStringArray(res.getIdentifier("bootModeGameServers", "array", "tw.ralnevan.g23000091"));
        // Each entry has the form host:port, and the part after the first colon is parsed. For
        // "host:1234" this gives 1234, so the fake listens where the app is configured to connect.
        return Integer.parseInt(hosts[0].split(":")[1]);
    }

    /** A game server on the same port: a token at api/authorize, sessionAnswer at api/session. */
    private void startFake() throws Exception {
        // Binding fails while another server holds the port, so the base server and the previous
        // round's fake must be stopped first. A backlog of 0 means the system default.
        fake = HttpsServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
        fake.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        fake.createContext("/", ex -> {
            // Only paths ending in "authorize" get authorizeAnswer; every other path, page loads
            // included, gets sessionAnswer.
            String body = ex.getRequestURI().getPath().endsWith("authorize") ? authorizeAnswer : sessionAnswer;
            // Mimics a successful sign-in: "{\"success\":true}" sets session=s, while
            // "{\"success\":false}" or "<html>" sets nothing.
            if (body.contains("true")) {
                ex.getResponseHeaders().add("Set-Cookie", "session=s; Path=/");
            }
            // length() counts chars, which equals the byte count only because every answer here is
            // ASCII.
            ex.sendResponseHeaders(200, body.length());
            ex.getResponseBody().write(body.getBytes());
            ex.close();
        });
        fake.start();
    }

    @Test
    public void returningPlayerIsSignedInBeforeTheStartPageBehindTheTitle() {
        tutorialDone();
        launch();
        // A player who finished the tutorial already has a session cookie by the time the start
        // page is the last URL.
        assertEquals(startPage(), lastUrl());
        assertNotNull(cookie("session"));
        nativefn("clientInfo{\"callback\":\"7\"}");
        // Because the player is signed in, callback 7 reports login true.
        assertEquals("javascript:$.nativefn.callCallback(7, { \"marketCode\":\"google\",\"login\":true})", lastUrl());
        ImageView splash = dot.findViewById(R.id.gamesplashbg);
        Bitmap shown = ((BitmapDrawable) splash.getDrawable()).getBitmap();
        // The splash view must show the bitmap made from the "title" drawable while the start page
        // loads behind it.
        assertEquals(dot.getResources().getIdentifier("title", "drawable", dot.getPackageName()),
                shadowOf(shown).getCreatedFromResId());
        // Advances the main looper's clock by 3 seconds, after which the splash view is gone from
        // the layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(dot.findViewById(R.id.gamesplashbg));
    }

    @Test
    public void refusedNonJsonDownAndOfflineShowTheNetworkAlertWhoseOkRetries() throws Exception {
        tutorialDone();
        // Frees the configured port for the fake.
        server.stop();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after the "offline" round clears it.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Five rounds, and each must end in the network alert. The session answer is a refusal in
        // the first round, and a non-JSON session answer in the second. The third gives a non-JSON
        // authorize answer, in the fourth no server listens, and in the fifth there is no active
        // network.
        for (String answer : new String[] {"{\"success\":false}", "<html>", "<html> at authorize", "down", "offline"}) {
            Dot.clearLongLivedSession();
            boolean atAuthorize = answer.endsWith("at authorize");
            authorizeAnswer = atAuthorize ? "<html>" : TOKEN;
            // For "offline" and "<html> at authorize" the session answer is a success, so the
            // failure can only come from the network or the authorize body. For "<html> at
            // authorize", authorizeAnswer is "<html>" and sessionAnswer is "{\"success\":true}".
            sessionAnswer = answer.equals("offline") || atAuthorize ? "{\"success\":true}" : answer;
            if (answer.equals("offline")) {
                shadowOf(cm).setActiveNetworkInfo(null);
            }
            // In the "down" round nothing listens on the port, so the connection is refused.
            if (!answer.equals("down")) {
                startFake();
            }
            // Remembered so the wait below sees a dialog shown by this round's launch, not one
            // left from the round before.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            dot = Robolectric.buildActivity(Dot.class).setup().get();
            waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
            assertEquals("Network error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
            // The round's answer is the message, naming which case loaded a page when it should
            // not have.
            assertNull(answer, lastUrl());
            // Before OK is pressed, every cause of failure is removed, so it is the retry that
            // must succeed and reach the start page.
            sessionAnswer = "{\"success\":true}";
            authorizeAnswer = TOKEN;
            shadowOf(cm).setActiveNetworkInfo(online);
            // Only now does "down" get a server, after the alert has appeared.
            if (answer.equals("down")) {
                startFake();
            }
            pressPositive();
            waitUntil(() -> startPage().equals(lastUrl()));
            // Stops this round's fake so the next round can bind the port again.
            fake.stop(0);
        }
    }

    @Test
    public void ralnevanLoginLoadsThePathAndLogoutDropsTheSession() {
        launch();
        nativefn("ralnevanLogin{\"path\":\"x\",\"callback\":\"3\"}");
        // Signing in must load the game-server URL built from "x" and leave a session cookie.
        waitUntil(() -> AppConfig.makeGameServerURL("x").equals(lastUrl()) && sessionsAnswered());
        assertNotNull(cookie("session"));
        nativefn("ralnevanLogout{}");
        // Logout must drop the WebView's session cookie, return to the start page and empty the
        // activity's session cookie store.
        waitUntil(() -> cookie("session") == null);
        assertEquals(startPage(), lastUrl());
        assertTrue(dot.getSessionCookieStore().getCookies().isEmpty());
    }

    @Test
    public void easyloginAnswersThenSignsInAndWithAPathLoadsIt() {
        launch();
        nativefn("easylogin{\"nickname\":\"n\",\"birthday\":\"2000-01-01\",\"gender\":\"1\",\"callback\":\"4\"}");
        // The callback answers at once with the entered fields, and the gender string "1" comes
        // back as the number 1; signing in follows afterwards.
        assertEquals("javascript:$.nativefn.callCallback(4, { \"success\":true,"
                + "\"nickname\":\"n\",\"birthday\":\"2000-01-01\",\"gender\":1})", lastUrl());
        waitUntil(() -> cookie("session") != null && sessionsAnswered());
        // A second call with only a path loads the game-server URL built from "y".
        nativefn("easylogin{\"path\":\"y\"}");
        waitUntil(() -> AppConfig.makeGameServerURL("y").equals(lastUrl()));
    }

    @Test
    public void executeLogoutEndsTheSessionAndFinishesOrShowsTheRefusal() {
        launch(); // not signed in: the game server has no session to end
        navigate("sphybrid:///execute_logout");
        // The first dialog asks for confirmation; pressing it sends the logout, and the refusal
        // comes in a newer dialog.
        AlertDialog confirm = pressPositive();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        assertEquals("Server returned error. You are not logged out.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // A refused logout keeps the activity open.
        assertFalse(dot.isFinishing());
        nativefn("ralnevanLogin{\"path\":\"index.html\"}");
        waitUntil(() -> cookie("session") != null && sessionsAnswered());
        navigate("sphybrid:///execute_logout");
        pressPositive();
        // A logout the server accepts finishes the activity.
        waitUntil(() -> dot.isFinishing());
        // Tears down the finished activity before a fresh launch, which must then find no session
        // cookie and an empty session store.
        controller.pause().stop().destroy();
        launch(); // holds nothing of the ended session
        assertEquals(startPage(), lastUrl());
        assertNull(cookie("session"));
        assertTrue(dot.getSessionCookieStore().getCookies().isEmpty());
    }
}
