/*
 * Reacts to any broadcast it gets by starting the player activity directly, then also scheduling a
 * start eight seconds later through CrashGuard. Each step has its own try, so a refused activity
 * start still leaves the alarm in place. A failure in either step is only logged.
 */
package com.renlenex.signage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renlenex.signage.core.SLog;

/**
 * Starts the player when the broadcast arrives, and schedules a start alarm
 * a few seconds later as a backup in case the direct activity start is
 * refused.
 */
public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SLog.i("broadcast " + (intent == null ? "" : intent.getAction())
            + ": starting player");
        try {
            context.startActivity(MainActivity.homeIntent(context));
        } catch (Exception e) {
            SLog.w("boot start refused: " + e);
        }
        try {
            CrashGuard.scheduleStart(context, 8_000, "boot backup");
        } catch (Exception e) {
            SLog.w("boot alarm refused: " + e);
        }
    }
}
