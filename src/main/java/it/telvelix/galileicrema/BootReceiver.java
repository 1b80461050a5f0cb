/*
 * On any broadcast it receives, schedules a repeating inexact wake-up alarm that sends a broadcast
 * to AlalarmReceiver, first after about two minutes and then about every hour.
 */
package it.telvelix.galileicrema;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("BootReceiver", "Device just booted!");
        Intent alarmintent = new Intent(context, AlalarmReceiver.class);
        // Request code 123456789 and the same intent make repeated calls resolve to one
        // PendingIntent, so scheduling again replaces the alarm instead of adding one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 123456789, alarmintent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null) {
            // 60 * 1000 * 2 is 120000 ms, so the first alarm is about two minutes away; RTC_WAKEUP
            // wakes the device and the system may shift inexact alarms.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60 * 1000 * 2, AlarmManager.INTERVAL_HOUR, pendingIntent);
            Log.i("BootReceiver", "Operation delayed inexactly of 1 hour");
        }
        else {
            Log.i("BootReceiver", "alarm is null!");
        }
    }
}
