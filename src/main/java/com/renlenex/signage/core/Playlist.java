/*
 * Builds the list of what to show from a directory. mediaFiles picks the non-empty candidate files
 * and sorts them by name, fromDir turns each into an Item with a resolved duration, and signature
 * joins each item's path, size, date and duration so callers can compare two lists and detect a
 * change. The list cannot be modified once built.
 */
package com.renlenex.signage.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The list of what to show, with durations resolved from settings and files on disk. */

public final class Playlist {

    /** One thing to show, with its size and date (both used to tell whether anything changed). */
    public static final class Item {
        public final File file;
        public final MediaFiles.Kind kind;
        public final long durationMs;
        /** read once at creation */
        public final long size, mtime;

        Item(File f, MediaFiles.Kind k, long durationMs) {
            file = f; kind = k; this.durationMs = durationMs;
            // Size and date are read at construction, so the signature reflects the files as they
            // were when the list was built.
            size = f.length(); mtime = f.lastModified();
        }

        public String name() { return file.getName(); }
    }

    public final List<Item> items;

    /**
     * Wraps the given list without copying; the only callers pass lists they have just built.
     */
    private Playlist(List<Item> items) { this.items = Collections.unmodifiableList(items); }

    public static Playlist empty() { return new Playlist(new ArrayList<Item>()); }

    /** the accepted files in the directory, in the order they are shown (natural sort) */
    public static List<File> mediaFiles(File dir) {
        List<File> out = new ArrayList<>();
        if (dir == null) return out;
        // listFiles returns null for a directory that does not exist or cannot be read, and that
        // gives an empty result.
        File[] all = dir.listFiles();
        if (all == null) return out;
        List<String> names = new ArrayList<>();
        for (File f : all) {
            String n = f.getName();
            if (!MediaFiles.isCandidate(n) || !f.isFile()) continue;
            // Zero-length files are skipped, for example a file that is still being written.
            if (f.length() <= 0) { SLog.d("skip empty file " + f); continue; }
            names.add(n);
        }
        // Sorted with MediaFiles.NATURAL on the bare names, then turned back into files inside
        // dir.
        Collections.sort(names, MediaFiles.NATURAL);
        for (String n : names) out.add(new File(dir, n));
        return out;
    }

    /**
     * Build the list: every file gets the default duration from the settings; a picture may
     * override it in its name, capped at one day. Every item lasts at least one second.
     */
    public static Playlist fromDir(File dir, Settings settings) {
        List<Item> items = new ArrayList<>();
        for (File f : mediaFiles(dir)) {
            MediaFiles.Kind kind = MediaFiles.kindOf(f.getName());
            double sec = settings.seconds;
            double override = MediaFiles.durationOverride(f.getName());
            // Only images take the override from their name, and it is capped at 86400 s; other
            // kinds always use settings.seconds.
            if (override > 0 && kind == MediaFiles.Kind.IMAGE) sec = Math.min(override, 86_400);
            // Converted to ms with a floor of one second: settings.seconds of 0.2 gives 200 ms,
            // which is raised to 1000.
            items.add(new Item(f, kind, Math.max(1000, Math.round(sec * 1000))));
        }
        return new Playlist(items);
    }

    public boolean isEmpty() { return items.isEmpty(); }

    public int size() { return items.size(); }

    public int count(MediaFiles.Kind kind) {
        int n = 0;
        for (Item i : items) if (i.kind == kind) n++;
        return n;
    }

    /** a string that changes whenever the list changes */
    public String signature() {
        StringBuilder sb = new StringBuilder();
        // One line per item in list order, so reordering, a change in size or date, or a new
        // duration each change the string.
        for (Item i : items)
            sb.append(i.file.getAbsolutePath()).append('|').append(i.size)
                    .append('|').append(i.mtime).append('|').append(i.durationMs).append('\n');
        return sb.toString();
    }
}
