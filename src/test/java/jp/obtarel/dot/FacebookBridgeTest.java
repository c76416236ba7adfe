/*
 * Drives the Facebook bridge the way the web page does: it sends nativefn commands and reads the
 * javascript: callback the app loads in answer. Each test starts from launch(). openSession() then
 * plants an already-open SDK session both as the SDK's active session and in
 * FacebookBridge.mSession, so commands find a logged-in user without the login screen. Callback
 * ids come from one counter that only grows, so an answer can always be told from an earlier one.
 * clearSession() empties both session slots after each test, because they are static and would
 * leak into the next.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.NonCachingTokenCachingStrategy;
import com.facebook.Session;

import java.util.Arrays;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Test;

public class FacebookBridgeTest extends AppTestBase {

    @After
    public void clearSession() {
        FacebookBridge.mSession = null;
        Session.setActiveSession(null);
    }

    private int callbackId;

    /** Plays the page's call with a new callback id and checks the app's answer to that id. */
    private void ask(String command, String answer) {
        // The id is bumped before use, so the first call sends 1 and the assertion below checks
        // that same value.
        nativefn(command + "{\"callback\":\"" + ++callbackId + "\"}");
        assertEquals(command, "javascript:$.nativefn.callCallback(" + callbackId + ", " + answer + ")", lastUrl());
    }

    /** An open session made with the SDK's own means, as Facebook's login would leave it. */
    private Session openSession() {
        Session session = new Session.Builder(dot).setApplicationId("0")
                .setTokenCachingStrategy(new NonCachingTokenCachingStrategy()).build();
        // The expiry of 2 January 2100 at noon (month 0 is January in GregorianCalendar) is what
        // facebookGetExpirationDate later answers as 2100-01-02.
        session.open(AccessToken.createFromExistingAccessToken("tok", new GregorianCalendar(2100, 0, 2, 12, 0).getTime(),
                null, AccessTokenSource.TEST_USER, Arrays.asList("basic_info")), null);
        Session.setActiveSession(session);
        FacebookBridge.mSession = session;
        return session;
    }

    @Test
    public void loginCancelledAnswersFailure() {
        launch();
        for (String kind : new String[] {"Read", "Publish"}) {
            nativefn("facebookOpenSessionFor" + kind + "{\"callback\":\"" + ++callbackId + "\"}");
            Intent login = shadowOf(dot).getNextStartedActivity();
            assertEquals(kind, LoginActivity.class.getName(), login.getComponent().getClassName());
            // Until the login screen returns, no answer for this id may have been loaded.
            assertFalse(kind, lastUrl().contains("(" + callbackId + ","));
            shadowOf(dot).receiveResult(login, Activity.RESULT_CANCELED, null);
            idle();
            assertEquals(kind, "javascript:$.nativefn.callCallback(" + callbackId + ", { \"success\":false})", lastUrl());
        }
    }

    @Test
    public void openSessionIsAnsweredAtOnce() {
        launch();
        openSession();
        for (String kind : new String[] {"Read", "Publish"}) {
            ask("facebookOpenSessionFor" + kind, "{ \"success\":true}");
            assertNull(kind, shadowOf(dot).getNextStartedActivity());
        }
    }

    @Test
    public void gettersAnswerFromTheSessionUntilClosed() {
        launch();
        String[] getters = {"facebookSessionIsOpened", "facebookGetAccessToken", "facebookGetPermissions", "facebookGetExpirationDate"};
        for (String getter : getters) {
            // Answers are matched as exact strings: facebookSessionIsOpened writes no space after
            // the brace, while the other getters do. The == is a reference test that is true only
            // for the first array element.
            ask(getter, getter == getters[0] ? "{\"success\":false}" : "{ \"success\":false}");
        }
        Session session = openSession();
        ask(getters[0], "{\"success\":true}");
        ask(getters[1], "{ \"success\":true,\"token\":\"tok\"}");
        ask(getters[2], "{ \"success\":true,\"permission\":\"[basic_info]\"}");
        ask(getters[3], "{ \"success\":true,\"date\":\"2100-01-02\"}");

        nativefn("facebookCloseSession{}");
        assertTrue(session.isClosed());
        ask(getters[0], "{\"success\":false}");
    }

    @Test
    public void recreatedDotRestoresTheSession() {
        launch();
        Session session = openSession();
        // Recreation must rebuild the session from saved state, giving a new object that carries
        // the same token and is still open.
        controller.recreate();
        assertNotSame(session, FacebookBridge.mSession);
        assertEquals("tok", FacebookBridge.mSession.getAccessToken());
        assertTrue(FacebookBridge.mSession.isOpened());
    }
}
