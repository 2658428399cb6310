/*
 * Rebuilds scheduled notifications from SharedPreferences when this receiver gets a broadcast.
 * onReceive reads the saved ID list and hands each ID to setNotification. For an ID whose stored
 * fire time is still ahead, setNotification registers a fresh exact alarm aimed at AlarmReceiver.
 * For an ID whose time has passed, it drops the ID from the saved list, posts the notification at
 * once, and then either sets ID 0 to fire again three days later at 19:30 or raises the launcher
 * badge count. The ID list is stored under indexed keys by saveArray and loadArray, using the same
 * key strings AlarmReceiver writes.
 */
package com.solvolor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.Calendar;

import me.leolin.shortcutbadger.ShortcutBadger;

public class AlarmBootReceiver extends BroadcastReceiver
{
    /**
     * These key strings must stay identical to AlarmReceiver's constants, because both classes
     * read and write the same preference file and entries.
     */
    public static final String MY_PREFERENCES = "MyPrefs" ;
    public static final String MY_BADGE_COUNTER = "MyBadgeCounter";



    /**
     * The ID list is stored as "IDS_size" plus one entry per element, "IDS_0", "IDS_1" and so on.
     */
    public static final String MY_IDS = "IDS";
    /**
     * Intent extra key that carries the alarm ID to AlarmReceiver.
     */
    public static final String MY_ID = "ID";
    /**
     * The per-alarm keys below get the ID appended, e.g. "MyTitle3", "MyContent3" and
     * "MyCalendar3" for ID 3.
     */
    public static final String MY_TITLE = "MyTitle";
    public static final String MY_CONTENT = "MyContent";
    public static final String MY_CALENDAR = "MyCalendar";
    /**
     * Reassigned on every onReceive; setNotification also takes the preferences as a parameter.
     */
    public static SharedPreferences share;


    @Override
    @SuppressLint("NewApi")
    public void onReceive(Context context, Intent intent)
    {
        Log.d("ABR", "Boot Receiver prihvacen");
        // The list loaded next is a local copy. When setNotification removes a past-due ID and
        // saves the list, this copy does not change, so the loop still visits every ID stored when
        // the broadcast arrived.
        share = context.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        // ID-ovi svih sacuvanih alarma
        ArrayList <Integer> ids = loadArray(MY_IDS, share);
        // petlja u kojoj se ponovo postavljaju svi alarmi sa sacuvanim ID-ovima
        for(int i = 0; i<ids.size(); i++)
            setNotification(ids.get(i),context, share);

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void setNotification(int id, Context context, SharedPreferences share){
        if(context == null)
            return;

        Calendar cal = Calendar.getInstance();
        // A missing time defaults to the moment of this read. The getInstance in the check below
        // is taken later, so cal.after is false and such an ID is treated as past due and shown at
        // once.
        cal.setTimeInMillis(share.getLong(MY_CALENDAR + id, Calendar.getInstance().getTimeInMillis()));

        Log.d("ABR", "Alarm " + id + " je prihvacen i postavljeno vreme mu je: " + cal.getTimeInMillis());
        // Alarmi se ponovo postavljaju samo ako je jos vreme da se dese
        if(cal.after(Calendar.getInstance())){

            Log.d("ABR","Alarm " + id + " zakazan pnovo u: " + cal.getTimeInMillis());

            Intent myIntent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
            myIntent.putExtra(MY_ID,id);

            // The request code is the alarm ID, so each ID has its own PendingIntent. Setting an
            // alarm with a matching PendingIntent replaces any alarm already held for that ID.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), id, myIntent, 0);
            AlarmManager alarmManager = (AlarmManager)context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

            // setExact exists only from KitKat, where plain set may be deferred or batched; older
            // versions use set.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                if(alarmManager != null) alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
            } else {
                if(alarmManager != null) alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
            }
        }
        // Ukoliko alarm je trebao vec da se desi stavlja se notifikacija
        else{
            Log.d("ABR", "Alarm " + id + " je trebalo da se desi u: " + cal.getTimeInMillis() + ",ali ce se dogoditi sada!");

            // izbacivanje trenutnog id-a iz niza id-ova
            ArrayList <Integer> ids = loadArray(MY_IDS, share);
            // indexOf yields a position, so remove(int) deletes by index, not by value. For
            // example, the list [5, 0, 7] with id 0 gives index 1 and leaves [5, 7].
            ids.remove(ids.indexOf(id));
            saveArray(ids, MY_IDS, share);

            // Instanciranje intenta koji vodi do glavne akitivnosti
            Intent activityIntent = new Intent(context, UnityPlayerNativeActivity.class);
            // Tapping the notification opens UnityPlayerNativeActivity; the request code is the
            // ID, so each notification has its own PendingIntent.
            PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, id,
                    activityIntent, 0);
            Notification notification = null;

            SharedPreferences sharedpreferences = context.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
            String title = sharedpreferences.getString(MY_TITLE + id, "NotificationTitle");
            String content = sharedpreferences.getString(MY_CONTENT + id, "NotificationContent");
            // The same editor is reused below to store the badge counter.
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.apply();


            String PACKAGE_NAME = context.getApplicationContext().getPackageName();

            int icon = 0;
            PackageManager pm = context.getPackageManager();
            int resId = 0;

            try {
                // The app's own launcher icon serves as the small icon. If the lookup fails, icon
                // stays 0 and nothing is posted, but the ID is still removed and the repeat or
                // badge step below still runs.
                icon = pm.getApplicationInfo(PACKAGE_NAME, PackageManager.GET_META_DATA).icon;
                // getIdentifier returns 0 when the package has no raw resource named notification,
                // which selects the system default notification sound below.
                resId = context.getResources().getIdentifier("notification", "raw", PACKAGE_NAME);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if(icon != 0){
                // Ukoliko u unity-ju postoji notification zvuk postavlja se, u suprotnom koristi se podrazumevan
                if(resId != 0){
                    // Builder.build() arrives with Jelly Bean, so older versions use
                    // getNotification(). The vibration pattern waits 0 ms, buzzes 100, pauses 300
                    // and buzzes 300. The LED shows opaque blue, 3000 ms on and 3000 ms off.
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
                                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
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
                                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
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

            // Ponovno postavljanje da se ponovi notifikacija nakon tri dana ukoliko se radioi o ID-u nula
            if(id == 0){
                // The next time comes from the stored, past fire time rather than from now.
                // Seconds and milliseconds are kept, the clock is set to 19:30 and three days are
                // added, e.g. a stored Monday 10:05:12 becomes Thursday 19:30:12. A result still
                // in the past makes the RTC_WAKEUP alarm fire at once.
                cal.set(Calendar.HOUR_OF_DAY, 19);
                cal.set(Calendar.MINUTE,30);
                cal.add(Calendar.DAY_OF_YEAR, 3);

                Log.d("ABR","Alarm " + id + " zakazan pnovo u: " + cal.getTimeInMillis());
                Intent myIntent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
                myIntent.putExtra(MY_ID,id);

                // Same request code and target as the alarm that just fired, so this replaces it
                // rather than adding another.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), id, myIntent, 0);
                AlarmManager alarmManager = (AlarmManager)context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    if(alarmManager != null) alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
                } else {
                    if(alarmManager != null) alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
                }
            }
            else{
                // The counter is kept in preferences so it persists between broadcasts. For
                // example, a stored 2 becomes 3, the badge shows 3, and 3 is written back;
                // AlarmReceiver.cancelBadge resets it to 0.
                Integer badgeCount = share.getInt(MY_BADGE_COUNTER, 0);
                badgeCount++;
                ShortcutBadger.applyCount(context, badgeCount);

                editor.putInt(MY_BADGE_COUNTER, badgeCount);
                editor.apply();
            }
        }
    }

    // Cuvanje celog array-ja u Preference Settings-u Androida
    private static void saveArray(ArrayList <Integer> ids, String arrayName, SharedPreferences share) {
        // Writes the size under name_size and each element under name_i. When the list shrinks,
        // higher entries stay in the file but loadArray never reads them, e.g. saving [5, 7] over
        // [5, 0, 7] leaves IDS_2 unread.
        SharedPreferences.Editor ed = share.edit();
        ed.putInt(arrayName +"_size", ids.size());
        for (int i = 0; i < ids.size(); i++)
            ed.putInt(arrayName + "_" + i, ids.get(i));
        ed.apply();
    }

    // Ucitavanje cele liste ID-ova iz Shared Preferences Android-a
    private static ArrayList <Integer> loadArray(String arrayName, SharedPreferences share) {
        ArrayList <Integer> ids = new ArrayList<>();
        // A missing size reads as 0 and gives an empty list; a missing element reads as 0.
        int size = share.getInt(arrayName + "_size",0);
        for (int i = 0; i < size; i++)
            ids.add(i, share.getInt(arrayName + "_" + i,0));
        return ids;
    }
}
