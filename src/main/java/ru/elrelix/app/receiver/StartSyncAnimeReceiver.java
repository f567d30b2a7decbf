/*
 * Broadcast receiver that restarts SyncAnimeService whenever it receives a broadcast, unless the
 * "notify_dont_disturb" preference is set.
 */
package ru.elrelix.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import ru.elrelix.app.helper.ConstHelper;
import ru.elrelix.app.service.SyncAnimeService;

public class StartSyncAnimeReceiver extends BroadcastReceiver {

    private SharedPreferences sp;
    private boolean notifyDND;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The preference is read on every broadcast, so a setting changed since the last one takes
        // effect immediately.
        sp = context.getSharedPreferences(ConstHelper.PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key defaults to false, so the service is started.
        notifyDND = sp.getBoolean("notify_dont_disturb", false);
        if (!notifyDND) {
            Log.i(StartSyncAnimeReceiver.class.getSimpleName(), "Restart service");
            context.startService(new Intent(context, SyncAnimeService.class));
        }
    }
}
