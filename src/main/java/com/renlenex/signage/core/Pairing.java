/*
 * Drives the pairing of a screen with a cloud account as a small state machine that the caller
 * advances by calling step(now) repeatedly: NEED_CODE posts the device facts to the pair endpoint
 * and stores the returned code, token and expiry, WAITING polls pair/<token> until the cloud
 * reports "linked", and LINKED is final. The public fields hold that shared state and the link
 * result for the caller to read. Every failure passes through failed(), which counts it and picks
 * either an exponential backoff or the normal poll pace. deviceId() is separate: it keeps this
 * screen's persistent UUID in a file.
 */
package com.renlenex.signage.core;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Pair a screen with a cloud account using the device_id: the screen asks the cloud for a code,
 * shows it, the operator types it in the cloud, and the screen then fetches its sync address
 * once.
 *
 * Network calls go through {@link SyncEngine}; the caller hands in the current time, and this
 * class sleeps nothing itself.
 *
 * <pre>
 *   Pairing pr = new Pairing(cloudUrl, device, userAgent);
 *   while (true) {
 *       long nextMs = pr.step(System.currentTimeMillis());
 *       if (nextMs < 0) break;
 *       // nextMs < 0 means linked,  0 means take another step at once, otherwise sleep nextMs ms
 *   }
 * </pre>
 */

public final class Pairing {

    /**
     * The screen asks about its code roughly every 5 seconds: one small request, and the
     * operator should not wait for the display.
     */
    public static final long FAST_MS = 5_000L;
    /**
     * After {@link #FAST_FOR_MS} without linking the interval grows: a forgotten screen need not
     * ask every 5 seconds.
     */
    public static final long MID_MS = 30_000L;
    /**
     * Poll interval once the code has been waiting past MID_UNTIL_MS: five minutes.
     */
    public static final long SLOW_MS = 300_000L;
    /** The first 10 minutes poll every 5 s: that is when somebody is watching the screen. */
    public static final long FAST_FOR_MS = 600_000L;
    /** Up to 70 minutes: poll every 30 s. */
    public static final long MID_UNTIL_MS = 4_200_000L;

    /**
     * Upper bound for retryDelay, so repeated errors never wait longer than five minutes.
     */
    private static final long RETRY_MAX_MS = 300_000L;

    /**
     * Reply cap for small answers from the cloud (pair, pair/<token>): guards against memory
     * doom if something at the other end streams garbage. 64 KiB is plenty for these replies.
     */
    private static final int REPLY_MAX = 64 * 1024;

    /**
     * NEED_CODE holds no usable code or token, WAITING holds both plus expiresAt, and LINKED makes
     * step return -1 on every later call.
     */
    public enum State { NEED_CODE, WAITING, LINKED }

    /** The screen facts sent with the code request. */
    public static final class Device {
        public String id = "", model = "", android = "", app = "";
        public int width, height;

        /**
         * The LinkedHashMap keeps the keys in the order they are put; width and height go in as
         * long values.
         */
        String json() {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("device_id", id);           // device id (UUID)
            o.put("model", model);            // screen model
            o.put("android", android);        // Android version
            o.put("app", app);                // app version
            o.put("width", (long) width);     // screen resolution
            o.put("height", (long) height);
            return Json.write(o);
        }
    }

    /**
     * Selects the branch in step; requestCode, poll and the reset paths change it.
     */
    public State state = State.NEED_CODE;
    /** The code to show on the screen, for example {@code "5029 1644"} after {@link #formatCode}. */
    public String code = "";
    /** When {@link #code} first got shown. */
    public long shownAt;
    /**
     * Absolute time in the caller's clock, now + expires_in * 1000; step compares each new now
     * against it while WAITING.
     */
    public long expiresAt;
    /** Filled after linking. */
    public String syncUrl = "", name = "";
    /**
     * Stays 2 unless the link reply carries sync_minutes, which is clamped to 1..10080.
     */
    public int syncMinutes = 2;
    /**
     * Consecutive failed rounds; any good answer resets it to 0, and retryDelay turns it into a
     * backoff.
     */
    public int failures;
    /**
     * The last warning text; failed logs a message only when it differs from this, so the same
     * error repeated is logged once.
     */
    public String lastError = "";

    private final String cloud;
    private final Device device;
    private final String ua;
    /** kept secret: it fetches the pairing result, but it is only needed to wait; not logged. */
    String token = "";

    public Pairing(String cloudUrl, Device device, String userAgent) {
        // Null becomes empty, and trailing slashes are removed so that appending "/api/v1/pair"
        // never produces a double slash.
        String c = cloudUrl == null ? "" : cloudUrl.trim();
        while (c.endsWith("/")) c = c.substring(0, c.length() - 1);
        cloud = c;
        this.device = device;
        this.ua = userAgent;
    }

    public String cloudUrl() {
        return cloud;
    }

    /**
     * One round: ask for a code, or ask whether it is linked yet. Sleeps nothing itself.
     *
     * @return delay in ms before the next call; -1 when linked (stop)
     */
    public long step(long now) {
        switch (state) {
            case LINKED: return -1;
            case NEED_CODE:
                return requestCode(now);
            default:
                // The expiry check comes before any poll, so an expired code is never asked about;
                // the state is reset and a new code is requested within the same step.
                if (now >= expiresAt) {
                    SLog.i("pairing: code " + code + " expired, asking for a new one");
                    state = State.NEED_CODE;
                    code = "";
                    token = "";
                    return requestCode(now);
                }
                return poll(now);
        }
    }

    private long requestCode(long now) {
        // The URL is checked before any request is sent; a refusal counts as a fresh failure and
        // so backs off exponentially.
        if (!SyncEngine.urlAllowed(cloud + "/api/v1/pair"))
            return failed("cloud_url must be https: " + cloud, true);
        try {
            SyncEngine.Reply r = SyncEngine.request(cloud + "/api/v1/pair", device.json(), ua, REPLY_MAX);
            Map<String, Object> o = r.json();
            String code = Json.str(o, "code");
            String token = Json.str(o, "token");
            // A non-200 status, a missing code and a missing or empty token all end up as the same
            // failure.
            if (r.code != 200 || code == null || token == null || token.isEmpty())
                return failed(problem(r, "no code in the answer"), true);
            // Normalised before the check: " ab12cd34 " becomes "AB12CD34" and passes
            // [A-Z0-9]{4,12}; a code with a dash or more than 12 characters is rejected.
            code = code.trim().toUpperCase(Locale.ROOT);
            if (!code.matches("[A-Z0-9]{4,12}"))
                return failed("the code from the cloud looks wrong: " + code, true);
            Long ttl = Json.lng(o, "expires_in");
            // A missing expires_in means one day (86400 s); otherwise the value is clamped to
            // 60..604800 s, so 30 becomes 60 and 1000000 becomes 604800.
            long expires = ttl == null ? 86_400L : Math.max(60L, Math.min(604_800L, ttl));
            // shownAt moves only when the code differs from the one already held, and pollDelay
            // measures the waiting time from it.
            if (!code.equals(this.code)) shownAt = now;
            this.code = code;
            this.token = token;
            this.expiresAt = now + expires * 1000L;
            this.state = State.WAITING;
            failures = 0;
            lastError = "";
            SLog.i("pairing: code " + code + " (valid " + expires / 60 + " min)");
            // The first poll follows after FAST_MS.
            return FAST_MS;
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well, so an error while reading the reply also ends up
            // as a backoff instead of escaping from step.
            return failed(networkWords(e), true);
        }
    }

    private long poll(long now) {
        try {
            SyncEngine.Reply r = SyncEngine.request(
                    cloud + "/api/v1/pair/" + SyncEngine.enc(token), null, ua, REPLY_MAX);
            // 404 and 410 throw away the code and the failure count; returning 0 makes the caller
            // step again at once, which then requests a new code.
            if (r.code == 404 || r.code == 410) {
                // the cloud no longer knows the code: start over
                SLog.i("pairing: code " + code + " no longer known (HTTP " + r.code + "), asking for a new one");
                state = State.NEED_CODE;
                code = "";
                token = "";
                failures = 0;
                return 0;
            }
            Map<String, Object> o = r.json();
            String status = Json.str(o, "status");
            // A 200 reply with any status other than "linked" means the operator has not entered
            // the code yet.
            if (r.code == 200 && status != null) {
                if (status.equals("linked")) {
                    String su = Json.str(o, "sync_url");
                    // Passing fresh=false leaves the state at WAITING, so polling goes on at the
                    // pollDelay pace and does not back off.
                    if (su == null || !SyncEngine.urlAllowed(su.trim()))
                        return failed("linked, but the sync address is not https", false, now);
                    syncUrl = su.trim();
                    Long mins = Json.lng(o, "sync_minutes");
                    // Clamped to 1..10080 minutes (one week) before the cast to int.
                    syncMinutes = mins == null ? 2 : (int) Math.max(1, Math.min(10_080, mins));
                    String n = Json.str(o, "name");
                    name = n == null ? "" : n.trim();
                    state = State.LINKED;
                    lastError = "";
                    failures = 0;
                    // The sync address goes through SyncEngine.redact before it is logged.
                    SLog.i("pairing: linked as \"" + name + "\" -> " + SyncEngine.redact(syncUrl));
                    return -1;
                }
                // not linked yet: the operator is still entering it; slow down if need be
                failures = 0;
                lastError = "";
                // Paced by the time since the code was first shown: 5 s at first, then 30 s, then
                // 5 min.
                return pollDelay(now - shownAt);
            }
            // Any non-200 reply, or one without a status, is a non-fresh failure.
            return failed(problem(r, "unexpected answer"), false, now);
        } catch (IOException | RuntimeException e) {
            return failed(networkWords(e), false, now);
        }
    }

    /** Network/wrong reply: retry with an exponential backoff (freeze friendly). */
    private long failed(String message, boolean fresh) {
        // Passes 0 as now; the fresh branch of the three-argument overload never reads it.
        return failed(message, fresh, 0);
    }

    /**
     * fresh selects retryDelay for the code request; otherwise an error while waiting keeps to the
     * pollDelay schedule and does not back off. failures rises in both cases.
     */
    private long failed(String message, boolean fresh, long now) {
        failures++;
        if (!message.equals(lastError)) SLog.w("pairing: " + message);
        lastError = message;
        return fresh ? retryDelay(failures) : pollDelay(now - shownAt);
    }

    private static String problem(SyncEngine.Reply r, String fallback) {
        // The server's "message" field is used when it is present and not empty, for example "HTTP
        // 500: no code in the answer" when there is none.
        String msg = Json.str(r.json(), "message");
        return "HTTP " + r.code + ": " + (msg == null || msg.isEmpty() ? fallback : msg);
    }

    private String networkWords(Exception e) {
        // Only the host part, with the scheme removed, and the exception's class name appear in
        // the message.
        return "cannot reach " + cloud.replaceFirst("^https?://", "")
                + " (" + e.getClass().getSimpleName() + ")";
    }

    /** Poll interval while waiting for the operator; backs off after roughly 70 minutes. */
    public static long pollDelay(long waitedMs) {
        // For example, after 15 minutes of waiting the interval is 30 s, and after two hours it is
        // 300 s.
        if (waitedMs < FAST_FOR_MS) return FAST_MS;
        if (waitedMs < MID_UNTIL_MS) return MID_MS;
        return SLOW_MS;
    }

    /** Backoff after an error: 5 s, 10 s, 20 s, ... up to 5 min (freeze friendly). */
    public static long retryDelay(int failures) {
        // Counts below 1 are treated as 1. The shift is capped at 10 so the long cannot overflow:
        // failure 1 gives 5 s, 2 gives 10 s, 3 gives 20 s, and 7 gives 320 s, which is cut to 300
        // s.
        if (failures < 1) failures = 1;
        long d = FAST_MS << Math.min(failures - 1, 10);
        return Math.min(d, RETRY_MAX_MS);
    }

    /**
     * How the code appears on the screen: half the length, a space in the middle, so the
     * operator does not mix it up. The stored code itself stays without the space.
     */
    public static String formatCode(String code) {
        // Null becomes ""; codes shorter than 4 characters are returned without a space.
        if (code == null || code.length() < 4) return code == null ? "" : code;
        // With an odd length the first half is the shorter one: "ABCDE" becomes "AB CDE".
        int h = code.length() / 2;
        return code.substring(0, h) + " " + code.substring(h);
    }

    /**
     * This screen's own identity for a cloud account: a random UUID, stored in the directory
     * and reused on later runs.
     */
    public static String deviceId(File dir) {
        File f = new File(dir, "device_id");
        // Read with a limit of 128; a missing file falls through to making a new id.
        String v = FileOps.readText(f, 128);
        if (v != null) {
            v = v.trim();
            try {
                // The id is returned in the canonical form that UUID.toString produces.
                return UUID.fromString(v).toString();
            } catch (IllegalArgumentException bad) {
                // No return here: a damaged id is replaced by a new one, and that new id is
                // written over the file.
                SLog.w("device_id file damaged; making a new id");
            }
        }
        String id = UUID.randomUUID().toString();
        try {
            dir.mkdirs();
            // If storing fails, the new id is still returned; this run works, but the next run
            // makes another id.
            FileOps.writeAtomic(f, id);
        } catch (IOException e) {
            SLog.w("cannot store device_id: " + e.getMessage());
        }
        return id;
    }
}
