/*
 * Runs one sample session in a single test: builds the game activity, aligns Android's clock with
 * wall time and lets alarms fire as it runs. It then schedules two one-shot notifications and the
 * repeating one, cancels one of the one-shots, and prints the alarms left. Next it runs the clock
 * five minutes so the due alarm fires, then prints the posted notifications and the badge counter
 * before and after cancelBadge.
 */
package com.solvolor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

// The start: plays the game's part. Robolectric plays Android; a game script calls the plug-in
// with a null Activity, then Android's clock runs on so that due alarms fire.
// Run with: mvn -q test -Dtest=GameExample
@RunWith(RobolectricTestRunner.class)
public class GameExample
{
    @Test
    public void play()
    {
        Activity game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
        // Alarms are set in wall-clock time: Android's clock starts there, and fires them as it runs.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - SystemClock.elapsedRealtime()));
        // With auto-scheduling, scheduled alarms fire once the looper's clock passes their trigger
        // times.
        ShadowAlarmManager.setAutoSchedule(true);

        // Delays of 2 and 3 minutes. Id 2 is cancelled, so within the next five minutes only id 1
        // is due, and the repeating alarm stays three days ahead.
        AlarmReceiver.setNotification(1, "Daily reward", "Your chest is ready", 2, (Activity) null);
        AlarmReceiver.setNotification(2, "Energy full", "Come back and play", 3, (Activity) null);
        AlarmReceiver.setNotificationWithThreeDayRepetition("We miss you", "New levels are waiting", (Activity) null);
        AlarmReceiver.CancelNotification(2, (Activity) null);

        AlarmManager alarmManager = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms())
            System.out.println("scheduled: id " + shadowOf(alarm.operation).getSavedIntent().getIntExtra("ID", -1)
                    + " at " + new Date(alarm.getTriggerAtMs()));

        // Five minutes passes id 1's 2-minute trigger, so its notification is posted and the badge
        // is raised.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));

        NotificationManager notificationManager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notificationManager).getAllNotifications())
            System.out.println("posted: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " - " + notification.extras.getString(Notification.EXTRA_TEXT));
        printBadge(game);
        AlarmReceiver.cancelBadge(null);
        printBadge(game);
    }

    private static void printBadge(Activity game)
    {
        // Reads the counter the plug-in keeps, and prints 0 when it was never written.
        System.out.println("badge count: " + game.getSharedPreferences(AlarmReceiver.MY_PREFERENCES, Context.MODE_PRIVATE)
                .getInt(AlarmReceiver.MY_BADGE_COUNTER, 0));
    }
}
