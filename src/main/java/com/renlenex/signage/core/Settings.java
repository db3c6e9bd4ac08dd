/*
 * Turns a settings.json document into a Settings object whose fields start at their defaults and
 * are overwritten only when the matching key holds an acceptable value. A rejected value keeps the
 * default and adds a message to warnings. parse handles malformed JSON by falling back to defaults
 * with one warning, while fromMap validates key by key, using num and bool to also accept numbers
 * and booleans written as text. The raw map keeps the input for signature. withoutLink and merge
 * work on plain maps of the same shape, and summary renders the effective values as one line.
 */
package com.renlenex.signage.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The control file: settings.json. Every field has a safe default and
 * everything is validated: a bad value is FLAGGED as a warning, never
 * crashed over (a typo must not take a display off the air).
 *
 * Also holds "cloud_url" and "rules" (tag-driven content, see Rules).
 */
public final class Settings {

    public static final String FILE_NAME = "settings.json";

    /** Default pin. */
    public static final String DEFAULT_PIN = "2468";

    /** Default cloud base URL. */
    public static final String DEFAULT_CLOUD = "https://cloud.signage.example";

    /** Keys that make up the device-to-cloud link. */
    public static final String[] LINK_KEYS = { "sync_url", "sync_minutes", "cloud_url" };

    /**
     * Accepted range is 1..86400 and, unlike the integer fields, the value is kept unrounded.
     */
    public double seconds = 10;
    public String orientation = "";       // "" = device default, or landscape/portrait/reverse_*
    public int rotateContent = 0;         // 0/90/180/270, degrees
    public boolean cover = false;         // false=contain (letterbox), true=cover (crop)
    public int transitionMs = 600;
    public boolean sound = false;
    /**
     * fromMap sets scheduleOn and scheduleOff together, so either both stay -1 or both hold values
     * from Schedule.parseHm.
     */
    public int scheduleOn = -1;           // -1 = no schedule
    public int scheduleOff = -1;
    public String syncUrl = "";           // empty = sync off
    public int syncMinutes = 15;
    public String pin = DEFAULT_PIN;
    public String cloudUrl = DEFAULT_CLOUD;
    /**
     * Always replaced in fromMap by the result of Rules.parse, which reports its problems into the
     * same warnings list.
     */
    public Map<String, Rules.Rule> rules = new LinkedHashMap<String, Rules.Rule>();
    public String showName = "";
    public String showVersion = "";
    public String showBy = "";

    /** The parsed source map, untouched. */
    public Map<String, Object> raw = new LinkedHashMap<String, Object>();
    public final List<String> warnings = new ArrayList<String>();
    /**
     * Overwritten by parse. Instances built directly or through fromMap keep "defaults".
     */
    public String origin = "defaults";

    public static Settings defaults() {
        return new Settings();
    }

    /** Parse a settings.json document. Never throws for content problems. */
    public static Settings parse(String json, String origin) {
        Settings s;
        try {
            // Only IllegalArgumentException is caught, so other failures from parsing or
            // validation still propagate to the caller.
            s = fromMap(Json.parseObject(json));
        } catch (IllegalArgumentException e) {
            s = defaults();
            s.warnings.add("settings.json ignored: " + e.getMessage());
        }
        s.origin = origin;
        return s;
    }

    public static Settings fromMap(Map<String, Object> o) {
        Settings s = new Settings();
        // Copies only the top level, so later changes to o's keys do not alter raw. A null map
        // gives an empty raw map, not null.
        s.raw = o == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<String, Object>(o);
        if (o == null) return s;

        Object v;
        // Each block runs only when its key is present. Otherwise the field keeps its default.
        if ((v = o.get("seconds")) != null) {
            Double n = num(v);
            if (n == null || n < 1 || n > 86400) s.warnings.add("seconds must be 1..86400, got " + v);
            else s.seconds = n;
        }
        if ((v = o.get("orientation")) != null) {
            // Normalises spelling, for example " Reverse-Landscape " becomes "reverse_landscape".
            String ori = String.valueOf(v).trim().toLowerCase(java.util.Locale.ROOT)
                    .replace('-', '_').replace(' ', '_');
            switch (ori) {
                case "landscape": case "portrait":
                case "reverse_landscape": case "reverse_portrait":
                    s.orientation = ori;
                    break;
                case "auto": case "system": case "":
                    s.orientation = "";
                    break;
                default:
                    s.warnings.add("orientation not recognised: " + v);
            }
        }
        if ((v = o.get("rotate_content")) != null) {
            Double n = num(v);
            // Rounds before checking: 89.6 becomes 90 and is accepted, 45 is rejected, and a
            // non-number becomes -1, which also fails.
            int r = n == null ? -1 : (int) Math.round(n);
            if (r == 0 || r == 90 || r == 180 || r == 270) s.rotateContent = r;
            else s.warnings.add("rotate_content must be 0, 90, 180 or 270, got " + v);
        }
        if ((v = o.get("fit")) != null) {
            String f = String.valueOf(v).trim().toLowerCase(java.util.Locale.ROOT);
            if (f.equals("cover") || f.equals("fill") || f.equals("crop")) s.cover = true;
            else if (f.equals("contain") || f.equals("fit")) s.cover = false;
            else s.warnings.add("fit must be contain or cover, got " + v);
        }
        if ((v = o.get("transition_ms")) != null) {
            Double n = num(v);
            // For example, 250.4 becomes 250. num returns null for a boolean, so the next branch
            // is what lets a literal false disable fades, while true falls through to a warning.
            if (n != null && n >= 0 && n <= 5000) s.transitionMs = (int) Math.round(n);
            else if (Boolean.FALSE.equals(v)) s.transitionMs = 0;
            else s.warnings.add("transition_ms must be 0..5000, got " + v);
        }
        if ((v = o.get("sound")) != null) {
            // Besides real booleans, bool accepts yes/no/on/off text and numbers, where 0 is
            // false.
            Boolean b = bool(v);
            if (b != null) s.sound = b;
            else s.warnings.add("sound must be true or false, got " + v);
        }
        Map<String, Object> sc = Json.obj(o.get("schedule"));
        if (sc != null) {
            int on = Schedule.parseHm(Json.str(sc, "on"));
            int off = Schedule.parseHm(Json.str(sc, "off"));
            // A negative result from parseHm means that time did not parse. If either fails,
            // neither time is applied.
            if (on < 0 || off < 0) s.warnings.add("schedule needs \"on\" and \"off\" as HH:MM");
            else { s.scheduleOn = on; s.scheduleOff = off; }
        } else if (o.get("schedule") != null) {
            s.warnings.add("schedule must be {\"on\":\"06:00\",\"off\":\"23:30\"}");
        }
        // Only text values are considered, so a value of any other type leaves sync_url unchanged
        // and adds no warning.
        if ((v = o.get("sync_url")) instanceof String) {
            String u = ((String) v).trim();
            // Empty (sync off) or an allowed URL; anything else is a misconfig.
            if (u.isEmpty() || SyncEngine.urlAllowed(u)) s.syncUrl = u;
            else s.warnings.add("sync_url must start with https:// (ignored: " + u + ")");
        }
        if ((v = o.get("sync_minutes")) != null) {
            Double n = num(v);
            if (n == null || n < 1 || n > 10080) s.warnings.add("sync_minutes must be 1..10080, got " + v);
            else s.syncMinutes = (int) Math.round(n);
        }
        if ((v = o.get("pin")) != null) {
            // Digits only; a text value keeps its leading zeros ("0874").
            String pin = v instanceof Number ? Json.write(v) : String.valueOf(v).trim();
            // The pattern allows zero to twelve digits, so an empty pin is accepted.
            if (pin.matches("\\d{0,12}")) s.pin = pin;
            else s.warnings.add("pin must be digits only (using the default PIN)");
        }
        if ((v = o.get("cloud_url")) instanceof String) {
            String u = ((String) v).trim();
            while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
            if (u.isEmpty()) s.cloudUrl = DEFAULT_CLOUD;
            else if (SyncEngine.urlAllowed(u)) s.cloudUrl = u;
            else s.warnings.add("cloud_url must start with https:// (ignored: " + u + ")");
        } else if (v != null) {
            s.warnings.add("cloud_url must be text, got " + v);
        }
        // Runs even when "rules" is absent, in which case Rules.parse receives null.
        s.rules = Rules.parse(o.get("rules"), s.warnings);
        if ((v = o.get("show")) != null) {
            Map<String, Object> sh = Json.obj(v);
            if (sh == null) s.warnings.add("show must be an object {\"name\":...,\"version\":...}");
            else {
                // Missing or null sub-keys become empty strings through text.
                s.showName = text(sh, "name");
                s.showVersion = text(sh, "version");
                s.showBy = text(sh, "by");
            }
        }
        return s;
    }

    private static String text(Map<String, Object> o, String key) {
        String s = Json.str(o, key);
        return s == null ? "" : s.trim();
    }

    /** Copy without the device-to-cloud link keys. */
    public static Map<String, Object> withoutLink(Map<String, Object> map) {
        // Works on a copy, so the caller's map is left unchanged. A null map gives an empty
        // result.
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        if (map != null) out.putAll(map);
        for (String k : LINK_KEYS) out.remove(k);
        return out;
    }

    /** Shallow merge: server values win over local ones on shared keys. */
    public static Map<String, Object> merge(Map<String, Object> local, Map<String, Object> server) {
        // Local entries go in first and server entries overwrite them. Nested objects are replaced
        // whole, so a server "schedule" fully replaces the local one rather than mixing fields.
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        if (local != null) out.putAll(local);
        if (server != null) out.putAll(server);
        return out;
    }

    private static Double num(Object v) {
        // Accepts numbers and numeric text such as " 12 ". Anything else, the text NaN too, yields
        // null, which callers treat as invalid.
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof String) try {
            double d = Double.parseDouble(((String) v).trim());
            return Double.isNaN(d) ? null : d;
        } catch (NumberFormatException ignored) { }
        return null;
    }

    private static Boolean bool(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof String) {
            String s = ((String) v).trim().toLowerCase(java.util.Locale.ROOT);
            if (s.equals("true") || s.equals("yes") || s.equals("on")) return true;
            if (s.equals("false") || s.equals("no") || s.equals("off")) return false;
        }
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        return null;
    }

    public boolean hasSchedule() {
        // Equal on and off times count as no schedule.
        return scheduleOn >= 0 && scheduleOff >= 0 && scheduleOn != scheduleOff;
    }

    /** Cheap change signature. */
    public String signature() {
        // Built from raw rather than the validated fields, so a changed but rejected value still
        // changes the signature.
        return Json.write(raw);
    }

    public String summary() {
        StringBuilder b = new StringBuilder();
        // With defaults this gives "10 s, contain, fade 600 ms", and optional parts are appended
        // only when they differ from their off state.
        b.append(trim(seconds)).append(" s, ").append(cover ? "cover" : "contain")
         .append(", fade ").append(transitionMs).append(" ms");
        if (!orientation.isEmpty()) b.append(", ").append(orientation);
        if (rotateContent != 0) b.append(", rotate ").append(rotateContent);
        if (sound) b.append(", sound on");
        if (hasSchedule()) {
            b.append(", on ").append(Schedule.formatHm(scheduleOn))
             .append(" off ").append(Schedule.formatHm(scheduleOff));
        }
        if (!syncUrl.isEmpty()) b.append(", sync every ").append(syncMinutes).append(" min");
        if (!rules.isEmpty()) b.append(", ").append(rules.size()).append(rules.size() == 1 ? " rule" : " rules");
        return b.toString();
    }

    private static String trim(double d) {
        // Drops a zero fraction, so 10.0 prints as "10" and 7.5 prints as "7.5".
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }
}
