/*
 * Works out at runtime where signage media and settings come from. removableRoots gathers
 * candidate card roots from the storage service, two fixed mount directories and the app's
 * secondary external files dirs, keyed by canonical path. resolve walks those roots and returns a
 * Found for the first card with media; failing that it uses the mirror, then a folder on primary
 * storage, then nothing. settingsFor picks the settings for the chosen source and sets an origin
 * string that Found.settingsFromFolder later tests. mirrorMatches lets a card the mirror already
 * copied be played from the local copy.
 */
package com.renlenex.signage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.renlenex.signage.core.FileOps;
import com.renlenex.signage.core.Mirror;
import com.renlenex.signage.core.Playlist;
import com.renlenex.signage.core.Settings;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Runtime discovery of where the signage content and settings come from.
 *
 * Volumes are found by asking the OS — StorageManager.getStorageVolumes() —
 * plus a direct listing of the mount roots and the app's external files
 * dirs, then each is searched for an IMD_SIGNAGE folder.
 *
 * Priority: a card fully replaces the internal copy; the internal copy is
 * only used when no card with content is present. So:
 *   1. an IMD_SIGNAGE folder (or root) with media on some removable volume
 *   2. the internal copy held by the mirror (last card/sync)
 *   3. IMD_SIGNAGE on the unit's primary external storage
 *   4. nothing -> no content, with whatever settings were found
 */
final class Sources {

    /**
     * Matched case-insensitively by signageFolder, so a folder named in any letter case is found.
     */
    static final String FOLDER = "IMD_SIGNAGE";

    private Sources() {}

    /**
     * The source resolve chose; NONE is what Found keeps when no branch sets a kind.
     */
    enum Kind { CARD, MIRROR, INTERNAL, NONE }

    /**
     * Result of resolve. Every field starts at a value meaning nothing was found, so callers can
     * read any field whichever branch returned.
     */
    static final class Found {
        Kind kind = Kind.NONE;
        File dir;
        String label = "none";
        Playlist playlist = Playlist.empty();
        Settings settings = Settings.defaults();
        /** settings.json used for the content (card or internal), or null. */
        File settingsFile;
        /** Whether folder settings should outrank the remembered internal settings. */
        boolean settingsFromFolder() {
            // Depends on the origins set in settingsFor: "defaults" and "internal copy
            // (remembered)" mean no settings.json was read. Any other origin counts as folder
            // settings.
            return !settings.origin.equals("defaults") && !settings.origin.startsWith("internal copy");
        }
        /** Media discovered on the card that was used. */
        List<File> cardMedia = new ArrayList<>();
        /** All removable volumes seen, for the idle/chooser screen. */
        List<String> volumes = new ArrayList<>();
        /** settings.json from an IMD_SIGNAGE folder on a card that has no media. */
        File settingsOnlyCard;
        /** Version of the sync the internal copy came from. */
        String version = "";
    }

    /** Mounted removable volumes, primary storage excluded. */
    static List<File> removableRoots(Context ctx) {
        // Keyed by canonical path so a volume that enumerates under two names
        // appears once.
        Map<String, File> out = new LinkedHashMap<>();
        // Canonical paths of volumes that are not mounted; the fallback walks
        // must not re-add them.
        Set<String> skipCanon = new HashSet<>();

        // If the service is unavailable, only the directory walks and the external files dirs
        // supply roots.
        StorageManager sm = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
        if (sm != null) {
            for (StorageVolume v : sm.getStorageVolumes()) {
                File dir = volumeDir(v);
                String state = v.getState();
                boolean mounted = Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                // Unmounted volumes are recorded even when primary or non-removable, so an ejected
                // card's leftover mount point under /storage is not re-added by the walks below.
                if (dir != null && !mounted) skipCanon.add(canon(dir));
                // Skip primary, anything not removable, and anything not mounted.
                if (v.isPrimary() || !v.isRemovable() || !mounted || dir == null) continue;
                out.put(canon(dir), dir);
            }
        }

        // Fallback A: the direct children of /storage. Skip emulated/self
        // (internal) and any path we already have or recorded as unmounted.
        addChildren(out, skipCanon, new File("/storage"));
        // Fallback B: the usb_storage mount root some firmware uses.
        addChildren(out, skipCanon, new File("/mnt/usb_storage"));

        // Secondary app-specific external dirs: the volume root is the part
        // before /Android/data/. Index 0 is the primary storage.
        File[] extDirs = ctx.getExternalFilesDirs(null);
        if (extDirs != null) {
            for (int i = 1; i < extDirs.length; i++) {
                File d = extDirs[i];
                if (d == null) continue;
                String p = d.getAbsolutePath();
                int cut = p.indexOf("/Android/data/");
                // Requires a non-empty prefix. Example: /storage/ABCD-1234/Android/data/pkg/files
                // gives the root /storage/ABCD-1234.
                if (cut > 0) {
                    File root = new File(p.substring(0, cut));
                    out.put(canon(root), root);
                }
            }
        }
        // Insertion order is storage-manager volumes, then /storage, then /mnt/usb_storage, then
        // the external-dir roots. resolve plays the first root with media, so this order decides
        // which card wins.
        return new ArrayList<>(out.values());
    }

    private static void addChildren(Map<String, File> out, Set<String> skipCanon, File root) {
        File[] kids = root.listFiles();
        // listFiles gives null for a missing or unlistable root, so a mount directory this
        // firmware lacks is simply ignored.
        if (kids == null) return;
        for (File k : kids) {
            String n = k.getName();
            // These names are internal-storage aliases, not cards.
            if (n.equals("emulated") || n.equals("self") || n.equals("sdcard0")) continue;
            String c = canon(k);
            if (skipCanon.contains(c) || out.containsKey(c)) continue;
            // Only readable directories are kept, since a card root must be listed for media
            // later.
            if (k.isDirectory() && k.canRead()) out.put(c, k);
        }
    }

    private static File volumeDir(StorageVolume v) {
        // Older releases expose no public path, so reflection tries getPathFile and then getPath.
        // If getPath yields null, new File throws and is caught, giving null, and removableRoots
        // then skips the volume.
        if (Build.VERSION.SDK_INT >= 30) return v.getDirectory();
        try {
            Method m = StorageVolume.class.getMethod("getPathFile");
            return (File) m.invoke(v);
        } catch (Exception ignored) {
            try {
                Method m = StorageVolume.class.getMethod("getPath");
                String p = (String) m.invoke(v);
                return new File(p);
            } catch (Exception e) {
                return null;
            }
        }
    }

    private static String canon(File f) {
        // Canonical paths resolve symlinks, so two names for one mount share a key. The absolute
        // path is the fallback when resolving fails.
        try { return f.getCanonicalPath(); } catch (Exception e) { return f.getAbsolutePath(); }
    }

    /** Returns the IMD_SIGNAGE folder under root (case-insensitive), or null. */
    static File signageFolder(File root) {
        File direct = new File(root, FOLDER);
        // Trying the exact name first avoids listing the root in the usual case.
        if (direct.isDirectory()) return direct;
        File[] kids = root.listFiles();
        if (kids != null) {
            for (File k : kids) {
                // Locale.ROOT keeps locale-specific case rules from breaking the match. If several
                // case variants exist, the first in listing order wins.
                if (k.isDirectory() && k.getName().toUpperCase(Locale.ROOT).equals(FOLDER)) {
                    return k;
                }
            }
        }
        return null;
    }

    /**
     * Resolve content. A card replaces the internal copy entirely (never
     * merged): if a card carries media, that is the only content played.
     * The mirror/internal copies only matter when no such card is present.
     */
    static Found resolve(Context ctx, Mirror mirror) {
        Found f = new Found();
        // Read once and reused by every settingsFor call below.
        Map<String, Object> rememberedRaw = mirror.currentSettingsRaw();

        // 1. Removable cards. A card without media (in its IMD_SIGNAGE folder
        //    or at its root) is not played.
        for (File vol : removableRoots(ctx)) {
            f.volumes.add(vol.getAbsolutePath());
            File folder = signageFolder(vol);
            File dir = null;
            // The folder is checked before the root, so a card with media in both places plays the
            // folder.
            if (folder != null && !Playlist.mediaFiles(folder).isEmpty()) {
                dir = folder;
            } else if (!Playlist.mediaFiles(vol).isEmpty()) {
                dir = vol; // flat stick: media at the root
            }
            if (dir == null) {
                // Remember the first card folder that carries settings but no media.
                if (folder != null && f.settingsOnlyCard == null) {
                    File s = new File(folder, "settings.json");
                    if (s.isFile()) f.settingsOnlyCard = s;
                }
                continue; // nothing playable here; look on the next card
            }
            File cardSettings = new File(dir, "settings.json");
            // Example: a stick with video.mp4 at its root and a signage folder holding only
            // settings.json plays the root but takes its settings from the folder.
            if (!cardSettings.isFile() && dir == vol && folder != null) {
                File rootAlso = new File(folder, "settings.json"); // fallback: settings in the IMD_SIGNAGE folder
                if (rootAlso.isFile()) cardSettings = rootAlso;
            }
            f.kind = Kind.CARD;
            f.dir = dir;
            // Example: for a volume named ABCD-1234 this gives "card ABCD-1234/IMD_SIGNAGE", or
            // "card ABCD-1234 (root)" when playing the root.
            f.label = "card " + vol.getName() + (dir == vol ? " (root)" : "/" + dir.getName());
            f.settingsFile = cardSettings.isFile() ? cardSettings : null;
            f.settings = settingsFor(f.settingsFile, rememberedRaw, f.label);
            f.cardMedia = Playlist.mediaFiles(dir);
            // If the mirror already holds these same card files, play from the
            // local copy rather than re-reading the card.
            File copyDir = mirror.currentDir();
            // Only the media is taken from the mirror; the settings computed above still come from
            // the card.
            if (copyDir != null && mirrorMatches(Mirror.readIndex(copyDir), copyDir, f.cardMedia)) {
                f.playlist = Playlist.fromDir(copyDir, f.settings);
                f.label += " (playing from the internal copy)";
            } else {
                f.playlist = Playlist.fromDir(dir, f.settings);
            }
            // The first card with media ends the search, so volumes lists only the roots visited
            // up to and including this one.
            return f;
        }

        // 2. Internal copy (last card / sync) — only reached when no card has content.
        File mirrorDir = mirror.currentDir();
        // An empty mirror is passed over so primary storage gets its turn.
        if (mirrorDir != null && !Playlist.mediaFiles(mirrorDir).isEmpty()) {
            Mirror.Index idx = Mirror.readIndex(mirrorDir);
            f.kind = Kind.MIRROR;
            f.dir = mirrorDir;
            f.label = "internal copy of last "
                    + (idx.source.equals("sync") ? "sync (" + idx.label + ")" : "card");
            if (idx.source.equals("sync")) f.version = idx.version;
            // With a null file, the settings come from the remembered map or the defaults.
            f.settings = settingsFor(null, rememberedRaw, f.label);
            f.playlist = Playlist.fromDir(mirrorDir, f.settings);
            return f;
        }

        // 3. IMD_SIGNAGE on the unit's primary external storage.
        File s = signageFolder(Environment.getExternalStorageDirectory());
        if (s != null) {
            File sFile = new File(s, "settings.json");
            // Set even when the folder has no media, so step 4 can still use these settings.
            f.settingsFile = sFile.isFile() ? sFile : null;
            if (!Playlist.mediaFiles(s).isEmpty()) {
                f.kind = Kind.INTERNAL;
                f.dir = s;
                f.label = "unit storage " + s.getAbsolutePath();
                f.settings = settingsFor(f.settingsFile, rememberedRaw, f.label);
                f.playlist = Playlist.fromDir(s, f.settings);
                return f;
            }
        }

        // 4. Nothing — use any settings found along the way.
        f.settings = settingsFor(f.settingsOnlyCard != null ? f.settingsOnlyCard : f.settingsFile,
                rememberedRaw, "no content");
        return f;
    }

    /**
     * True only when the mirror is a copy of a card holding exactly these card
     * files, keyed by name with the size and mtime recorded at copy time, and
     * each copy on disk is still the recorded size.
     */
    static boolean mirrorMatches(Mirror.Index idx, File mirrorDir, List<File> cardFiles) {
        // Equal counts plus a by-name hit for every card file make the card and index name sets
        // match one to one. An empty card never matches.
        if (!idx.source.equals("card") || idx.files.size() != cardFiles.size() || cardFiles.isEmpty()) return false;
        for (File f : cardFiles) {
            Mirror.Entry e = idx.files.get(f.getName());
            // Example: card a.mp4 of 1000 bytes against index entry a.mp4 of 1000 bytes with the
            // same mtime passes this check. A changed mtime fails it.
            if (e == null || e.size != f.length() || e.mtime != f.lastModified()) return false;
            // A missing copy has length 0, so it fails unless the recorded size was 0. A copy
            // truncated to 500 bytes also fails.
            if (new File(mirrorDir, f.getName()).length() != e.size) return false;
        }
        return true;
    }

    private static Settings settingsFor(File file, Map<String, Object> remembered, String source) {
        if (file != null) {
            // Reading is capped at 256 KiB. A null result falls through as if the file were
            // absent.
            String text = FileOps.readText(file, 256 * 1024);
            if (text != null) return Settings.parse(text, file.getAbsolutePath());
        }
        if (remembered != null) {
            Settings s = Settings.fromMap(remembered);
            // This exact prefix is what settingsFromFolder tests, so changing it changes which
            // settings take precedence.
            s.origin = "internal copy (remembered)";
            return s;
        }
        Settings d = Settings.defaults();
        // Likewise matched exactly by settingsFromFolder.
        d.origin = "defaults";
        return d;
    }
}
