/*
 * Exercises local notifications and video playback as the page drives them through nativefn.
 * notify() schedules a notification at an absolute time, now plus an offset, where now is taken
 * once when the test object is made. advance() stands in for the clock: it fires every RTC_WAKEUP
 * alarm due by now plus the given offset, then runs the looper, so posted notifications can be
 * read from the notification manager's shadow. The video tests play an asset through playVideo and
 * follow the VideoView the app adds to its frame.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

public class NotificationVideoGLTest extends AppTestBase {

    private final long now = System.currentTimeMillis();

    private void notify(int id, long inMillis, String removeOne, String removeAll) {
        // Every field is sent as a string, time included; the two flags ask the app to clear one
        // posted notification or all of them.
        nativefn("callLocalNotification{\"time\":\"" + (now + inMillis) + "\",\"id\":\"" + id
                + "\",\"text\":\"t\",\"title\":\"T\",\"message\":\"M\",\"badgeNumber\":\"2\",\"isRemoveNotify\":\""
                + removeOne + "\",\"isRemoveAllNotify\":\"" + removeAll + "\"}");
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) dot.getSystemService(Context.ALARM_SERVICE));
    }

    /** Plays the alarm manager when the clock reaches now + millis: fires the alarms then due. */
    private void advance(long millis) {
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Alarms of other types are never fired; with now + millis as the bound,
            // advance(30000) leaves an alarm set 60000 ahead waiting.
            if (alarm.type == AlarmManager.RTC_WAKEUP && alarm.triggerAtTime <= now + millis) {
                alarms().fireAlarm(alarm);
            }
        }
        idle();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) dot.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void notificationFiresAndItsTapOpensDotAndClearsIt() throws Exception {
        launch();
        notify(3, 60000, "false", "false");
        advance(30000);
        assertEquals(0, notifications().size());
        advance(60000);
        Notification posted = notifications().getNotification(3);
        assertEquals("t", posted.tickerText.toString());
        assertEquals("T", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("M", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // badgeNumber "2" arrives as the notification's number 2.
        assertEquals(2, posted.number);

        posted.contentIntent.send();
        Intent tap = shadowOf(dot).getNextStartedActivity();
        assertEquals(Dot.class.getName(), tap.getComponent().getClassName());
        // Handing the tap to the running activity is what clears the notification.
        controller.newIntent(tap);
        assertEquals(0, notifications().size());

        // A tap with no Dot running starts the game and clears the notification too.
        notify(3, 120000, "false", "false");
        advance(120000);
        assertEquals(1, notifications().size());
        controller.pause().stop().destroy();
        // The tap intent starts a fresh activity after the old one is destroyed, and that launch
        // clears the notification as well.
        Dot fresh = Robolectric.buildActivity(Dot.class, tap).setup().get();
        assertFalse(fresh.isFinishing());
        assertEquals(0, notifications().size());
    }

    @Test
    public void cancelledNeverFiresAndRemovalFlagsRemove() {
        launch();
        notify(3, 1000, "false", "false");
        notify(4, 1000, "false", "false");
        notify(5, 60000, "false", "false");
        nativefn("cancelLocalNotification{\"id\":\"5\"}");
        advance(120000);
        // Notifications 3 and 4 fire at one second, while 5 was cancelled before its time, so two
        // are posted.
        assertEquals(2, notifications().size());
        assertNull(notifications().getNotification(5));

        long day = 86400000;
        notify(3, day, "true", "false");
        // Scheduling 3 again with isRemoveNotify true clears the posted 3 at once, leaving only 4.
        assertNull(notifications().getNotification(3));
        assertEquals(1, notifications().size());
        notify(6, day, "false", "true");
        // isRemoveAllNotify clears every posted notification, yet two alarms are still scheduled
        // afterwards.
        assertEquals(0, notifications().size());
        assertEquals(2, alarms().getScheduledAlarms().size());
    }

    @Test
    public void videoPausedWithTheAppResumesOnlyOnceTheScreenIsUnlocked() {
        launch();
        nativefn("playVideo{\"file\":\"CommunityBtn-64-LowRez/top-right.png\",\"callback\":\"9\"}");
        VideoView video = child(VideoView.class);
        controller.pause();
        assertFalse(video.isPlaying());
        // Restricted input mode makes the screen look locked, so resume alone must not restart the
        // video.
        shadowOf((KeyguardManager) dot.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        controller.resume();
        assertFalse(video.isPlaying());
        // ACTION_USER_PRESENT is the unlock signal that lets the paused video play again.
        dot.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertTrue(video.isPlaying());
    }

    @Test
    public void videoPlaysInTheFrameAndItsEndAnswersThePage() {
        launch();
        // No video among the assets: any asset file plays under Robolectric.
        nativefn("playVideo{\"file\":\"CommunityBtn-64-LowRez/top-right.png\",\"callback\":\"9\"}");
        VideoView video = child(VideoView.class);
        assertTrue(shadowOf(video).getVideoPath().endsWith("top-right.png"));
        // The callback must wait for the video to end.
        assertFalse(lastUrl().startsWith("javascript:$.nativefn.callCallback(9"));
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        // Completion removes the VideoView and answers the page with an empty object.
        assertNull(child(VideoView.class));
        assertEquals("javascript:$.nativefn.callCallback(9, {})", lastUrl());

        nativefn("playVideo{\"file\":\"CommunityBtn-64-LowRez/top-right.png\",\"callback\":\"10\"}");
        nativefn("stopVideo{}");
        // stopVideo removes the view without waiting for completion.
        assertNull(child(VideoView.class));

        // A missing file still answers, or the page would wait for ever.
        nativefn("playVideo{\"file\":\"intro.mp4\",\"callback\":\"11\"}");
        assertEquals("javascript:$.nativefn.callCallback(11, {})", lastUrl());
    }
}
