/*
 * Schedules, cancels and delivers app notifications through AlarmManager, keeping their texts,
 * fire times and an ID list in SharedPreferences. The static setNotification methods, and the
 * three-day variant fixed to ID 0, register an alarm aimed at this receiver, add the ID to the
 * saved list and store the title, content and time under keys suffixed with the ID. The Activity
 * overloads fall back to UnityPlayer.currentActivity. When an alarm fires, onReceive removes its
 * ID from the list and posts the stored texts, then re-arms ID 0 three days later or raises the
 * launcher badge counter that cancelBadge resets. AlarmBootReceiver reads the same keys to re-arm
 * alarms.
 */
package com.solvolor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.Calendar;

import me.leolin.shortcutbadger.ShortcutBadger;

// AlarmReceiver is BroadcastReceiver which shows the notification; notification with ID 0
// is repeated again after three days, others increase the badge counter
@SuppressLint("NewApi")
public class AlarmReceiver extends BroadcastReceiver
{
    /**
     * These key strings must stay identical to AlarmBootReceiver's, since both classes share the
     * same preference file and entries.
     */
    public static final String MY_PREFERENCES = "MyPrefs" ;
    public static final String MY_BADGE_COUNTER = "MyBadgeCounter";


    public static final String MY_IDS = "IDS";
    public static final String MY_ID = "ID";
    public static final String MY_TITLE = "MyTitle";
    public static final String MY_CONTENT = "MyContent";
    public static final String MY_CALENDAR = "MyCalendar";
    /**
     * Reassigned at each entry point before use.
     */
    public static SharedPreferences share;

    // Asign notification that needs to be repeated again after three days
    @SuppressLint("NewApi")
    public static void setNotificationWithThreeDayRepetition(String title, String content, Activity activ){
        // A null activity falls back to the activity UnityPlayer currently holds. If that is also
        // null, the call does nothing; otherwise its application context is passed on.
        if(activ == null){
            activ = UnityPlayer.currentActivity;
        }

        if(activ != null){
            setNotificationWithThreeDayRepetition(title, content, activ.getApplicationContext());
        }
    }

    // Asign notification that needs to be repeated again after three days
    public static void setNotificationWithThreeDayRepetition(String title, String content, Context context){
        // A null content skips everything, so nothing is scheduled or stored. The ID is fixed at
        // 0, so each call replaces the single repeating alarm instead of adding one.
        if(content != null){
            int id = 0;

            share = context.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
            ArrayList <Integer> ids = loadArray(MY_IDS, share);

            // If the ID is already listed, any live alarm is cancelled and the list stays as it
            // is; otherwise the ID is appended. These setters therefore never add a duplicate ID.
            if(ids.indexOf(id) != -1)
                CancelNotification(id, context);
            else
                ids.add(ids.size(), id);

            saveArray(ids, MY_IDS, share);

            Intent myIntent = new Intent(context, AlarmReceiver.class);
            myIntent.putExtra(MY_ID,id);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, myIntent, 0);
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            // The fire time is today's date at 19:30, keeping the current seconds, plus three
            // days. For example, a call on Monday at 22:10:05 fires Thursday at 19:30:05, and a
            // call on Monday at 08:00 also fires on Thursday.
            cal.set(Calendar.HOUR_OF_DAY, 19);
            cal.set(Calendar.MINUTE,30);
            cal.add(Calendar.DAY_OF_YEAR, 3);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                if(alarmManager != null) alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
            } else {
                if(alarmManager != null) alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
            }

            SharedPreferences.Editor editor = share.edit();
            editor.putString(MY_TITLE + id, title);
            editor.putString(MY_CONTENT  + id, content);
            // The fire time is saved so that AlarmBootReceiver can re-arm the alarm or, once the
            // time has passed, show the notification directly.
            editor.putLong(MY_CALENDAR  + id, cal.getTimeInMillis());
            editor.apply();
        }
    }

    // Asign notification with parametrized content, title, time, id and context
    @SuppressLint("NewApi")
    public static void setNotification(int id, String title, String content, int delay, Activity activ){
        if(activ == null){
            activ = UnityPlayer.currentActivity;
        }

        // Same fallback as the three-day variant: a null activity means UnityPlayer's current
        // activity, and no activity at all means no call.
        if(activ != null){
            setNotification(id, title, content, delay, activ.getApplicationContext());
        }
    }

    // Asign notification with parametrized content, title, time, id and context
    public static void setNotification(int id, String title, String content, int delay, Context context){
        if(context == null)
            return;

        share = context.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        ArrayList <Integer> ids = loadArray(MY_IDS, share);

        // Same rule as above: a listed ID has its old alarm cancelled, and an unlisted one is
        // appended.
        if(ids.indexOf(id) != -1)
            CancelNotification(id, context);
        else
            ids.add(ids.size(), id);

        saveArray(ids, MY_IDS, share);

        Intent myIntent = new Intent(context, AlarmReceiver.class);
        myIntent.putExtra(MY_ID,id);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, myIntent, 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // delay is in minutes from now; e.g. 90 at 14:00 gives 15:30.
        cal.add(Calendar.MINUTE, delay);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            if(alarmManager != null) alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
        } else {
            if(alarmManager != null) alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
        }

        SharedPreferences.Editor editor = share.edit();
        editor.putString(MY_TITLE + id, title);
        editor.putString(MY_CONTENT  + id, content);
        editor.putLong(MY_CALENDAR  + id, cal.getTimeInMillis());
        editor.apply();
    }

    // Cancel specific notification by id
    public static void CancelNotification(int id, Activity activ){
        if(activ == null){
            activ = UnityPlayer.currentActivity;
        }

        if(activ != null){
            // The cast selects the Context overload; without it this call would resolve to this
            // same Activity method and recurse.
            CancelNotification(id, (Context) activ);
        }
    }


    // Cancel specific notification by id
    public static void CancelNotification(int id, Context ctx)
    {
        if(ctx == null)
            return;

        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ctx, AlarmReceiver.class);
        // FLAG_NO_CREATE returns the existing PendingIntent for this request code and target, or
        // null. Extras are not part of the match, so this intent without the ID extra still finds
        // the one setNotification created. A null result means there is nothing to cancel.
        PendingIntent sender = PendingIntent.getBroadcast(ctx, id, intent, PendingIntent.FLAG_NO_CREATE);
        if (sender != null && alarmManager != null) {
            alarmManager.cancel(sender);
            // Cancelling the PendingIntent as well makes later FLAG_NO_CREATE lookups return null,
            // and the next getBroadcast creates a fresh one. The saved ID list, texts and any
            // posted notification are left untouched.
            sender.cancel();
        }
    }

    // Cancelling badge on BadgeCounter
    public static void cancelBadge(Activity activ){
        if(activ == null){
            activ = UnityPlayer.currentActivity;
        }

        if(activ != null){
            share = activ.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
            // The badge is cleared and the counter reset to 0, so the next delivered non-zero
            // alarm shows 1.
            ShortcutBadger.removeCount(activ.getApplicationContext());

            SharedPreferences.Editor editor = share.edit();
            editor.putInt(MY_BADGE_COUNTER, 0);
            editor.apply();
        }
    }

    // Save ArrayList of Ids to SharedPreferences Android settings
    private static void saveArray(ArrayList <Integer> ids, String arrayName, SharedPreferences share) {
        SharedPreferences.Editor ed = share.edit();
        // Same layout as in AlarmBootReceiver: the size goes under name_size and each element
        // under name_i, and entries beyond the size are never read.
        ed.putInt(arrayName +"_size", ids.size());
        for (int i = 0; i < ids.size(); i++)
            ed.putInt(arrayName + "_" + i, ids.get(i));
        ed.apply();
    }

    // Load ArrayLIst of Ids from SharedPreferences Android settings
    private static ArrayList <Integer> loadArray(String arrayName, SharedPreferences share) {
        ArrayList <Integer> ids = new ArrayList<>();
        // A missing size reads as 0 and gives an empty list.
        int size = share.getInt(arrayName + "_size",0);
        for (int i = 0; i < size; i++)
            ids.add(i, share.getInt(arrayName + "_" + i,0));
        return ids;
    }

    // Called when a scheduled alarm fires; shows the stored notification
    @Override
    @SuppressLint("NewApi")
    public void onReceive(Context context, Intent intent)
    {

        // A missing extra reads as -1, and any negative ID makes this receiver do nothing.
        int id = intent.getIntExtra(MY_ID, -1);



        if(id >=0){
            share = context.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);

            ArrayList <Integer> ids = loadArray(MY_IDS, share);
            // The delivered ID leaves the list so that AlarmBootReceiver won't handle it again; an
            // ID that isn't listed leaves the list unchanged.
            int index = ids.indexOf(id);
            if(index != -1)
                ids.remove(index);
            saveArray(ids, MY_IDS, share);

            Intent activityIntent = new Intent(context, UnityPlayerNativeActivity.class);
            PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, id,
                    activityIntent, 0);
            Notification notification = null;

            // Defaults apply when the texts were never stored. Since the content is then non-null,
            // ID 0 is still re-armed below.
            String title = share.getString(MY_TITLE + id, "NotificationTitle");
            String content = share.getString(MY_CONTENT + id, "NotificationContent");




            // This editor is written only in the badge branch at the end.
            SharedPreferences.Editor editor = share.edit();


            String PACKAGE_NAME = context.getApplicationContext().getPackageName();

            int icon = 0;
            PackageManager pm = context.getPackageManager();
            int resId = 0;

            try {
                // The app's launcher icon is the small icon. If it is 0, nothing is posted, though
                // the repeat or badge step below still runs.
                icon = pm.getApplicationInfo(PACKAGE_NAME, PackageManager.GET_META_DATA).icon;
                // 0 means the package has no raw resource named notification, so the system
                // default notification sound is used.
                resId = context.getResources().getIdentifier("notification", "raw", PACKAGE_NAME);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if(icon != 0){
                if(resId != 0){
                    // build() exists from Jelly Bean, so older versions use getNotification().
                    // Vibration waits 0 ms, buzzes 100, pauses 300 and buzzes 300; the LED is
                    // opaque blue, 3000 ms on and 3000 ms off.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        notification = new Notification.Builder(context)
                                .setContentTitle(title)
                                .setContentText(content)
                                .setSmallIcon(icon)
                                .setVibrate(new long[] {0, 100, 300, 300})
                                .setSound(Uri.parse("android.resource://"+PACKAGE_NAME+"/"+resId))
                                .setAutoCancel(true)
                                .setLights(0xFF0000FF, 3000, 3000)
                                .setContentIntent(pendingNotificationIntent)
                                .setAutoCancel(true).getNotification();
                    }else{
                        notification = new Notification.Builder(context)
                                .setContentTitle(title)
                                .setContentText(content)
                                .setSmallIcon(icon)
                                .setVibrate(new long[] {0, 100, 300, 300})
                                .setSound(Uri.parse("android.resource://"+PACKAGE_NAME+"/"+resId))
                                .setLights(0xFF0000FF, 3000, 3000)
                                .setAutoCancel(true)
                                .setContentIntent(pendingNotificationIntent)
                                .setAutoCancel(true).build();
                    }

                }else{
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        notification = new Notification.Builder(context)
                                .setContentTitle(title)
                                .setContentText(content)
                                .setSmallIcon(icon)
                                .setVibrate(new long[] {0, 100, 300, 300})
                                .setSound(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI)
                                .setAutoCancel(true)
                                .setLights(0xFF0000FF, 3000, 3000)
                                .setContentIntent(pendingNotificationIntent)
                                .setAutoCancel(true).getNotification();
                    }else{
                        notification = new Notification.Builder(context)
                                .setContentTitle(title)
                                .setContentText(content)
                                .setSmallIcon(icon)
                                .setVibrate(new long[] {0, 100, 300, 300})
                                .setSound(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI)
                                .setLights(0xFF0000FF, 3000, 3000)
                                .setAutoCancel(true)
                                .setContentIntent(pendingNotificationIntent)
                                .setAutoCancel(true).build();
                    }

                }
                NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Posting with the alarm ID replaces any notification already shown under that ID.
                if(notificationManager != null) notificationManager.notify(id, notification);
            }

            // Because ID 0 was removed from the list above, this call appends it again. It then
            // schedules the next firing three days later at 19:30 and stores the same texts again.
            if(id == 0)
                setNotificationWithThreeDayRepetition(title, content, context);
            else{

                // The count persists in preferences; e.g. a stored 4 becomes 5, the badge shows 5,
                // and 5 is written back.
                Integer badgeCount = share.getInt(MY_BADGE_COUNTER, 0);
                badgeCount++;
                ShortcutBadger.applyCount(context, badgeCount);

                editor.putInt(MY_BADGE_COUNTER, badgeCount);
                editor.apply();

            }

        }

    }
}
