/*
 * Logs each alarm broadcast and passes a new empty Intent to BackgroundService.enqueueWork, so no
 * extras from the alarm's intent are forwarded.
 */
package it.telvelix.galileicrema;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlalarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Service", "Alarm received!");
        BackgroundService.enqueueWork(context, new Intent());
    }

}
