/*
 * Turns any uncaught exception into a logged, counted restart. install replaces the default
 * handler, which records the crash in private preferences, schedules the player's home activity
 * through scheduleStart and then ends the process. The count comes from a ten-minute window that
 * opens at the first crash in it. From the fourth crash in a window on, the relaunch waits 30
 * seconds instead of 2.
 */
package com.renlenex.signage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.renlenex.signage.core.SLog;

/**
 * Crash rate-limit. On any uncaught crash: record it, log it, schedule a
 * relaunch through AlarmManager and kill the process. Four or more crashes
 * within ten minutes slow the relaunch down so a crash loop does not spin.
 */
final class CrashGuard {
    private static final String PREFS = "crash";
    private static final long WINDOW_MS = 10 * 60_000;

    private CrashGuard() {}

    static void install(Context context) {
        Context app = context.getApplicationContext();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread thread, Throwable error) {
                try {
                    SLog.e("CRASH in thread " + thread.getName(), error);
                    // The crash is counted before scheduling so the delay reflects this crash. For
                    // example, crashes at 0, 3, 5 and 7 minutes return counts 1 to 4, so the
                    // fourth waits 30 s.
                    int count = recordCrash(app);
                    long delayMs = count >= 4 ? 30_000 : 2_000;
                    scheduleStart(app, delayMs,
                        "relaunch after crash (" + count + " in 10 min)");
                } catch (Throwable ignored) {
                    // The crash handler must never itself crash.
                }
                // This runs after the catch, so the process ends even if logging or scheduling
                // threw.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        });
    }

    private static int recordCrash(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long first = prefs.getLong("first", 0);
        int count = prefs.getInt("count", 0);
        // The window is anchored on its first crash rather than sliding. With first at 0 min, a
        // crash at 11 min opens a new window with count 1, and a stored first of 0 always resets.
        if (now - first > WINDOW_MS) { first = now; count = 0; }
        count++;
        // commit() writes synchronously, which matters because the process is killed right after.
        prefs.edit().putLong("first", first).putInt("count", count)
            .putLong("last", now).commit();
        return count;
    }

    /** When the app last crashed, or 0 if never recorded. */
    static long lastCrash(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong("last", 0);
    }

    static void scheduleStart(Context context, long delayMs, String why) {
        // Request code 1 with FLAG_CANCEL_CURRENT cancels any earlier pending start made here, so
        // only the latest scheduled start fires.
        PendingIntent pending = PendingIntent.getActivity(context, 1,
            MainActivity.homeIntent(context),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarms =
            (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long when = System.currentTimeMillis() + delayMs;
        // From Android 12, exact alarms depend on canScheduleExactAlarms. Without it the alarm is
        // inexact and may fire later than delayMs.
        boolean exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            || alarms.canScheduleExactAlarms();
        if (exact) alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pending);
        else alarms.set(AlarmManager.RTC_WAKEUP, when, pending);
        SLog.i(why + ": start scheduled in " + delayMs + " ms" + (exact ? "" : " (inexact)"));
    }
}
