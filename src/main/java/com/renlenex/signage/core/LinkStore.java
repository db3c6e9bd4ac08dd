/*
 * Keeps the device-to-cloud link (sync url, interval, screen name, cloud and where the link came
 * from) in link.json in the app's files folder, apart from any settings.json, so a show or a card
 * can replace the settings without unlinking the screen. applyTo lays the stored link over each
 * scan's settings. A url that was disconnected, by a 410 or from the staff menu, is remembered and
 * kept out of the settings until a new link is made, so folder settings that still name it do not
 * link the screen again.
 */
package com.renlenex.signage.core;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** The stored link; touched on the main thread only. */
public final class LinkStore {
    private final File file;

    /** Empty when not linked. */
    public String syncUrl = "";
    private int syncMinutes = 15;
    public String screenName = "";
    /** The cloud the link was made through; empty for a link from settings. */
    private String cloudUrl = "";
    private String origin = "";
    /** The last url that was disconnected; kept out of the settings. */
    private String dropped = "";
    /** The url whose disconnect notice was shown already. */
    private String noticed = "";
    /** The url the settings of the last scan named, before the link was laid over them. */
    private String applied = "";

    public LinkStore(File filesDir) {
        file = new File(filesDir, "link.json");
        Map<String, Object> o = null;
        try { o = Json.parseObject(FileOps.readText(file, 64 * 1024)); }
        catch (IllegalArgumentException missingOrBad) { return; }
        syncUrl = text(o, "sync_url");
        Long minutes = Json.lng(o, "sync_minutes");
        if (minutes != null && minutes >= 1 && minutes <= 10080) syncMinutes = minutes.intValue();
        screenName = text(o, "name");
        cloudUrl = text(o, "cloud_url");
        origin = text(o, "origin");
        dropped = text(o, "dropped");
        noticed = text(o, "noticed");
    }

    public boolean linked() {
        return !syncUrl.isEmpty();
    }

    /** Moves a sync_url that old settings carried into the store; true when it did. */
    public boolean migrate(Map<String, Object> settingsRaw) {
        String url = Json.str(settingsRaw, "sync_url");
        if (linked() || url == null || url.trim().isEmpty() || !SyncEngine.urlAllowed(url.trim())) return false;
        Long minutes = Json.lng(settingsRaw, "sync_minutes");
        link(url.trim(), minutes == null ? 15 : minutes.intValue(), "", Json.str(settingsRaw, "cloud_url"),
                "1.0.0 settings");
        return true;
    }

    /**
     * Lays the link over the settings of a scan. Settings read from a folder keep a sync_url,
     * interval and cloud of their own; otherwise the stored link wins.
     */
    public void applyTo(Settings s, boolean fromFolder) {
        applied = s.syncUrl;
        if (!dropped.isEmpty() && dropped.equals(s.syncUrl)) s.syncUrl = "";
        if (!linked() || (fromFolder && !s.syncUrl.isEmpty())) return;
        s.syncUrl = syncUrl;
        if (!fromFolder || !s.raw.containsKey("sync_minutes")) s.syncMinutes = syncMinutes;
        if (!cloudUrl.isEmpty() && (!fromFolder || !s.raw.containsKey("cloud_url"))) s.cloudUrl = cloudUrl;
    }

    /** Stores a new link; a cloud of null keeps none. */
    public void link(String url, int minutes, String name, String cloud, String from) {
        syncUrl = url;
        if (minutes >= 1 && minutes <= 10080) syncMinutes = minutes;
        screenName = name == null ? "" : name;
        cloudUrl = cloud == null ? "" : cloud;
        origin = from;
        if (dropped.equals(url)) dropped = "";
        save();
        SLog.i("link stored: " + SyncEngine.redact(url) + " (from " + from + ")");
    }

    /** What a sync answer says about the stored link: a positive interval, a non-null name. */
    public void update(int minutes, String name) {
        boolean changed = false;
        if (minutes >= 1 && minutes <= 10080 && minutes != syncMinutes) { syncMinutes = minutes; changed = true; }
        if (name != null && !name.equals(screenName)) { screenName = name; changed = true; }
        if (changed) save();
    }

    /**
     * The server removed this screen (HTTP 410) for url. Unlinks and returns true the first time
     * for that url, so its notice is shown once.
     */
    public boolean disconnected(String url) {
        boolean first = !url.equals(noticed);
        noticed = url;
        applied = url;
        unlink(true);
        return first;
    }

    /**
     * Drops the link and keeps the url in use out of the settings. byServer is false when a person
     * disconnected the screen; a later 410 for the same url then shows its notice again.
     */
    public void unlink(boolean byServer) {
        dropped = applied.isEmpty() ? syncUrl : applied;
        if (!byServer) noticed = "";
        syncUrl = "";
        screenName = "";
        cloudUrl = "";
        origin = "";
        save();
    }

    /**
     * A card's settings.json that names an allowed sync_url links the screen to it, even to a url
     * disconnected before: inserting the card is a person asking for it.
     */
    public void adoptFromCard(Map<String, Object> cardSettings, boolean settingsOnly) {
        String url = Json.str(cardSettings, "sync_url");
        if (url == null || (url = url.trim()).isEmpty() || !SyncEngine.urlAllowed(url)) return;
        if (url.equals(syncUrl)) return;
        Long minutes = Json.lng(cardSettings, "sync_minutes");
        link(url, minutes == null ? syncMinutes : minutes.intValue(), "", Json.str(cardSettings, "cloud_url"),
                settingsOnly ? "settings card" : "card settings.json");
    }

    private void save() {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("sync_url", syncUrl);
        o.put("sync_minutes", syncMinutes);
        o.put("name", screenName);
        o.put("cloud_url", cloudUrl);
        o.put("origin", origin);
        o.put("dropped", dropped);
        o.put("noticed", noticed);
        try {
            FileOps.writeAtomic(file, Json.write(o));
        } catch (IOException e) {
            SLog.w("link store: cannot save: " + e);
        }
    }

    private static String text(Map<String, Object> o, String key) {
        String s = Json.str(o, key);
        return s == null ? "" : s;
    }
}
