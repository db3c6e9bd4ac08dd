/*
 * Keeps the on-device copy of playback content as numbered generation directories and publishes a
 * new one only after it is complete. A Txn stages files by linking them from the base generation
 * captured at begin, or by copying or adopting new ones. commit then writes the index, renames the
 * stage directory to its gen- name under the Mirror lock, flips the pointer and prunes.
 * importFromCard and adoptSettingsCard compare signatures and digests stored in the index to
 * decide whether a card changes anything, then drive a Txn. Readers find the active generation
 * through currentDir, which falls back to the newest indexed generation when the pointer is
 * missing or stale.
 */
package com.renlenex.signage.core;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Internal-storage content mirror.
 *
 * Layout under {@code root}:
 * <pre>
 *   gen-&lt;millis&gt;/               &lt;- a COMPLETE, immutable generation
 *       &lt;file-1&gt; ... &lt;file-n&gt;
 *       settings.json              &lt;- settings in effect when imported
 *       .index.json                &lt;- provenance + per-file size/mtime/sha256
 *   current                        &lt;- text file naming the active generation
 * </pre>
 *
 * An update is built in {@code stage-&lt;millis&gt;}, then renamed to its
 * {@code gen-} name, then {@code current} is rewritten atomically. A reader
 * therefore always sees one complete generation. Files identical (by
 * size+mtime) to the previous generation are linked rather than re-copied,
 * so settings-only changes cost a few hard links.
 */
public final class Mirror {

    /**
     * The presence of this index is what marks a gen- directory as complete, since commit writes
     * it before renaming.
     */
    public static final String INDEX = ".index.json";

    private static final String POINTER = "current";

    private final File root;

    public Mirror(File root) {
        this.root = root;
    }

    public File root() {
        return root;
    }

    /** Drop any half-finished staging dirs left by a crash mid-update. */
    public synchronized void cleanupStale() {
        // Must run before any Txn is begun: a live staging directory has the same stage- prefix
        // and would be deleted.
        root.mkdirs();
        final File[] entries = root.listFiles();
        if (entries == null) {
            return;
        }
        for (File entry : entries) {
            final String name = entry.getName();
            if (name.startsWith("stage-") || name.endsWith(".tmp")) {
                SLog.i("mirror: removing unfinished " + name);
                FileOps.deleteTree(entry);
            }
        }
    }

    /** Directory of the active generation, or null when never imported. */
    public synchronized File currentDir() {
        // The pointer is read with a 256-character cap. It is accepted only if it names a gen-
        // directory holding an index, so a truncated or hand-edited pointer falls through to the
        // scan below.
        final String name = FileOps.readText(new File(root, POINTER), 256);
        if (name != null) {
            final String trimmed = name.trim();
            final File dir = new File(root, trimmed);
            if (trimmed.startsWith("gen-") && dir.isDirectory() && new File(dir, INDEX).isFile()) {
                return dir;
            }
        }
        // Fallback: newest valid gen-* (covers a crash between rename and
        // pointer update — the index still knows what is complete).
        File best = null;
        final File[] entries = root.listFiles();
        if (entries == null) {
            return null;
        }
        for (File entry : entries) {
            // Names are compared as strings, which orders gen-<millis> by time while the stamps
            // have the same number of digits. Directories without an index are never chosen.
            if (entry.getName().startsWith("gen-")
                && entry.isDirectory()
                && new File(entry, INDEX).isFile()
                && (best == null || entry.getName().compareTo(best.getName()) > 0)) {
                best = entry;
            }
        }
        return best;
    }

    /** Parsed index of the active generation; an empty index if none. */
    public synchronized Index currentIndex() {
        return readIndex(currentDir());
    }

    /**
     * Static and unlocked, so it can read any generation directory, including the base a Txn
     * captured. Missing strings become "" and a missing created becomes 0. A null dir or an
     * unreadable file yields an empty index.
     */
    public static Index readIndex(File dir) {
        final Index index = new Index();
        if (dir == null) {
            return index;
        }
        final String text = FileOps.readText(new File(dir, INDEX), 4 * 1024 * 1024);
        if (text == null) {
            return index;
        }
        try {
            final Map<String, Object> object = Json.parseObject(text);
            index.source = nz(Json.str(object, "source"));
            index.signature = nz(Json.str(object, "signature"));
            index.label = nz(Json.str(object, "label"));
            index.version = nz(Json.str(object, "version"));
            index.settingsCard = nz(Json.str(object, "settings_card"));
            final Long created = Json.lng(object, "created");
            index.created = created == null ? 0 : created;
            final Map<String, Object> files = Json.obj(object.get("files"));
            if (files != null) {
                for (Map.Entry<String, Object> e : files.entrySet()) {
                    final Map<String, Object> fo = Json.obj(e.getValue());
                    if (fo != null) {
                        index.files.put(e.getKey(), Entry.fromMap(e.getKey(), fo));
                    }
                }
            }
        } catch (IllegalArgumentException bad) {
            SLog.w("mirror: bad index in " + dir + ": " + bad.getMessage());
        }
        return index;
    }

    /** Raw settings.json of the active generation, or null. */
    public synchronized Map<String, Object> currentSettingsRaw() {
        final File dir = currentDir();
        if (dir == null) {
            return null;
        }
        // Returns null both when the active generation has no settings.json and when its text does
        // not parse, so callers cannot tell the two apart.
        final String text = FileOps.readText(new File(dir, "settings.json"), 256 * 1024);
        if (text == null) {
            return null;
        }
        try {
            return Json.parseObject(text);
        } catch (IllegalArgumentException bad) {
            return null;
        }
    }

    /** Start staging a new generation. Call {@link Txn#commit} or abort. */
    public Txn begin() throws IOException {
        // Not synchronized. Each call creates a new stage- directory, which lingers until
        // cleanupStale if neither commit nor abort is called.
        return new Txn();
    }

    /** Delete every generation except {@code keep} and {@code retain}. */
    private void prune(File keep, File retain) {
        final File[] entries = root.listFiles();
        if (entries == null) {
            return;
        }
        for (File entry : entries) {
            // Generations are matched by directory name only. A null keep or retain protects
            // nothing, so after a first import only the new generation survives.
            if (entry.getName().startsWith("gen-") && !sameFile(entry, keep) && !sameFile(entry, retain)) {
                FileOps.deleteTree(entry);
            }
        }
    }

    private static boolean sameFile(File a, File b) {
        return a != null && b != null && a.getName().equals(b.getName());
    }

    /**
     * Mirror a set of card files into a new generation.
     *
     * @param sourcePath  where the files were found (stored as the label)
     * @param cardFiles   candidate media files on the card
     * @param settings    settings.json on the card, or null
     * @param freeReserveBytes  storage that must stay free after copying
     */
    public Result importFromCard(String sourcePath, List<File> cardFiles, File settings, long freeReserveBytes) {
        // An empty list means the card carries no media, so it is treated as a settings-only card
        // and the current media are kept.
        if (cardFiles.isEmpty()) {
            return adoptSettingsCard(sourcePath, settings);
        }
        final Result result = new Result();

        // Signature: names + sizes + mtimes + settings hash.
        final StringBuilder sig = new StringBuilder("card\n");
        // Each file is listed as name|size|mtime in the given list order, followed by the SHA-256
        // hex of settings.json, or "-" when absent. For a single 10-byte "a.png", the signature
        // starts "card\na.png|10|".
        for (File file : cardFiles) {
            sig.append(file.getName()).append('|')
               .append(file.length()).append('|')
               .append(file.lastModified()).append('\n');
        }
        final String settingsText = settings == null ? null : FileOps.readText(settings, 256 * 1024);
        sig.append("settings:")
           .append(settingsText == null ? "-" : FileOps.hex(FileOps.sha256().digest(bytes(settingsText))));

        // The check below sorts both sides, so it ignores list order and looks only at media. It
        // applies only when the active generation came from a card and this card has no settings
        // file.
        final Index current = currentIndex();
        // Same media from a card and no settings file on it: nothing to do.
        if (current.source.equals("card") && mediaSig(current).equals(mediaSig(cardFiles))
            && settingsText == null) {
            result.ok = true;
            result.message = "no change";
            return result;
        }
        // The exact signature also covers the settings digest, so a card whose settings.json
        // changed falls through to build a new generation.
        if (current.signature.equals(sig.toString())) {
            result.ok = true;
            result.message = "no change";
            return result;
        }

        // Free-space preflight (only counts bytes that actually need copying).
        long needed = 0;
        // A file needs copying unless the active index has it with the same size and mtime. For
        // example, 300 MiB of changed files reports "300 MB", since >> 20 converts bytes to MiB.
        for (File file : cardFiles) {
            final Entry prior = current.files.get(file.getName());
            final boolean reuse = prior != null && prior.size == file.length() && prior.mtime == file.lastModified();
            if (!reuse) {
                needed += file.length();
            }
        }
        // A usable-space reading of 0 skips this check, and the copy is attempted anyway.
        if (root.getUsableSpace() > 0 && root.getUsableSpace() < needed + freeReserveBytes) {
            result.message = "not enough internal storage to mirror (" + (needed >> 20) + " MB needed)";
            return result;
        }

        Txn txn = null;
        try {
            txn = begin();
            for (File file : cardFiles) {
                final Entry entry = new Entry();
                entry.name = file.getName();
                entry.size = file.length();
                entry.mtime = file.lastModified();
                // Reuse is decided against the base captured by the Txn rather than the index read
                // above. It also requires the base file on disk to still have the recorded length.
                final Entry prior = txn.baseIndex().files.get(entry.name);
                final File basePart = txn.baseDir() == null ? null : new File(txn.baseDir(), entry.name);
                if (prior != null && prior.size == entry.size && prior.mtime == entry.mtime
                    && basePart != null && basePart.length() == entry.size) {
                    txn.keep(prior);
                } else {
                    txn.copyIn(file, entry);
                }
            }
            if (settingsText != null) {
                txn.writeSettings(settingsText);
            } else {
                txn.keepSettings();
            }
            // A full card import supersedes any settings card adopted earlier.
            txn.settingsCard = "";
            txn.commit("card", sig.toString(), sourcePath, "");
            result.ok = true;
            result.changed = true;
            result.transferred = txn.transferred;
            result.linked = txn.linked;
        } catch (IOException io) {
            // abort deletes the staging directory. ok stays false, and the exception message
            // becomes the result message.
            if (txn != null) {
                txn.abort();
            }
            result.message = io.getMessage();
        }
        return result;
    }

    /**
     * Settings-only card: keep the current media, write the new settings.json
     * and record its digest so the same card is not adopted twice.
     */
    private Result adoptSettingsCard(String sourcePath, File settings) {
        final Result result = new Result();
        final String settingsText = settings == null ? null : FileOps.readText(settings, 256 * 1024);
        if (settingsText == null) {
            result.ok = true;
            result.message = "no change";
            return result;
        }
        final String digest = FileOps.hex(FileOps.sha256().digest(bytes(settingsText)));
        final Index current = currentIndex();
        // An empty recorded value never equals a hex digest, so the first settings card after a
        // full import is always adopted.
        if (current.settingsCard.equals(digest)) {
            result.ok = true;
            result.message = "no change";
            return result;
        }

        Txn txn = null;
        try {
            txn = begin();
            final Index base = txn.baseIndex();
            // Every base file is linked forward unchanged, so only settings.json differs from the
            // base generation.
            for (Entry entry : base.files.values()) {
                txn.keep(entry);
            }
            txn.writeSettings(settingsText);
            txn.settingsCard = digest;
            // If the base has a source, its source and label carry over and the digest is appended
            // to its signature. Otherwise the generation is recorded as source "card", labelled
            // with sourcePath, with signature "card\nsettings card:<digest>".
            final boolean reuse = txn.baseDir() != null && !base.source.isEmpty();
            txn.commit(
                reuse ? base.source : "card",
                (reuse ? base.signature : "card") + "\nsettings card:" + digest,
                reuse ? base.label : sourcePath,
                base.version);
            result.ok = true;
            result.changed = true;
            result.linked = txn.linked;
            result.message = "settings adopted";
        } catch (IOException io) {
            if (txn != null) {
                txn.abort();
            }
            result.message = io.getMessage();
        }
        return result;
    }

    /**
     * Both overloads build the same sorted name|size|mtime text, so an index and a file list
     * holding the same media give equal strings in any order.
     */
    private static String mediaSig(Index index) {
        final List<String> parts = new ArrayList<>();
        for (Entry e : index.files.values()) {
            parts.add(e.name + "|" + e.size + "|" + e.mtime);
        }
        final String[] sorted = parts.toArray(new String[0]);
        Arrays.sort(sorted);
        return Arrays.toString(sorted);
    }

    private static String mediaSig(List<File> files) {
        final List<String> parts = new ArrayList<>();
        for (File file : files) {
            parts.add(file.getName() + "|" + file.length() + "|" + file.lastModified());
        }
        final String[] sorted = parts.toArray(new String[0]);
        Arrays.sort(sorted);
        return Arrays.toString(sorted);
    }

    /**
     * UTF-8 is a required charset on every Java platform, so the catch branch only converts the
     * checked exception.
     */
    private static byte[] bytes(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /** One file's record. */
    public static final class Entry {
        /**
         * The file name inside the generation. It is the key in the index's files map and is not
         * written inside the per-file object.
         */
        public String name;
        /**
         * An index entry without a size reads back as -1, which no File.length() returns, so such
         * a file is always copied again.
         */
        public long size;
        /**
         * 0 means unknown; toMap omits it, and fromMap restores a missing mtime as 0.
         */
        public long mtime;
        public String sha256;
        public String url;

        Map<String, Object> toMap() {
            final Map<String, Object> object = new LinkedHashMap<>();
            object.put("size", size);
            if (mtime != 0) {
                object.put("mtime", mtime);
            }
            if (sha256 != null) {
                object.put("sha256", sha256);
            }
            if (url != null) {
                object.put("url", url);
            }
            return object;
        }

        static Entry fromMap(String name, Map<String, Object> object) {
            final Entry entry = new Entry();
            entry.name = name;
            final Long size = Json.lng(object, "size");
            entry.size = size == null ? -1 : size;
            final Long mtime = Json.lng(object, "mtime");
            entry.mtime = mtime == null ? 0 : mtime;
            entry.sha256 = Json.str(object, "sha256");
            entry.url = Json.str(object, "url");
            return entry;
        }
    }

    /** The parsed index of a generation (or an empty one). */
    public static final class Index {
        public String source = "";
        /**
         * Compared verbatim against the next card's signature to detect an unchanged card.
         */
        public String signature = "";
        public String label = "";
        public String version = "";
        /** Digest of the last settings.json adopted from a settings card. */
        public String settingsCard = "";
        public long created;
        public final Map<String, Entry> files = new LinkedHashMap<>();
    }

    /** Outcome of an import or sync attempt. */
    public static final class Result {
        public boolean ok;
        public boolean changed;
        public int transferred;
        public int linked;
        public String message = "";
        public int httpStatus;
        public String noticeId;
        public String version;
        public String screenName;
        public String noticeText;
        public int noticeSeconds;
        public boolean unlinked;
        public boolean noticeClear;
        public boolean noShow;
        public int syncMinutes;

        @Override
        public String toString() {
            return (ok ? (changed ? "updated" : "unchanged") : "failed")
                + " (" + transferred + " copied, " + linked + " kept)"
                + (message.isEmpty() ? "" : ": " + message);
        }
    }

    /** An in-progress generation. */
    public final class Txn {
        /** The staging directory. */
        public final File dir;
        /** Settings card digest recorded in the index on commit. */
        String settingsCard;
        /**
         * Counts of files copied or adopted versus files linked from the base, reported back
         * through Result.
         */
        int transferred;
        int linked;
        /**
         * Only files recorded here appear in the committed index; settings.json and anything else
         * placed in dir are not listed.
         */
        final Map<String, Entry> entries = new LinkedHashMap<>();
        private final Index baseIndex;
        private final File base;
        private boolean settingsWritten;

        /**
         * The stamp is bumped until neither stage-<stamp> nor gen-<stamp> exists, so the gen- name
         * that commit renames to was free when staging began. If stage-1000 exists, 1001 is tried
         * next.
         */
        Txn() throws IOException {
            root.mkdirs();
            long stamp = System.currentTimeMillis();
            File candidate = new File(root, "stage-" + stamp);
            while (candidate.exists() || new File(root, "gen-" + stamp).exists()) {
                stamp++;
                candidate = new File(root, "stage-" + stamp);
            }
            this.dir = candidate;
            if (!dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            // The base directory and its index are captured once here, so later keep calls link
            // from this directory even if the pointer changes meanwhile. The settings card digest
            // is inherited unless the caller overwrites it.
            this.base = currentDir();
            this.baseIndex = readIndex(base);
            this.settingsCard = baseIndex.settingsCard;
        }

        public Index baseIndex() {
            return baseIndex;
        }

        public File baseDir() {
            return base;
        }

        /** Reuse a file untouched from the previous generation (hard link). */
        public void keep(Entry prior) throws IOException {
            // Precondition: the base generation holds prior.name. The length check after linking
            // or copying catches a base file that no longer matches its recorded size.
            final File from = new File(base, prior.name);
            final File to = new File(dir, prior.name);
            FileOps.linkOrCopy(from, to);
            if (to.length() != prior.size) {
                throw new IOException("kept file changed size: " + prior.name);
            }
            entries.put(prior.name, prior);
            linked++;
        }

        /** Copy a card file into the generation. */
        public void copyIn(File source, Entry entry) throws IOException {
            // Copying to a .part name and then renaming means the final name appears only once the
            // data is complete.
            final File part = new File(dir, entry.name + ".part");
            FileOps.copy(source, part);
            final File finalPart = new File(dir, entry.name);
            FileOps.renameReplace(part, finalPart);
            entries.put(entry.name, entry);
            transferred++;
        }

        /**
         * The partial-file path for a download: write there, then call
         * {@link #adopt}.
         */
        public File partFile(String name) {
            return new File(dir, name + ".part");
        }

        public void adopt(File partFile, Entry entry) throws IOException {
            // Precondition: partFile has been fully written, normally at the path from
            // partFile(name). The rename makes it visible under entry.name.
            FileOps.renameReplace(partFile, new File(dir, entry.name));
            entries.put(entry.name, entry);
            transferred++;
        }

        public void writeSettings(String settingsJson) throws IOException {
            FileOps.writeAtomic(new File(dir, "settings.json"), settingsJson);
            settingsWritten = true;
        }

        /**
         * Copies, rather than links, the base settings.json. With no base, or no settings there,
         * the new generation has none and hasSettings stays false.
         */
        public void keepSettings() throws IOException {
            if (base == null) {
                return;
            }
            final File baseSettings = new File(base, "settings.json");
            if (baseSettings.isFile()) {
                FileOps.copy(baseSettings, new File(dir, "settings.json"));
                settingsWritten = true;
            }
        }

        public boolean hasSettings() {
            return settingsWritten;
        }

        /** Atomically publish this generation. Returns once it is active. */
        public void commit(String source, String signature, String label, String version) throws IOException {
            final Map<String, Object> object = new LinkedHashMap<>();
            object.put("source", source);
            object.put("signature", signature);
            object.put("label", label == null ? "" : label);
            object.put("version", version == null ? "" : version);
            if (settingsCard != null && !settingsCard.isEmpty()) {
                object.put("settings_card", settingsCard);
            }
            object.put("created", System.currentTimeMillis());
            final Map<String, Object> files = new LinkedHashMap<>();
            for (Entry entry : entries.values()) {
                files.put(entry.name, entry.toMap());
            }
            object.put("files", files);
            // The index is written inside the stage directory before the rename, so a gen-
            // directory never exists without its index.
            FileOps.writeAtomic(new File(dir, INDEX), Json.write(object));

            // Holding the Mirror lock serialises the rename, pointer write and prune with the
            // synchronized readers, so currentDir never observes them half done. The stage name
            // maps directly: stage-1001 becomes gen-1001.
            synchronized (Mirror.this) {
                final String genName = "gen-" + dir.getName().substring("stage-".length());
                final File target = new File(root, genName);
                if (!dir.renameTo(target)) {
                    throw new IOException("cannot finish generation " + target);
                }
                // The pointer flip is the switch-over point: before it the
                // old set is current, after it the new set is.
                FileOps.writeAtomic(new File(root, POINTER), genName);
                // The just-superseded generation stays as a backup;
                // everything older goes.
                prune(target, base);
            }
        }

        public void abort() {
            // Removes the staging directory with everything staged so far; the active generation
            // and the pointer are untouched.
            FileOps.deleteTree(dir);
        }
    }
}
