package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.view.ViewGroup;

import com.ralnevan.android.sphybrid.AppConfig;

import jp.obtarel.platform.PlatformProxy;

import org.junit.Test;
import org.robolectric.Robolectric;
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

        assertEquals("http://" + AppConfig.getGameServer() + "/index.html", lastUrl());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void finishesWithoutOpenGLES2() {
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x10000;
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);

        // As on a device, an activity finished in onCreate goes straight to onDestroy.
        Dot dot = Robolectric.buildActivity(Dot.class).create().destroy().get();

        assertTrue(dot.isFinishing());
        assertEquals(null, dot.getGameViewController());
    }
}
