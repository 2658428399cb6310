/*
 * Robolectric tests that drive AlarmReceiver's static calls with a null Activity and check what
 * lands in the shadow AlarmManager, the shared preferences, the NotificationManager and the badge
 * broadcasts. Each test first runs startGame, which creates the game activity so the plug-in has
 * an Activity to use, and registers a launcher receiver for badge updates. Tests then schedule,
 * cancel or fire alarms, or send BOOT_COMPLETED. Helpers find an alarm by its ID extra, fire it
 * and run the main looper, read the latest badge count, and check the three-day 19:30 due time.
 */
package com.solvolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

// The six jobs, through the static calls a game script makes (with the Unity stand-in activity as
// UnityPlayer.currentActivity) and the alarms and BOOT_COMPLETED that Android delivers.
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest
{
    /**
     * launcherBadge counts only broadcasts with this action, and the receiver registered in
     * startGame listens for it.
     */
    private static final String BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    private Application app;
    private AlarmManager alarmManager;
    private SharedPreferences prefs;

    @Before
    public void startGame()
    {
        // This must run first: setup runs onCreate, which sets UnityPlayer.currentActivity, and
        // every test calls the plug-in with a null Activity.
        Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        prefs = app.getSharedPreferences(AlarmReceiver.MY_PREFERENCES, Context.MODE_PRIVATE);
        // The launcher that shows badges: ShortcutBadger sends it BADGE_COUNT_UPDATE.
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.BadgeReceiver");
        // Registers the receiver and its filter, so a query for BADGE_COUNT_UPDATE receivers finds
        // one.
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter(BADGE_COUNT_UPDATE));
    }

    @Test
    public void setNotificationSchedulesOneExactAlarmAndStoresText()
    {
        // The delay is given in minutes: 10 minutes is 600000 ms, so the trigger must fall within
        // before + 600000 and after + 600000.
        long before = System.currentTimeMillis();
        AlarmReceiver.setNotification(3, "Title", "Content", 10, (Activity) null);
        long after = System.currentTimeMillis();

        ScheduledAlarm alarm = alarmFor(3);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // A window length of 0 marks an exact alarm rather than an inexact one.
        assertEquals(0, alarm.getWindowLengthMs());
        assertTrue(alarm.getTriggerAtMs() >= before + 600000 && alarm.getTriggerAtMs() <= after + 600000);
        assertEquals(new ComponentName(app, AlarmReceiver.class), shadowOf(alarm.operation).getSavedIntent().getComponent());
        assertEquals("Title", prefs.getString("MyTitle3", null));
        assertEquals("Content", prefs.getString("MyContent3", null));

        // Setting the same id again with another delay replaces the alarm: there is still one
        // alarm, and the id list in the preferences still has one entry.
        AlarmReceiver.setNotification(3, "Title", "Content", 20, (Activity) null);
        assertEquals(1, alarms().size());
        assertEquals(1, prefs.getInt("IDS_size", 0));
    }

    @Test
    public void repeatingNotificationIsDueAt1930ThreeDaysOnAndNeedsContent()
    {
        // With null content nothing is scheduled and no preference is written.
        AlarmReceiver.setNotificationWithThreeDayRepetition("Title", null, (Activity) null);
        assertTrue(alarms().isEmpty());
        assertTrue(prefs.getAll().isEmpty());

        AlarmReceiver.setNotificationWithThreeDayRepetition("Title", "Content", (Activity) null);
        // The repeating notification is expected under id 0.
        assertDueAt1930ThreeDaysAfter(Calendar.getInstance(), alarmFor(0));
    }

    @Test
    public void cancelNotificationRemovesOnlyThatAlarm()
    {
        AlarmReceiver.setNotification(1, "One", "1", 5, (Activity) null);
        AlarmReceiver.setNotification(2, "Two", "2", 5, (Activity) null);

        AlarmReceiver.CancelNotification(1, (Activity) null);
        // Cancelling an id that was never set must change nothing.
        AlarmReceiver.CancelNotification(9, (Activity) null);

        assertEquals(1, alarms().size());
        // alarmFor throws AssertionError when no alarm has this id, so the call is itself the
        // check.
        alarmFor(2);
    }

    @Test
    public void cancelBadgeZeroesCounterAndLauncherBadge()
    {
        prefs.edit().putInt(AlarmReceiver.MY_BADGE_COUNTER, 2).apply();

        AlarmReceiver.cancelBadge(null);

        assertEquals(0, prefs.getInt(AlarmReceiver.MY_BADGE_COUNTER, -1));
        assertEquals(0, launcherBadge());
    }

    @Test
    public void dueAlarmPostsStoredTextAndRaisesBadge() throws Exception
    {
        // A 1-minute delay, and a counter of 2 before the alarm, so firing should raise the badge
        // to 3.
        AlarmReceiver.setNotification(4, "Title", "Content", 1, (Activity) null);
        prefs.edit().putInt(AlarmReceiver.MY_BADGE_COUNTER, 2).apply();

        fire(alarmFor(4));

        Notification notification = notifications().getNotification(4);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Content", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).icon, notification.getSmallIcon().getResId());
        // After a one-shot alarm fires, its id leaves the id list.
        assertEquals(0, prefs.getInt("IDS_size", -1));
        assertEquals(3, prefs.getInt(AlarmReceiver.MY_BADGE_COUNTER, 0));
        assertEquals(3, launcherBadge());
    }

    @Test
    public void dueRepeatingAlarmIsReArmedAndIntentWithoutIdDoesNothing()
    {
        AlarmReceiver.setNotificationWithThreeDayRepetition("Title", "Content", (Activity) null);
        // After firing, the repeating alarm must be armed again for 19:30 three days ahead, and id
        // 0 must stay the only listed id.
        fire(alarmFor(0));
        assertDueAt1930ThreeDaysAfter(Calendar.getInstance(), alarmFor(0));
        assertEquals(1, prefs.getInt("IDS_size", 0));
        assertEquals(0, prefs.getInt("IDS_0", -1));

        // With the preferences cleared, an intent with no ID extra must post nothing beyond the
        // one notification already posted and write no preference.
        prefs.edit().clear().apply();
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications().size());
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void bootReArmsAlarmsAheadAndPostsOverdueOnes()
    {
        // Delays of 30, -5 and -60 minutes give one alarm still ahead (5), one overdue one-shot
        // (6) and an overdue alarm under the repeating id 0.
        AlarmReceiver.setNotification(5, "Ahead", "a", 30, (Activity) null);
        AlarmReceiver.setNotification(6, "Late", "l", -5, (Activity) null);
        AlarmReceiver.setNotification(0, "Late repeat", "r", -60, (Activity) null);
        // A reboot loses every alarm.
        for (ScheduledAlarm alarm : alarms())
            alarmManager.cancel(alarm.operation);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // The alarm still ahead is armed again at the exact time stored for it.
        assertEquals(prefs.getLong("MyCalendar5", 0), alarmFor(5).getTriggerAtMs());
        assertEquals("Late", notifications().getNotification(6).extras.getString(Notification.EXTRA_TITLE));
        // After boot, only id 5 is left in the id list.
        assertEquals(1, prefs.getInt("IDS_size", 0));
        assertEquals(5, prefs.getInt("IDS_0", -1));
        // For id 0 the expected day is three days after its stored time, which is an hour ago, not
        // three days after now.
        Calendar stored = Calendar.getInstance();
        stored.setTimeInMillis(prefs.getLong("MyCalendar0", 0));
        assertDueAt1930ThreeDaysAfter(stored, alarmFor(0));
        // Two alarms, 5 and 0: the overdue one-shot 6 is posted, not armed again.
        assertEquals(2, alarms().size());
    }

    private List<ScheduledAlarm> alarms()
    {
        return shadowOf(alarmManager).getScheduledAlarms();
    }

    private ShadowNotificationManager notifications()
    {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private ScheduledAlarm alarmFor(int id)
    {
        // Alarms are matched by the MY_ID extra, which defaults to -1, so an intent without it
        // never matches a non-negative id.
        for (ScheduledAlarm alarm : alarms())
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra(AlarmReceiver.MY_ID, -1) == id)
                return alarm;
        throw new AssertionError("no alarm for id " + id);
    }

    // As Android does when the alarm is due: its PendingIntent is sent to AlarmReceiver.
    private void fire(ScheduledAlarm alarm)
    {
        // fireAlarm sends the alarm's PendingIntent, and idle runs the broadcast on the main
        // looper before the caller asserts.
        shadowOf(alarmManager).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int launcherBadge()
    {
        // Gathers every BADGE_COUNT_UPDATE broadcast and returns the badge_count of the latest, or
        // -1 if it has none. The test fails if none was sent.
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (BADGE_COUNT_UPDATE.equals(intent.getAction()))
                sent.add(intent);
        assertTrue(sent.size() > 0);
        return sent.get(sent.size() - 1).getIntExtra("badge_count", -1);
    }

    private static void assertDueAt1930ThreeDaysAfter(Calendar from, ScheduledAlarm alarm)
    {
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(alarm.getTriggerAtMs());
        // Clones the calendar so the caller's calendar is not changed. DAY_OF_YEAR addition rolls
        // into the next year, so Dec 30 plus 3 days gives Jan 2, and both year and day are
        // compared.
        Calendar day = (Calendar) from.clone();
        day.add(Calendar.DAY_OF_YEAR, 3);
        assertEquals(day.get(Calendar.YEAR), due.get(Calendar.YEAR));
        assertEquals(day.get(Calendar.DAY_OF_YEAR), due.get(Calendar.DAY_OF_YEAR));
        assertEquals(19, due.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, due.get(Calendar.MINUTE));
    }
}
