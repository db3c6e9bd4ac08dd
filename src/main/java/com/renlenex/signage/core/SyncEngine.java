package com.renlenex.signage.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The pull half of sync: fetch the manifest, validate it strictly, mirror the file set (reusing
 * unchanged files instead of re-downloading them), then have the Mirror commit the result. Every
 * failure aborts the transaction instead of committing it.
 */
public final class SyncEngine {
    /**
     * Cap for manifest and check-in bodies passed to fetchSmall: 1 << 20 is 1,048,576 bytes.
     */
    private static final int MANIFEST_MAX = 1 << 20;
    /**
     * Largest number of file entries parseManifest accepts, so a manifest with 501 entries fails
     * before any entry is parsed.
     */
    private static final int MAX_FILES = 500;
    /**
     * Per-file byte cap of 4,294,967,296 bytes. The 1L makes the shift a long shift; an int 1 <<
     * 32 would wrap back to 1.
     */
    private static final long MAX_FILE = 1L << 32;

    /**
     * Every member is static, so the class is never instantiated.
     */
    private SyncEngine() {
    }

    /** True when the URL names something the engine is allowed to fetch: https, or loopback http. */
    public static boolean urlAllowed(String url) {
        // Null goes straight to false instead of failing in trim().
        if (url == null) {
            return false;
        }
        try {
            // Surrounding whitespace is ignored. Strings that do not parse as a URL land in the
            // catch and give false.
            URL parsed = new URL(url.trim());
            String scheme = parsed.getProtocol().toLowerCase(Locale.ROOT);
            // Lower-casing lets "LOCALHOST" match the loopback check below.
            String host = parsed.getHost() == null ? "" : parsed.getHost().toLowerCase(Locale.ROOT);
            if (host.isEmpty()) {
                return false;
            }
            if (scheme.equals("https")) {
                return true;
            }
            if (scheme.equals("http")) {
                return host.equals("127.0.0.1") || host.equals("localhost");
            }
            return false;
        } catch (MalformedURLException ex) {
            return false;
        }
    }

    /** The URL reduced to scheme, host and port, for logs and status lines. */
    public static String redact(String url) {
        // Blank input gives an empty string, and input that will not parse gives "?", so the raw
        // text never reaches the log.
        if (url == null || url.trim().isEmpty()) {
            return "";
        }
        try {
            URL parsed = new URL(url.trim());
            return parsed.getProtocol() + "://" + parsed.getHost()
                    + (parsed.getPort() >= 0 ? ":" + parsed.getPort() : "") + "/...";
        } catch (MalformedURLException ex) {
            return "?";
        }
    }

    /** The bare host of a URL (with port when present). Empty when it will not parse. */
    public static String host(String url) {
        // A null url throws NullPointerException in trim(), which the RuntimeException branch
        // turns into "".
        try {
            URL parsed = new URL(url.trim());
            return parsed.getHost() + (parsed.getPort() >= 0 ? ":" + parsed.getPort() : "");
        } catch (MalformedURLException | RuntimeException ex) {
            return "";
        }
    }

    /**
     * A safe local file name from the manifest: no path parts, no reserved characters, and only names
     * that MediaFiles accepts as candidates. Null when the name is unusable.
     */
    public static String safeName(String name) {
        // A missing name is unusable.
        if (name == null) {
            return null;
        }
        // The trimmed form is the one checked and returned, so " a.mp4 " comes back as "a.mp4".
        name = name.trim();
        // Names over 128 characters, or holding a path separator, a colon or ".." anywhere, are
        // refused; even "a..b.mp4" is refused.
        if (name.isEmpty() || name.length() > 128 || name.contains("/") || name.contains("\\")
                || name.contains("..") || name.contains(":")) {
            return null;
        }
        for (int i = 0, l = name.length(); i < l; i++) {
            char c = name.charAt(i);
            // Control characters below 0x20 and the reserved characters * ? " < > | are refused,
            // so "clip?.mp4" gives null.
            if (c < 0x20 || c == '*' || c == '?' || c == '"' || c == '<' || c == '>' || c == '|') {
                return null;
            }
        }
        // The last gate is MediaFiles.isCandidate; a name that passes every check above can still
        // give null here.
        return MediaFiles.isCandidate(name) ? name : null;
    }

    /** One file named by the manifest. */
    static final class Item {
        /**
         * Checked by safeName, so never null in a parsed manifest.
         */
        String name;
        /**
         * Absolute URL after resolving against the sync URL, and accepted by urlAllowed.
         */
        String url;
        /**
         * Null when the manifest gives no hash; otherwise 64 lower-case hex digits.
         */
        String sha256;
        /**
         * -1 means no size was given. A negative manifest size is stored too, and acts the same,
         * because every check tests size >= 0.
         */
        long size = -1;
    }

    /** The validated manifest. */
    static final class Manifest {
        /**
         * Empty when the manifest has no version. An empty version rules out hash-less reuse in
         * reusable().
         */
        String version = "";
        String screenName;
        /**
         * The manifest's own settings; run() merges them over the local settings.
         */
        Map<String, Object> settings;
        String noticeId;
        String noticeText;
        /**
         * Set only when a notice is present, and then clamped to 1..600.
         */
        int noticeSeconds;
        boolean noticeClear;
        /**
         * Keeps manifest order. No two names are equal ignoring case.
         */
        final List<Item> files = new ArrayList<>();
    }

    /**
     * The manifest lists no files. Carries the parsed manifest so the sync result can still take its
     * version and notice.
     */
    static final class NoShowException extends IOException {
        /**
         * Lets run() report version, screen name and notice while keeping the current content.
         */
        final Manifest manifest;

        NoShowException(Manifest manifest) {
            super("manifest lists no files; keeping the current content");
            this.manifest = manifest;
        }
    }

    /** A non-200 answer, kept apart from other I/O errors so the caller can read the status code. */
    public static final class HttpStatusException extends IOException {
        /**
         * The raw HTTP status, such as 404 or 410.
         */
        public final int code;

        HttpStatusException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Fetch the manifest from the sync URL itself. */
    public static Mirror.Result run(Mirror mirror, String syncUrl, Map<String, Object> localSettings,
            String userAgent, long minFree) {
        // Both the manifest and the relative file URLs use the same URL.
        return run(mirror, syncUrl, syncUrl, localSettings, userAgent, minFree);
    }

    /**
     * One sync round. The manifest is fetched from {@code fetchUrl}; relative file URLs in it are
     * resolved against {@code syncUrl}. Nothing is committed unless every file was kept or downloaded
     * and verified.
     */
    public static Mirror.Result run(Mirror mirror, String syncUrl, String fetchUrl,
            Map<String, Object> localSettings, String userAgent, long minFree) {
        // One result object is returned on every path. Failure paths set only message and the
        // fields gathered so far; ok and changed stay at their defaults.
        Mirror.Result result = new Mirror.Result();
        // The message says https, though loopback http also passes urlAllowed.
        if (!urlAllowed(syncUrl) || !urlAllowed(fetchUrl)) {
            result.message = "sync_url must be https";
            return result;
        }
        // Stays null until begin(), so the catch aborts only a transaction that exists.
        Mirror.Txn txn = null;
        try {
            String text;
            try {
                // fetchSmall returns only on a 200 answer, capped at MANIFEST_MAX bytes; the bytes
                // are decoded as UTF-8.
                text = new String(fetchSmall(fetchUrl, userAgent, MANIFEST_MAX), "UTF-8");
            } catch (HttpStatusException ex) {
                // Status 410 is recorded as unlinked. The rethrow reaches the outer catch, which
                // sets the message.
                result.httpStatus = ex.code;
                result.unlinked = ex.code == 410;
                throw ex;
            }
            result.httpStatus = 200;
            Manifest manifest;
            try {
                // Relative file URLs are resolved against syncUrl, not fetchUrl.
                manifest = parseManifest(text, syncUrl);
            } catch (NoShowException ex) {
                // The notice and version are copied before the rethrow, so a no-show round still
                // reports them.
                info(result, ex.manifest);
                result.noShow = true;
                throw ex;
            }
            info(result, manifest);
            Map<String, Object> merged = Settings.merge(localSettings, manifest.settings);
            String settingsJson = Json.write(merged);
            // The signature covers every file entry and the merged settings, so any change to them
            // starts a new round.
            String sig = "sync\n" + syncUrl + "\n" + manifest.version + "\n";
            for (Item it : manifest.files) {
                sig += it.name + "|" + it.url + "|" + it.sha256 + "|" + it.size + "\n";
            }
            // TreeMap: sorted keys keep the signature independent of map order.
            sig += "settings:" + Json.write(new TreeMap<>(merged));
            Mirror.Index base = mirror.currentIndex();
            // Matching signatures end the round without a transaction, so nothing is written.
            if (base.signature.equals(sig)) {
                result.ok = true;
                result.message = "up to date (version " + (manifest.version.isEmpty() ? "-" : manifest.version) + ")";
                return result;
            }

            // The transaction starts only once the signature has changed.
            txn = mirror.begin();
            // Directory holding the files the transaction starts from; may be null.
            File baseDir = txn.baseDir();
            // Each entry is either kept or downloaded. Any exception from keep or download aborts
            // the whole transaction in the catch.
            for (Item item : manifest.files) {
                // The lookup uses the exact name, so a file renamed only in letter case is
                // downloaded again.
                Mirror.Entry prior = txn.baseIndex().files.get(item.name);
                File existing = prior == null || baseDir == null ? null : new File(baseDir, item.name);
                if (prior != null && baseDir != null && reusable(prior, item, base, manifest, existing)) {
                    // A stored hash is overwritten only by a hash from the manifest. The URL is
                    // always refreshed, so the next hash-less reuse check compares against the
                    // current URL.
                    if (item.sha256 != null) {
                        prior.sha256 = item.sha256;
                    }
                    prior.url = item.url;
                    txn.keep(prior);
                } else {
                    download(txn, item, userAgent, minFree, mirror.root());
                }
            }
            // Written inside the transaction, so the settings and the files are committed or
            // aborted together.
            txn.writeSettings(settingsJson);
            // Only the host is recorded, without port.
            String syncHost = new URL(syncUrl).getHost();
            // The source "sync" and the version are what reusable() later reads from base.source
            // and base.version.
            txn.commit("sync", sig, syncHost, manifest.version);
            result.ok = true;
            result.changed = true;
            // Byte and link counts are taken from the transaction after the commit.
            result.transferred = txn.transferred;
            result.linked = txn.linked;
            result.message = "version " + (manifest.version.isEmpty() ? "-" : manifest.version)
                    + ", " + manifest.files.size() + " files";
            return result;
        } catch (IOException | RuntimeException ex) {
            if (txn != null) {
                txn.abort();
            }
            // Status and no-show messages are shown as they are. Any other error is prefixed with
            // its class, e.g. "SocketTimeoutException: Read timed out".
            result.message = ex instanceof HttpStatusException || ex instanceof NoShowException
                    ? ex.getMessage() : ex.getClass().getSimpleName() + ": " + ex.getMessage();
            return result;
        }
    }

    /** Copies the manifest's reportable fields into the result. */
    private static void info(Mirror.Result result, Manifest manifest) {
        result.version = manifest.version;
        result.screenName = manifest.screenName;
        result.noticeId = manifest.noticeId;
        result.noticeText = manifest.noticeText;
        result.noticeSeconds = manifest.noticeSeconds;
        result.noticeClear = manifest.noticeClear;
        if (manifest.settings != null) {
            // sync_minutes is taken only in 1..10080 (7 × 24 × 60, one week); 0 or 20000 leaves
            // result.syncMinutes untouched.
            Long minutes = Json.lng(manifest.settings, "sync_minutes");
            if (minutes != null && minutes >= 1 && minutes <= 10080) {
                result.syncMinutes = minutes.intValue();
            }
        }
    }

    /**
     * The sync URL with "d", "a", "v", "st" and "fm" query parameters appended. Null or empty values
     * are left out, and {@code fm} only when {@code frameMs} is not negative. A fragment stays at the
     * end. Returns the URL unchanged when there is nothing to add.
     */
    public static String checkInUrl(String syncUrl, String deviceId, String accountId, String version,
            String status, long frameMs) {
        // The trimmed copy is used for building. When nothing is added, the original untrimmed
        // syncUrl is returned.
        String url = syncUrl.trim();
        String fragment = "";
        // The fragment is split off so the parameters land before "#".
        int hash = url.indexOf('#');
        if (hash >= 0) {
            fragment = url.substring(hash);
            url = url.substring(0, hash);
        }
        StringBuilder query = new StringBuilder();
        add(query, "d", deviceId);
        add(query, "a", accountId);
        add(query, "v", version);
        add(query, "st", status);
        // A negative frameMs means no frame time, and the parameter is left out.
        if (frameMs >= 0) {
            add(query, "fm", String.valueOf(frameMs));
        }
        if (query.length() == 0) {
            return syncUrl;
        }
        char join;
        if (url.indexOf('?') < 0) {
            join = '?';
        } else if (url.endsWith("?") || url.endsWith("&")) {
            join = 0;
        } else {
            join = '&';
        }
        StringBuilder out = new StringBuilder(url);
        if (join != 0) {
            out.append(join);
        }
        out.append(query).append(fragment);
        return out.toString();
    }

    /**
     * Null or empty values add nothing. An "&" goes only between parameters, never first.
     */
    private static void add(StringBuilder query, String key, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(key).append('=').append(enc(value));
    }

    /** UTF-8 URL encoding with spaces as %20 instead of '+'. */
    static String enc(String s) {
        try {
            // URLEncoder form-encodes spaces as "+" and a literal plus as "%2B", so the replace
            // changes only spaces. "a b+c" becomes "a%20b%2Bc".
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Best-effort GET of a check-in URL.
     *
     * @return the HTTP code, or -1 when the URL is not allowed or the request failed
     */
    public static int checkIn(String url, String userAgent) {
        // The same scheme rule as the sync itself. A refused URL is reported as -1, without a
        // request.
        if (!urlAllowed(url)) {
            return -1;
        }
        try {
            // The body is read and thrown away; only the status matters.
            fetchSmall(url, userAgent, MANIFEST_MAX);
            return 200;
        } catch (HttpStatusException ex) {
            // Any non-200 status is returned as it is, e.g. 410.
            return ex.code;
        } catch (IOException | RuntimeException ex) {
            return -1;
        }
    }

    /**
     * Send a request and return whatever the server answered, whatever the status. GET when
     * {@code body} is null, otherwise POST with the body as JSON. 4xx/5xx answers come back too, with
     * the error body; a failed request, a redirect off https or a response too big to read throws.
     */
    public static Reply request(String url, String body, String userAgent, int maxBytes) throws IOException {
        if (!urlAllowed(url)) {
            // Refused URLs throw instead of returning a Reply, so callers never get a code for
            // them.
            throw new IOException("url must be https: " + url);
        }
        HttpURLConnection conn = open(url, userAgent);
        try {
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Cache-Control", "no-cache");
            if (body != null) {
                // The length comes from the UTF-8 bytes, not the characters, so "é" counts as 2
                // and Content-Length matches what is written.
                byte[] data = body.getBytes("UTF-8");
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // Fixed-length streaming sends the body unbuffered, and must be set before
                // getOutputStream().
                conn.setFixedLengthStreamingMode(data.length);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(data);
                }
            }
            Reply reply = new Reply();
            // getResponseCode() completes the exchange, following any redirects.
            reply.code = conn.getResponseCode();
            // getURL() gives the final URL after redirects, so a hop to plain http fails here
            // before any body is read.
            if (!urlAllowed(conn.getURL().toString())) {
                throw new IOException("redirected off https");
            }
            // Error answers are read from the error stream, which may be null. The body then stays
            // "".
            InputStream in = reply.code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in != null) {
                try {
                    // At most maxBytes are read through FileOps.readAll.
                    reply.body = new String(FileOps.readAll(in, maxBytes), "UTF-8");
                } finally {
                    in.close();
                }
            }
            return reply;
        } finally {
            // Runs on every path, including throws.
            conn.disconnect();
        }
    }

    /** One HTTP answer, whatever its status. */
    public static final class Reply {
        public int code;
        /**
         * Stays empty when no stream was available.
         */
        public String body = "";

        /** The body as a JSON object, or null when it is not valid JSON. */
        public Map<String, Object> json() {
            try {
                // Malformed JSON gives null rather than an exception.
                return Json.parseObject(body);
            } catch (IllegalArgumentException ex) {
                return null;
            }
        }
    }

    /**
     * Parse and validate the manifest into safe file entries. Rejects anything that would escape the
     * folder, name a disallowed URL scheme, or exceed the file-count budget.
     */
    static Manifest parseManifest(String text, String baseUrl) throws IOException {
        Map<String, Object> root;
        try {
            root = Json.parseObject(text);
        } catch (IllegalArgumentException ex) {
            // JSON errors become IOExceptions, so run() reports them like network failures.
            throw new IOException("manifest is not valid JSON: " + ex.getMessage());
        }
        Manifest manifest = new Manifest();
        String version = Json.str(root, "version");
        manifest.version = version == null ? "" : version;
        manifest.settings = Json.obj(root.get("settings"));
        // A blank or missing screen name leaves screenName null; otherwise it is kept trimmed.
        String screenName = Json.str(Json.obj(root.get("screen")), "name");
        if (screenName != null && !screenName.trim().isEmpty()) {
            manifest.screenName = screenName.trim();
        }
        Map<String, Object> notice = Json.obj(root.get("notice"));
        if (notice != null) {
            String noticeId = Json.str(notice, "id");
            String noticeText = Json.str(notice, "text");
            // A notice needs a non-empty id and non-blank text. Otherwise every notice field keeps
            // its default (null, 0, false).
            if (noticeId != null && !noticeId.isEmpty() && noticeText != null && !noticeText.trim().isEmpty()) {
                manifest.noticeId = noticeId;
                manifest.noticeText = noticeText.trim();
                Long noticeSeconds = Json.lng(notice, "seconds");
                if (noticeSeconds == null) {
                    Object raw = notice.get("seconds");
                    if (raw instanceof Number) { // non-integral numbers are rounded
                        noticeSeconds = Math.round(((Number) raw).doubleValue());
                    }
                }
                // A missing value gives 20 seconds, 900 gives 600, and 0.4 rounds to 0 and is
                // raised to 1.
                manifest.noticeSeconds = (int) Math.max(1, Math.min(600, noticeSeconds == null ? 20 : noticeSeconds));
                // Only a JSON true clears; a string "true" does not.
                manifest.noticeClear = Boolean.TRUE.equals(notice.get("clear"));
            }
        }
        List<Object> files = Json.arr(root.get("files"));
        // A missing or empty files array becomes a no-show, not a parse error, so the current
        // content stays.
        if (files == null || files.isEmpty()) {
            // Settings, screen name and notice were parsed above; the exception carries them.
            throw new NoShowException(manifest);
        }
        if (files.size() > MAX_FILES) {
            throw new IOException("manifest lists more than " + MAX_FILES + " files");
        }
        // The base is parsed once and shared by every relative URL.
        URL base = new URL(baseUrl);
        Set<String> seen = new HashSet<>();
        for (Object entry : files) {
            // A single non-object entry rejects the whole manifest.
            Map<String, Object> item = Json.obj(entry);
            if (item == null) {
                throw new IOException("manifest file entry is not an object");
            }
            Item parsed = new Item();
            String name = Json.str(item, "name");
            parsed.name = safeName(name);
            if (parsed.name == null) {
                throw new IOException("bad file name in manifest: " + name);
            }
            // Duplicates are found ignoring case, so "A.mp4" and "a.mp4" clash.
            if (!seen.add(parsed.name.toLowerCase(Locale.ROOT))) {
                throw new IOException("file listed twice: " + parsed.name);
            }
            String url = Json.str(item, "url");
            if (url == null || url.trim().isEmpty()) {
                throw new IOException("no url for " + parsed.name);
            }
            parsed.url = new URL(base, url.trim()).toString(); // resolves relative
            if (!urlAllowed(parsed.url)) {
                throw new IOException("url must be https: " + parsed.url);
            }
            String sha = Json.str(item, "sha256");
            // A blank hash counts as absent. Upper-case hex is accepted after lower-casing;
            // anything other than 64 hex digits fails the manifest.
            if (sha != null && !sha.trim().isEmpty()) {
                sha = sha.trim().toLowerCase(Locale.ROOT);
                if (!sha.matches("[0-9a-f]{64}")) {
                    throw new IOException("bad sha256 for " + parsed.name);
                }
                parsed.sha256 = sha;
            }
            Long size = Json.lng(item, "size");
            if (size != null) {
                parsed.size = size;
            }
            manifest.files.add(parsed);
        }
        return manifest;
    }

    /** Reuse an existing file only when nothing we can verify says it may have changed. */
    private static boolean reusable(Mirror.Entry prior, Item item, Mirror.Index base,
            Manifest manifest, File existing) throws IOException {
        // The file on disk must exist and match the recorded size before anything else is
        // considered. The caller passes a non-null file whenever it calls this.
        if (!existing.isFile() || existing.length() != prior.size) {
            return false;
        }
        // A manifest size that differs from the recorded size forces a download.
        if (item.size >= 0 && item.size != prior.size) {
            return false;
        }
        // With a manifest hash, the recorded hash decides. Only when none is recorded is the file
        // on disk hashed, which reads the whole file.
        if (item.sha256 != null) {
            if (prior.sha256 != null) {
                return prior.sha256.equals(item.sha256);
            }
            return FileOps.sha256(existing).equals(item.sha256);
        }
        // No hash: trust only a fully matching, previously synced state.
        return item.url.equals(prior.url) && base.source.equals("sync") && !manifest.version.isEmpty()
                && manifest.version.equals(base.version);
    }

    /**
     * Stream one file into the transaction's staging area, hashing as we go, then verify and adopt it.
     * The byte cap is enforced during the stream, so a lying Content-Length cannot make it write past
     * the announced size.
     */
    private static void download(Mirror.Txn txn, Item item, String userAgent, long minFree, File root)
            throws IOException {
        // Redirects are followed here, so the final URL is checked after the response code.
        HttpURLConnection conn = open(item.url, userAgent);
        try {
            int code = conn.getResponseCode();
            // Any status other than 200 fails this file and, through run(), the whole round.
            if (code != 200) {
                throw new IOException("HTTP " + code + " for " + item.name);
            }
            if (!urlAllowed(conn.getURL().toString())) {
                // A followed redirect may have led away from an allowed URL.
                throw new IOException("redirected off https for " + item.name);
            }
            // -1 when the server sends no Content-Length.
            long declared = conn.getContentLengthLong();
            // The manifest size takes precedence over the header.
            long announced = item.size >= 0 ? item.size : declared;
            // Example: a 5,000,000,000-byte announcement is over MAX_FILE and is refused before
            // any byte is written.
            if (announced > MAX_FILE) {
                throw new IOException(item.name + " is too large");
            }
            // When getUsableSpace() returns 0 (space unknown), the check is skipped. Example:
            // announced 100 MB, minFree 50 MB and free 120 MB gives 120 < 150, so it throws.
            long free = root.getUsableSpace();
            if (announced > 0 && free > 0 && free < announced + minFree) {
                throw new IOException("not enough internal storage for " + item.name);
            }
            // The staging file belongs to the transaction; adopt() or abort() decides what happens
            // to it.
            File part = txn.partFile(item.name);
            MessageDigest digest = FileOps.sha256();
            // A 128 KiB read buffer.
            byte[] buf = new byte[131072];
            long got = 0;
            // Both streams are closed before the size and hash checks below.
            try (InputStream in = conn.getInputStream();
                    FileOutputStream out = new FileOutputStream(part)) {
                int read;
                while ((read = in.read(buf)) > 0) {
                    got += read;
                    // The check runs before the chunk is written. With 1000 bytes announced, a
                    // read reaching 1001 throws, so the part file never holds more than announced.
                    if (got > MAX_FILE || (announced >= 0 && got > announced)) {
                        throw new IOException(item.name + " is larger than announced");
                    }
                    digest.update(buf, 0, read);
                    out.write(buf, 0, read);
                }
                out.flush();
                out.getFD().sync(); // bytes really land before the file is adopted
            }
            // A transfer cut short is caught from the header even when the manifest gave no size.
            if (declared >= 0 && got != declared) {
                throw new IOException(item.name + " download cut short (" + got + " of " + declared + ")");
            }
            if (item.size >= 0 && got != item.size) {
                throw new IOException(item.name + " size " + got + " != manifest " + item.size);
            }
            // The hash is always computed and stored, so a later reusable() can compare without
            // reading the file again.
            String hex = FileOps.hex(digest.digest());
            if (item.sha256 != null && !item.sha256.equals(hex)) {
                throw new IOException(item.name + " sha256 mismatch");
            }
            Mirror.Entry entry = new Mirror.Entry();
            entry.name = item.name;
            entry.size = got;
            entry.sha256 = hex;
            entry.url = item.url;
            // Only fully checked bytes reach adopt().
            txn.adopt(part, entry);
            SLog.i("sync: downloaded " + item.name + " (" + got + " bytes)");
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Shared by every request, so all of them get the same timeouts, redirect handling and
     * headers.
     */
    private static HttpURLConnection open(String url, String userAgent) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // 15 seconds to connect, 30 seconds for each read.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setUseCaches(false);
        // Redirects are followed; callers check the final URL with urlAllowed().
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("User-Agent", userAgent);
        // identity encoding: the byte counts and hashes in the manifest describe the wire content,
        // and transparent gzip decompression would break every size check.
        conn.setRequestProperty("Accept-Encoding", "identity");
        return conn;
    }

    /** Bounded GET; a non-200 answer throws HttpStatusException. */
    static byte[] fetchSmall(String url, String userAgent, int cap) throws IOException {
        HttpURLConnection conn = open(url, userAgent);
        try {
            // no-cache asks caches along the way for a fresh manifest.
            conn.setRequestProperty("Cache-Control", "no-cache");
            int code = conn.getResponseCode();
            if (code != 200) {
                // 410 gets an "(unlinked)" note in the message; run() marks the result unlinked
                // for it.
                throw new HttpStatusException(code, "HTTP " + code + " for manifest" + (code == 410 ? " (unlinked)" : ""));
            }
            // The check comes after the status, so a redirect that lands on plain http with a 200
            // answer is refused here.
            if (!urlAllowed(conn.getURL().toString())) {
                throw new IOException("manifest redirected off https");
            }
            try (InputStream in = conn.getInputStream()) {
                // At most cap bytes are returned through FileOps.readAll.
                return FileOps.readAll(in, cap);
            }
        } finally {
            conn.disconnect();
        }
    }
}
