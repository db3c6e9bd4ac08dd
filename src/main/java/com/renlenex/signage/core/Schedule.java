/*
 * Handles HH:MM time windows held as minutes since midnight: parseHm reads text into 0..1440,
 * formatHm writes it back, and isOn tests a minute against a window, including windows that cross
 * midnight. Every method is static and depends only on its arguments.
 */
package com.renlenex.signage.core;

/**
 * "HH:MM" time windows. Pure Java; the caller computes the current time of day and passes the
 * minutes since midnight.
 */
public final class Schedule {
    private Schedule() {}

    /**
     * Parse "HH:MM" to minutes since midnight. Accepts 0-23:0-59 and the special "24:00"
     * (end of day), plus a single-digit hour ("9:30"). Returns -1 on anything else, so callers
     * can treat an unparsable window as "no window" rather than guess.
     */
    public static int parseHm(String hm) {
        if (hm == null) return -1;
        String s = hm.trim();
        int colon = s.indexOf(':');
        // The colon must be at index 1 or 2 with exactly two characters after it, so "9:30" and
        // "09:30" pass and "09:3" and "930" do not.
        if (colon < 1 || colon > 2 || s.length() - colon != 3) return -1; // need H:MM or HH:MM
        int h, m;
        try {
            h = Integer.parseInt(s.substring(0, colon));
            m = Integer.parseInt(s.substring(colon + 1));
        } catch (NumberFormatException e) {
            return -1;
        }
        // 24:00 is the only time allowed with hour 24; "24:30" fails the range check below.
        if (h == 24 && m == 0) return 1440;
        if (h < 0 || h > 23 || m < 0 || m > 59) return -1;
        return h * 60 + m;
    }

    /** Minutes since midnight back to "HH:MM" (for logs/status). 1440 prints as "24:00". */
    public static String formatHm(int minutes) {
        // 1440 gives "24:00", because 1440 / 60 = 24 and 1440 % 60 = 0.
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    /**
     * True when {@code nowMin} is inside the window [from, to). Handles the normal case
     * (09:00-21:00) and the midnight-crossing case (22:00-06:00). An unset or empty window
     * (from == to, or either side negative) counts as always on.
     */
    public static boolean isOn(int from, int to, int nowMin) {
        // Negative ends mean the window is unset, and equal ends mean it is empty; in both cases
        // the time counts as on.
        if (from < 0 || to < 0 || from == to) return true;
        if (from < to) return nowMin >= from && nowMin < to;   // same-day window
        // wraps midnight: on from `from` until 24:00 and again from 00:00 until `to`
        return nowMin >= from || nowMin < to;
    }
}
