/*
 * Calls the advertise and alliance singletons directly, with no activity of the app, and checks
 * their effects through logs, toasts and started activities. Before each test the Facebook SDK's
 * executor is swapped for one that keeps only tasks whose class is nested in Settings, so install
 * pings are counted instead of sent. @After restores the old executor, clears the advertise
 * singleton's state and turns Robolectric's activity check off again.
 */
package com.sydelix;

import static jp.obtarel.dot.AppTestBase.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.facebook.Settings;
import com.sydelix.advertise.RalnevanAdvertise;
import com.sydelix.alliance.RalnevanAlliance;
import com.sydelix.alliance.RalnevanAllianceLoginListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The advertising and alliance entry points. */
@RunWith(RobolectricTestRunner.class)
public class AdvertiseAndAllianceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final RalnevanAdvertise ads = RalnevanAdvertise.getInstance();
    /** The install pings AppEventsLogger.activateApp queues (via Settings.publishInstallAsync). */
    private final List<Runnable> facebookPings = new ArrayList<Runnable>();
    private Executor facebookExecutor;

    @Before
    public void recordFacebookPings() {
        facebookExecutor = Settings.getExecutor();
        Settings.setExecutor(new Executor() {
            public void execute(Runnable task) {
                // Anonymous and inner classes declared in Settings have it as their enclosing
                // class; tasks from any other SDK class are dropped without running.
                if (task.getClass().getEnclosingClass() == Settings.class) {
                    facebookPings.add(task);
                } // else the SDK's own event logging, queued later from its thread
            }
        });
    }

    @After
    public void restore() {
        ads.doClear();
        Settings.setExecutor(facebookExecutor);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
    }

    @Test
    public void advertiseRunsEachNamedNetworkOnce() {
        // A single JSON object names each network once; metaps takes an object, which is logged
        // back exactly as given.
        ads.execute(context, "{\"facebook\":\"123\",\"madhouse\":\"m1\",\"metaps\":{\"app\":1},\"line\":\"true\"}");
        assertEquals(1, facebookPings.size());
        assertEquals(1, logs("RalnevanAdvertise", "status code is 0"));
        assertEquals(1, logs("RalnevanMetapsUtility", "Metaps action sent: {\"app\":1}"));
        assertEquals(1, logs("LineTracker", "install event sent"));

        // doResume pings again while the config from execute is kept; after doClear it adds none,
        // so the count stays at 2.
        ads.doResume(context);
        assertEquals(2, facebookPings.size());
        ads.doClear();
        ads.doResume(context);
        assertEquals(2, facebookPings.size());
    }

    @Test
    public void advertiseRunsNothingOnBadInput() {
        // An empty string, the JSON literal null and a truncated object: together they log one
        // error line, and none of them reaches any network.
        ads.execute(context, "");
        ads.execute(context, "null");
        ads.execute(context, "{\"facebook\":\"123\",");
        assertEquals(1, logs("RalnevanAdvertise", "Something wrong"));
        // Summing every counter checks in one line that nothing was sent; an empty text matches
        // every line of a tag.
        assertEquals(0, facebookPings.size() + logs("RalnevanMetapsUtility", "") + logs("LineTracker", "")
                + logs("OptiMadTrackingCode", ""));
    }

    @Test
    public void allianceStartsThePartnerOrSaysWhyNot() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RalnevanAlliance alliance = RalnevanAlliance.getInstance();
        String partner = "intent:#Intent;component=tw.partner/.Alliance;end";
        // With the check on, starting an activity that no package resolves throws as on a device,
        // so the toast path can be seen.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // The same URI without ;end is refused before any start is tried.
        alliance.execute(activity, "intent:#Intent;component=tw.partner/.Alliance", "ua", "partner.tw");
        assertEquals("The link is not valid.", ShadowToast.getTextOfLatestToast());
        // A well-formed URI whose component is not installed fails to start and gives the second
        // toast.
        alliance.execute(activity, partner, "ua", "partner.tw");
        assertEquals("No application can open this link.", ShadowToast.getTextOfLatestToast());

        ComponentName component = new ComponentName("tw.partner", "tw.partner.Alliance");
        // the partner app is installed: its activity takes the VIEW intent the URI gives
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, new IntentFilter(Intent.ACTION_VIEW));
        alliance.execute(activity, partner, "ua", "partner.tw");
        // Started for a result, so the partner's answer comes back to this activity.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(component, started.intent.getComponent());
        assertEquals(1, started.requestCode);

        // An array, so the anonymous listener can write the value that the assert reads.
        final boolean[] finished = {false};
        alliance.doTaskBeforeLogin(activity, new RalnevanAllianceLoginListener() {
            public void finishLogin(boolean success) {
                finished[0] = success;
            }
        });
        assertTrue(finished[0]);
    }
}
