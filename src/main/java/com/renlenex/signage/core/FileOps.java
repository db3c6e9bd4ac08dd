/*
 * File helpers for the mirror, the sync engine, settings and the link store. Reads are bounded:
 * readAll throws once a stream holds more than its cap, and readText gives null for a file that
 * is missing, unreadable or too big. Writes go to a temporary file that is renamed over the target,
 * so a reader sees the old or the new content, never half of it. linkOrCopy tries the linker that
 * the app installs (a hard link) and copies when there is none or it refuses.
 */
package com.renlenex.signage.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Bounded reads, atomic writes, copies, links and hashes. */
public final class FileOps {

    /** Makes a hard link; false when it cannot. */
    public interface Linker { boolean link(File from, File to); }

    /** Set by the app; null means linkOrCopy always copies. */
    public static volatile Linker linker;

    private FileOps() {}

    /** Everything in the stream, which must hold at most cap bytes. */
    public static byte[] readAll(InputStream in, int cap) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            if (out.size() + n > cap) throw new IOException("more than " + cap + " bytes");
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The file as UTF-8 text, or null when it is missing, unreadable or longer than cap bytes. */
    public static String readText(File file, int cap) {
        if (file == null || !file.isFile()) return null;
        try (InputStream in = new FileInputStream(file)) {
            return new String(readAll(in, cap), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Replaces the file's content with text in one rename. */
    public static void writeAtomic(File file, String text) throws IOException {
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        renameReplace(tmp, file);
    }

    /** Copies from to to, replacing what is there. */
    public static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); FileOutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.getFD().sync();
        }
    }

    /** Renames from to to, replacing an existing to. */
    public static void renameReplace(File from, File to) throws IOException {
        if (from.renameTo(to)) return;
        if (to.exists() && !to.delete()) throw new IOException("cannot replace " + to);
        if (!from.renameTo(to)) throw new IOException("cannot rename " + from + " to " + to);
    }

    /** Deletes a file or a folder with everything in it; what cannot be deleted stays. */
    public static void deleteTree(File file) {
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }

    /** Hard-links from to to through the linker, or copies when that fails. */
    public static void linkOrCopy(File from, File to) throws IOException {
        Linker l = linker;
        if (l != null && l.link(from, to)) return;
        copy(from, to);
    }

    /** A fresh SHA-256 digest. */
    public static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The file's SHA-256 as lower-case hex. */
    public static String sha256(File file) throws IOException {
        MessageDigest digest = sha256();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) digest.update(buf, 0, n);
        }
        return hex(digest.digest());
    }

    /** Lower-case hex of the bytes. */
    public static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) out.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return out.toString();
    }
}
