/*
 * Turns the JSON rules block into a map from file name to Rule and decides whether a file may play
 * at a given local date and minute. parse walks the block and calls fill on each entry; fill
 * validates the days, window and dates, and returns a reason when a rule is rejected, after which
 * the file has no rule at all. allows combines the window with dayOk, which checks the date range
 * and the weekday bit. find looks up a file's rule, and the date helpers convert between civil
 * dates and epoch days.
 */
package com.renlenex.signage.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The optional `rules` block of settings.json: which files play on which days, at what times,
 * and between which dates. One rule per file name; files without a rule always play.
 *
 * Pure Java. Every broken rule is ignored and reported, and the file keeps playing: nothing
 * blocks on a rules typo.
 *
 * Time windows may cross midnight (22:00-06:00) and are HH:MM; 24:00 is allowed as "ends at
 * midnight".
 *
 * `days` carries weekdays as a bit mask (bit 0 = mon .. bit 6 = sun).
 * `start`/`end` are epoch days.
 */
public final class Rules {

    /** one file's promise: when it may appear at all (missing part = no restriction) */
    public static final class Rule {
        /** weekday bits, bit 0 = mon .. bit 6 = sun */
        public int days = ALL_DAYS;
        /** minutes since midnight; -1..-1 means the rule has no window part */
        public int from = -1, to = -1;
        /** first/last allowed epoch day; Long.MIN/MAX = open on that side */
        public long start = Long.MIN_VALUE, end = Long.MAX_VALUE;

        /**
         * Both ends set; fill always sets both together.
         */
        public boolean hasWindow() { return from >= 0 && to >= 0; }
        /** the window crosses midnight (22:00-06:00) */
        public boolean overnight() { return hasWindow() && to < from; }

        /** short human description for the info pane */
        public String describe() {
            StringBuilder sb = new StringBuilder();
            // Days are listed by name only when the mask is not all seven; for example mask 17
            // gives "mon,fri".
            if (days != ALL_DAYS) {
                for (int d = 0; d < 7; d++)
                    if ((days & (1 << d)) != 0) {
                        if (sb.length() > 0) sb.append(',');
                        sb.append(DAY[d]);
                    }
            } else {
                sb.append("every day");
            }
            if (hasWindow())
                sb.append(' ').append(Schedule.formatHm(from)).append('-').append(Schedule.formatHm(to));
            if (start != Long.MIN_VALUE || end != Long.MAX_VALUE)
                sb.append(", ").append(start == Long.MIN_VALUE ? "" : formatDate(start))
                        .append("..").append(end == Long.MAX_VALUE ? "" : formatDate(end));
            return sb.toString();
        }
    }

    /**
     * All seven weekday bits set, which is 127.
     */
    public static final int ALL_DAYS = 0b1111111;

    private static final String[] DAY = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};

    private Rules() {}

    /**
     * Parse the block into a per-file map. Broken rules are ignored and reported in
     * {@code warnings}; the rest of the block still works.
     */
    public static Map<String, Rule> parse(Object rawRules, List<String> warnings) {
        Map<String, Rule> out = new LinkedHashMap<>();
        if (rawRules == null) return out;
        // Json.obj gives null for anything that is not an object, and the whole block is then
        // ignored with a single warning.
        Map<String, Object> block = Json.obj(rawRules);
        if (block == null) {
            warnings.add("rules must be an object {\"< file name>\": {...}} (ignored)");
            return out;
        }
        for (Map.Entry<String, Object> e : block.entrySet()) {
            // Keys are trimmed; a key that is empty after trimming is reported and skipped.
            String name = e.getKey() == null ? "" : e.getKey().trim();
            String why;
            Rule r;
            if (name.isEmpty()) {
                why = "a rule has no file name";
                r = null;
            } else {
                Map<String, Object> body = Json.obj(e.getValue());
                if (body == null) {
                    why = "must be an object";
                    r = null;
                } else {
                    r = new Rule();
                    why = fill(r, body);
                }
            }
            if (why != null) {
                warnings.add("rule for " + (name.isEmpty() ? "?" : name)
                        + " ignored (file plays always): " + why);
                continue;
            }
            // A second key that trims to the same name replaces the value of the first; the
            // LinkedHashMap keeps the first key's position.
            out.put(name, r);
        }
        return out;
    }

    /** returns a problem text, or null when the rule is valid */
    private static String fill(Rule r, Map<String, Object> o) {
        if (o.get("days") != null) {
            Object d = o.get("days");
            // days must be a comma-separated string; a JSON array is rejected.
            if (!(d instanceof String)) return "days must be text like \"mon,tue,fri\"";
            int mask = 0;
            // Empty parts are skipped, so "Mon, ,Fri" gives bits 0 and 4, a mask of 0b10001 (17).
            for (String part : ((String) d).split(",")) {
                String p = part.trim().toLowerCase(Locale.ROOT);
                if (p.isEmpty()) continue;
                // dayIndex compares only the first three letters, so "tuesday" counts as "tue".
                int day = dayIndex(p);
                if (day < 0) return "unknown day \"" + part.trim() + "\" (use mon,tue,wed,thu,fri,sat,sun)";
                mask |= 1 << day;
            }
            if (mask == 0) return "days lists no day";
            r.days = mask;
        }
        boolean hasFrom = o.get("from") != null, hasTo = o.get("to") != null;
        if (hasFrom || hasTo) {
            // partially given window: missing side closes at 00:00/24:00
            int from = hasFrom ? Schedule.parseHm(Json.str(o, "from")) : 0;
            int to = hasTo ? Schedule.parseHm(Json.str(o, "to")) : 1440;
            // from must be below 1440, while to may be 1440, which means the window ends at
            // midnight.
            if (from < 0 || from >= 1440) return "from must be HH:MM, got " + o.get("from");
            if (to < 0) return "to must be HH:MM, got " + o.get("to");
            // Equal ends are rejected instead of being read as an empty or a whole-day window.
            if (from == to) return "from and to are the same time";
            r.from = from;
            r.to = to;
        }
        if (o.get("start") != null) {
            long day = parseDate(Json.str(o, "start"));
            if (day == Long.MIN_VALUE) return "start must be YYYY-MM-DD, got " + o.get("start");
            r.start = day;
        }
        if (o.get("end") != null) {
            long day = parseDate(Json.str(o, "end"));
            if (day == Long.MIN_VALUE) return "end must be YYYY-MM-DD, got " + o.get("end");
            r.end = day;
        }
        // Only checked when both dates are set; a rule with only a start or only an end is open on
        // the other side.
        if (r.start != Long.MIN_VALUE && r.end != Long.MAX_VALUE && r.end < r.start)
            return "end is before start";
        return null;
    }

    private static int dayIndex(String lowerName) {
        // Longer names are cut to three letters before the lookup.
        String p = lowerName.length() > 3 ? lowerName.substring(0, 3) : lowerName;
        for (int d = 0; d < 7; d++) if (DAY[d].equals(p)) return d;
        return -1;
    }

    /**
     * Is the rule fulfilled at this local date and time of day (minutes since midnight)?
     * A null rule means "no restriction".
     */
    public static boolean allows(Rule r, int year, int month, int day, int minutes) {
        // Dates are turned into an epoch day so that the weekday and the start/end checks use a
        // single number.
        if (r == null) return true;
        long epochDay = epochDay(year, month, day);
        if (!r.hasWindow()) return dayOk(r, epochDay);
        // A daytime window includes from and excludes to; to = 1440 covers up to 23:59.
        if (r.from < r.to)                    // daytime window
            return dayOk(r, epochDay) && minutes >= r.from && minutes < r.to;
        // overnight window: after from = today's window, before to = yesterday's window extends into today
        if (minutes >= r.from) return dayOk(r, epochDay);
        // A Monday-only rule with 22:00-06:00 allows Tuesday 03:00, because 180 < 360 checks
        // Monday, but refuses Monday 03:00, which checks Sunday.
        if (minutes < r.to) return dayOk(r, epochDay - 1);
        // Between to and from in an overnight window, for example 12:00 in a 22:00-06:00 window.
        return false;
    }

    private static boolean dayOk(Rule r, long epochDay) {
        // start and end are inclusive, and the weekday selects the bit in the mask.
        return epochDay >= r.start && epochDay <= r.end && (r.days & (1 << weekday(epochDay))) != 0;
    }

    /** rule for a file name; exact match first, then ignoring case; null when the file has none */
    public static Rule find(Map<String, Rule> rules, String fileName) {
        if (rules == null || rules.isEmpty() || fileName == null) return null;
        Rule r = rules.get(fileName);
        if (r != null) return r;
        for (Map.Entry<String, Rule> e : rules.entrySet())
            if (e.getKey().equalsIgnoreCase(fileName)) return e.getValue();
        return null;
    }

    // ---- date arithmetic ----

    /** days_from_civil: date to civil days relative to 1970-01-01 */
    public static long epochDay(int year, int month, int day) {
        // January and February count as months 10 and 11 of the previous year, so the leap day
        // falls at the end of the shifted year; 1970-01-01 gives 0.
        int y = month <= 2 ? year - 1 : year;
        // Subtracting 399 makes the division round down for negative years.
        long era = (y >= 0 ? y : y - 399) / 400;
        long yoe = y - era * 400;
        // Day of the year counted from 1 March: for March (month 3) the term is (0 * 153 + 2) / 5
        // = 0.
        long doy = ((month + (month > 2 ? -3 : 9)) * 153L + 2) / 5 + day - 1;
        return era * 146097 + (yoe * 365 + yoe / 4 - yoe / 100 + doy) - 719468;
    }

    /** civil days relative to 1970-01-01 -> weekday (0=mon..6=sun) */
    public static int weekday(long epochDay) {
        // Epoch day 0 was a Thursday, so adding 3 gives 3, which is thu; floorMod keeps negative
        // days in 0..6, so day -1 gives 2, which is wed.
        return (int) Math.floorMod(epochDay + 3, 7L);
    }

    /** "YYYY-MM-DD" to epoch days; Long.MIN_VALUE when the text is no valid date */
    public static long parseDate(String s) {
        if (s == null) return Long.MIN_VALUE;
        s = s.trim();
        // The exact 4-2-2 digit shape means the parseInt calls below cannot fail.
        if (!s.matches("\\d{4}-\\d{2}-\\d{2}")) return Long.MIN_VALUE;
        int y = Integer.parseInt(s.substring(0, 4));
        int m = Integer.parseInt(s.substring(5, 7));
        int d = Integer.parseInt(s.substring(8, 10));
        // Checks the day against the real month length: 2023-02-29 is rejected and 2024-02-29 is
        // accepted.
        if (m < 1 || m > 12 || d < 1 || d > daysInMonth(y, m)) return Long.MIN_VALUE;
        return epochDay(y, m, d);
    }

    private static int daysInMonth(int y, int m) {
        switch (m) {
            // Gregorian leap years: divisible by 4, except centuries that are not divisible by
            // 400.
            case 2: return (y % 4 == 0 && (y % 100 != 0 || y % 400 == 0)) ? 29 : 28;
            case 4: case 6: case 9: case 11: return 30;
            default: return 31;
        }
    }

    /** epoch days to "YYYY-MM-DD" (civil_from_days) */
    public static String formatDate(long epochDay) {
        // The inverse of epochDay: shifts the count to eras of 146097 days that start on
        // 0000-03-01.
        long z = epochDay + 719468;
        long era = (z >= 0 ? z : z - 146096) / 146097;
        long doe = z - era * 146097;
        long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
        long y = yoe + era * 400;
        long doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
        long mp = (5 * doy + 2) / 153;
        long d = doy - (153 * mp + 2) / 5 + 1;
        long m = mp + (mp < 10 ? 3 : -9);
        // Months counted from March wrap around, so January and February belong to the next civil
        // year.
        if (m <= 2) y += 1;
        return String.format(Locale.ROOT, "%04d-%02d-%02d", y, m, d);
    }
}
