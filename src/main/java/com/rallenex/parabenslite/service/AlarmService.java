/*
 * Schedules a daily repeating broadcast to AlarmReceiver at the time stored in the "notTime"
 * preference. The first firing is today if that time is still ahead, and otherwise tomorrow.
 */
package com.rallenex.parabenslite.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.rallenex.parabenslite.receiver.AlarmReceiver;

import java.util.Calendar;

public class AlarmService extends IntentService {

    /**
     * 24 × 60 × 60 × 1000, the repeat interval of the alarm.
     */
    private static final int MILLISECONDS_IN_DAY = 86400000;

    SharedPreferences prefs;

    public AlarmService() {
        super("Alarm Service is up!");
      }

    @Override
    protected void onHandleIntent(Intent intent) {

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // notTime must be "H:M" with two numeric parts; otherwise parseInt throws and no alarm is
        // set.
        String[] time = prefs.getString("notTime","14:00").split(":");

        Calendar cur_cal = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_YEAR, cur_cal.get(Calendar.DAY_OF_YEAR));
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
        cal.set(Calendar.MINUTE, Integer.parseInt(time[1]));
        cal.set(Calendar.SECOND, 1);
        cal.set(Calendar.DAY_OF_MONTH, cur_cal.get(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.MONTH, cur_cal.get(Calendar.MONTH));

        Intent alarmIntent = new Intent(this, AlarmReceiver.class);
        // Request code 0 with the same intent on every run matches the earlier PendingIntent, so
        // the new alarm replaces the old one rather than adding another.
        PendingIntent sender = PendingIntent.getBroadcast(this, 0,
                alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

        // Example: with notTime 09:30, a run at 10:00 moves the first alarm to 09:30:01 tomorrow,
        // while a run at 08:00 fires it today.
        if(cur_cal.after(cal)) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
            am.setRepeating(AlarmManager.RTC, cal.getTimeInMillis(),
                    MILLISECONDS_IN_DAY, sender);
        }else {
            am.setRepeating(AlarmManager.RTC, cal.getTimeInMillis(),
                    MILLISECONDS_IN_DAY, sender);
        }
    }

}
