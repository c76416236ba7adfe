/*
 * Covers what outlasts a launch: cookies marked persistent and saved by syncPersistentCookie or by
 * a pause, and web storage kept or wiped depending on the stored last boot mode. It also covers
 * the boot-mode selector's result flow. relaunch drops the WebView's cookies, so any cookie seen
 * afterwards must have come back from the app's own store.
 */
package jp.obtarel.dot;

import static jp.obtarel.dot.SignInTest.cookie;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ListView;

import com.ralnevan.android.sphybrid.AppConfig;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class CookiesAndBootModesTest extends AppTestBase {

    private static void set(String cookie) {
        CookieManager.getInstance().setCookie(AppConfig.getGameServerDomain(), cookie);
    }

    /** The next launch, with the WebView's cookies lost (the app's own stores kept). */
    private void relaunch() {
        CookieManager.getInstance().removeAllCookies(null);
        launch();
    }

    @Test
    public void persistentCookiesComeBackNextLaunchAndADeletedOneStaysGone() {
        launch();
        // Each launch sets these client_ cookies describing the app and device, and they are back
        // again after a relaunch.
        assertEquals("1.0", cookie("client_app_version"));
        assertEquals(Build.VERSION.RELEASE, cookie("client_os_version"));
        assertEquals(Build.MODEL, cookie("client_model"));
        set("persistent_a=1");
        set("plain=1");
        nativefn("syncPersistentCookie{}");
        // persistent_a comes back after the sync saved it; plain, set the same way, does not.
        relaunch(); // killed without a pause: only the sync saved
        assertEquals("1", cookie("persistent_a"));
        assertNull(cookie("plain"));
        CookieManager.getInstance().removeAllCookies(null); // e.g. a logout
        set("persistent_b=2");
        controller.pause();
        relaunch();
        assertEquals("2", cookie("persistent_b"));
        // The pause saved the current cookies, in which persistent_a no longer exists, so the
        // deleted cookie is not restored.
        assertNull(cookie("persistent_a"));
        assertEquals(Build.MODEL, cookie("client_model"));
    }

    @Test
    public void aChangedBootModeClearsTheWebStorageTheSameKeepsIt() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // A stored last boot mode different from the one Dot boots makes launch clear the
        // localstorage directory.
        c.getSharedPreferences("boot", Context.MODE_PRIVATE).edit().putString("lastBootMode", "staging").commit();
        File stored = new File(c.getDir("localstorage", Context.MODE_PRIVATE), "http_localhost_0/0.localstorage");
        assertTrue(stored.getParentFile().mkdirs() && stored.createNewFile());
        launch();
        assertFalse(stored.exists());
        assertTrue(stored.getParentFile().mkdirs() && stored.createNewFile());
        // After a full teardown, launching with the same boot mode keeps the recreated file.
        controller.pause().stop().destroy();
        launch();
        assertTrue(stored.exists());
    }

    @Test
    public void theSelectorReturnsTheChosenModeWhichDotBootsAndBackReopensIt() {
        launch();
        BootModeSelector back = Robolectric.buildActivity(BootModeSelector.class).setup().get();
        // Back cancels the selector, and Dot answers that result by opening the selector again.
        back.onBackPressed();
        assertTrue(back.isFinishing());
        dot.onActivityResult(8007, shadowOf(back).getResultCode(), shadowOf(back).getResultIntent());
        IntentForResult reopened = shadowOf(dot).getNextStartedActivityForResult();
        assertEquals(BootModeSelector.class.getName(), reopened.intent.getComponent().getClassName());

        BootModeSelector selector = Robolectric.buildActivity(BootModeSelector.class, reopened.intent).setup().get();
        ListView list = (ListView) ((ViewGroup) selector.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(AppConfig.getBootModes().length, list.getCount());
        assertEquals("production_dot_aws", list.getItemAtPosition(0));
        // Choosing the first mode sets RESULT_OK with an intent that names it.
        list.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        // about:blank is loaded so the wait below can only pass once Dot reloads the start page
        // for the chosen mode.
        webView().loadUrl("about:blank");
        shadowOf(dot).receiveResult(reopened.intent, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        waitUntil(() -> startPage().equals(lastUrl()));
        assertEquals("production_dot_aws", AppConfig.getBootMode());
    }
}
