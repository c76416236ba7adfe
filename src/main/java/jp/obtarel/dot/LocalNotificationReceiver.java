/*
 * callLocalNotification packs the texts, badge number and id into an explicit broadcast to this
 * receiver and sets an alarm for it. onReceive builds the notification from those extras, with a
 * tap intent for Dot that carries the id. Dot then hands its launch or new intent to fromOnCreate
 * or fromOnNewIntent, which remove the tapped notification. The private extra keys must match
 * between callLocalNotification and onReceive, and the public ones are what the tap intent
 * carries.
 */
package jp.obtarel.dot;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

// Schedules the page's local notifications with AlarmManager and posts them when the alarm fires.
// A tap on one opens Dot. The notification id is also the request code of both PendingIntents, so
// the same id replaces or cancels the earlier one.
public class LocalNotificationReceiver extends BroadcastReceiver {
    private static final String TAG = "LocalNotificationReceiver";

    // Extras of the tap intent that opens Dot.
    public static final String EXTRA_FROM_LOCAL_NOTIFICATION = "fromLocalNotification";
    public static final String EXTRA_NOTIFICATION_ID = "localNotificationId";

    // Extras of the alarm broadcast.
    private static final String EXTRA_ID = "id";
    private static final String EXTRA_TICKER_TEXT = "tickerText";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_BADGE_NUMBER = "badgeNumber";

    /**
     * Android 8 and later drop notifications posted without a channel; this one channel id serves
     * every notification.
     */
    private static final String CHANNEL_ID = "local_notifications";

    // time is the absolute time to post the notification, in milliseconds since the epoch (what
    // JavaScript's Date.getTime() gives); a time already past posts it at once.
    public static void callLocalNotification(Context context, long time, int id, String tickerText,
                                             String title, String message, int badgeNumber,
                                             boolean isRemoveNotify, boolean isRemoveAllNotify) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Removal touches only posted notifications and always runs before scheduling, and
        // isRemoveAllNotify wins over isRemoveNotify. E.g. isRemoveNotify with id 3 removes posted
        // notification 3, then schedules the new one for id 3.
        if (isRemoveAllNotify) {
            nm.cancelAll();
        } else if (isRemoveNotify) {
            nm.cancel(id);
        }

        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_TICKER_TEXT, tickerText);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_BADGE_NUMBER, badgeNumber);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP counts wall-clock time and wakes the device. A later call with the same id
        // replaces this alarm and its extras: the PendingIntent matches, and FLAG_UPDATE_CURRENT
        // updates it.
        am.set(AlarmManager.RTC_WAKEUP, time, alarmIntent(context, intent, id));
    }

    // Cancels the scheduled alarm and removes the notification if it is already posted.
    public static void cancelLocalNotification(Context context, int id) {
        // No extras are needed: PendingIntent matching ignores extras, so the same component and
        // request code still find the scheduled alarm.
        Intent intent = new Intent(context, LocalNotificationReceiver.class);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(alarmIntent(context, intent, id));

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }

    // Clears the tapped notification. True when the tap came while a game task already exists, so
    // this launch must not start a second game.
    public static boolean fromOnCreate(Activity activity) {
        if (!clearTappedNotification(activity, activity.getIntent())) {
            return false;
        }

        // A launch that did not come from a notification returns false, even when other activities
        // are already in the task.
        return !activity.isTaskRoot();
    }

    public static void fromOnNewIntent(Activity activity, Intent intent) {
        // The result is not used, because the tap was delivered to a Dot that already exists.
        clearTappedNotification(activity, intent);
    }

    // True when the intent comes from a tap on one of these notifications.
    private static boolean clearTappedNotification(Context context, Intent intent) {
        if (intent == null || !intent.getBooleanExtra(EXTRA_FROM_LOCAL_NOTIFICATION, false)) {
            return false;
        }

        // A missing id reads as 0, which then removes notification 0.
        int id = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);

        DotCrittercism.Log.i(TAG, "opened from local notification " + id);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);

        return true;
    }

    private static PendingIntent alarmIntent(Context context, Intent intent, int id) {
        // Android 12 and later require every PendingIntent to state its mutability, which
        // FLAG_IMMUTABLE does.
        return PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // The alarm fired: posts the notification.
    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra(EXTRA_ID, 0);

        Intent open = new Intent(context, Dot.class);
        open.putExtra(EXTRA_FROM_LOCAL_NOTIFICATION, true);
        open.putExtra(EXTRA_NOTIFICATION_ID, id);
        // NEW_TASK because it starts from outside an activity; CLEAR_TOP and SINGLE_TOP hand the
        // tap to a running Dot through onNewIntent.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code id keeps each notification's tap intent separate. Without it, intents that
        // differ only in extras would share one PendingIntent and all carry the last id.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;

        if (Build.VERSION.SDK_INT >= 26) {
            // Creating the channel again on every post does not duplicate it. "Notifications" is
            // the name shown in the system settings.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        // The manifest may give the app no icon, and a notification must have one.
        int icon = context.getApplicationInfo().icon;

        if (icon == 0) {
            icon = android.R.drawable.ic_dialog_info;
        }

        // setAutoCancel removes the notification when tapped, and setWhen stamps the time the
        // alarm fired, not the time asked for.
        builder.setSmallIcon(icon)
                .setTicker(intent.getStringExtra(EXTRA_TICKER_TEXT))
                .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                .setContentText(intent.getStringExtra(EXTRA_MESSAGE))
                .setNumber(intent.getIntExtra(EXTRA_BADGE_NUMBER, 0))
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        // Posting with an id already on screen replaces that notification.
        nm.notify(id, builder.build());
    }
}
