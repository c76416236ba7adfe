/*
 * Checks the first launch: boot mode, platform init, the splash over the game frame and the first
 * page. It also checks that Dot finishes at once on a device without GL ES 2, and where the
 * frame's children land on screens whose aspect leaves a margin. Positions are compared in
 * root-view coordinates through onScreen, against the fitted rect Dot computes.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;
import com.ralnevan.android.sphybrid.widgets.WGFImageButton;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.time.Duration;

import jp.obtarel.platform.PlatformProxy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class BootTest extends AppTestBase {

    @Test
    public void bootsToTheStartPageWithoutLogin() {
        launch();

        assertEquals("production_dot_aws", AppConfig.getBootMode());
        assertTrue(PlatformProxy.isInitialized());
        // The splash is still up over the game frame, which holds the web view and the GL view.
        ViewGroup root = (ViewGroup) dot.getGameViewController().getFrameView().getParent();
        assertEquals(2, root.getChildCount());
        assertEquals(dot.getGameViewController().getFrameView(), root.getChildAt(0));
        assertNotNull(root.getChildAt(1).findViewById(tw.ralnevan.g23000091.R.id.gamesplashbg));
        assertTrue(dot.getGameViewController().getFrameView().indexOfChild(webView()) >= 0);

        // No sign-in is needed: the first load is the game server's index.html, and no dialog is
        // up.
        assertEquals("https://" + AppConfig.getGameServer() + "/index.html", lastUrl());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void finishesWithoutOpenGLES2() {
        ConfigurationInfo gl = new ConfigurationInfo();
        // GL ES 1.0, below what Dot needs.
        gl.reqGlEsVersion = 0x10000;
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);

        // As on a device, an activity finished in onCreate goes straight to onDestroy.
        Dot dot = Robolectric.buildActivity(Dot.class).create().destroy().get();

        assertTrue(dot.isFinishing());
        // No game view controller exists, so onCreate stopped before building the views.
        assertEquals(null, dot.getGameViewController());
    }

    /** The view's rect in the root view's coordinates. */
    private Rect onScreen(View view) {
        int[] at = new int[2];
        int[] root = new int[2];
        view.getLocationOnScreen(at);
        ((View) dot.getGameViewController().getFrameView().getParent()).getLocationOnScreen(root);
        // Subtracting the root's own screen location removes any window offset; for example, a
        // view at (0, 100) under a root at (0, 25) gets top 75.
        int left = at[0] - root[0];
        int top = at[1] - root[1];
        return new Rect(left, top, left + view.getWidth(), top + view.getHeight());
    }

    private static Rect rect(WGFViewRect r) {
        // WGFViewRect holds a size while Rect holds the far edges, so right is left plus width.
        return new Rect(r.left, r.top, r.left + r.width, r.top + r.height);
    }

    @Test
    public void gameFrameChildrenSitOnTheFittedAreaOfLetterboxedScreens() {
        // Robolectric's default screen is fitted with a left offset, the taller one with a top offset.
        for (String screen : new String[] {"w320dp-h470dp", "w320dp-h640dp"}) {
            // Qualifiers are changed before launch so that Dot starts at that screen size.
            RuntimeEnvironment.setQualifiers(screen);
            launch();
            child(WGFImageButton.class).setVisibility(View.VISIBLE);
            nativefn("showBalanceButton{\"left\":10,\"top\":20,\"width\":100,\"height\":40}");
            // Advances the looper clock 100 ms so pending layout and a frame run before any view
            // is measured.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame is drawn
            Rect fit = rect(dot.getAutofitFrame().viewRect);
            // At least one margin must exist, or the checks below could not tell fitted placement
            // from full-screen placement.
            assertTrue(screen, fit.left > 0 || fit.top > 0);
            // Robolectric does not lay a WebView out: where the frame places it, from its params.
            Rect frame = onScreen(dot.getGameViewController().getFrameView());
            WGFAbsoluteLayout.LayoutParams web = (WGFAbsoluteLayout.LayoutParams) webView().getLayoutParams();
            assertEquals(screen, fit, new Rect(frame.left + web.left, frame.top + web.top,
                    frame.left + web.left + web.width, frame.top + web.top + web.height));
            assertEquals(screen, fit, onScreen(child(TranslucentGLSurfaceView.class)));
            Rect progress = onScreen(child(WGFAbsoluteLayout.class));
            // The progress view is centred, with one pixel allowed for rounding on odd sizes.
            assertEquals(screen, fit.centerX(), progress.centerX(), 1);
            assertEquals(screen, fit.centerY(), progress.centerY(), 1);
            Rect community = onScreen(child(WGFImageButton.class));
            // The community button sits at the fitted rect's top-right corner.
            assertEquals(screen, fit.right, community.right);
            assertEquals(screen, fit.top, community.top);
            // The balance button's rect is the page's dot rect converted by
            // convertDOTtoScreenSize, using the same values the nativefn call passed.
            assertEquals(screen, rect(new WGFViewRect(10, 20, 100, 40).convertDOTtoScreenSize()),
                    onScreen(child(Button.class)));
        }
    }
}
