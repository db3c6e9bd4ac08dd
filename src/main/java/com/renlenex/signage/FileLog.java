/*
 * Writes each log line to logcat and appends every line except debug lines, with a timestamp and
 * level letter, to a file. The file is rotated into a single backup once it passes 256 KB. The
 * level switch decides where a line goes. append does all file work under the object's lock, which
 * also keeps the shared date formatter to one thread at a time.
 */
package com.renlenex.signage;

import android.util.Log;

import com.renlenex.signage.core.SLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Persistent log: every line goes to logcat under the IMDSignage tag, and
 * everything but debug lines is also appended to signage.log in the given
 * directory. Two files of about 256 KB max; self-rotating.
 */
final class FileLog implements SLog.Sink {
    static final String TAG = "IMDSignage";
    private static final long MAX = 256 * 1024;

    private final File file;
    private final File old;
    private final SimpleDateFormat fmt =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    FileLog(File dir) {
        dir.mkdirs();
        file = new File(dir, "signage.log");
        old = new File(dir, "signage.log.1");
    }

    File file() { return file; }

    @Override public void write(char level, String message, Throwable throwable) {
        switch (level) {
            case 'I': Log.i(TAG, message); break;
            case 'W': if (throwable != null) Log.w(TAG, message, throwable);
                      else Log.w(TAG, message); break;
            // Debug lines return here, so they never reach the file.
            case 'D': Log.d(TAG, message); return;
            // Any letter other than I, W or D, including E, is logged as an error.
            default: Log.e(TAG, message, throwable);
        }
        append(level, message, throwable);
    }

    private synchronized void append(char level, String message, Throwable throwable) {
        try {
            // Size is checked before writing, so a file can pass MAX by one line. At most two
            // files exist: the current one and the previous one.
            if (file.length() > MAX) {
                old.delete();
                file.renameTo(old);
            }
            StringBuilder line = new StringBuilder();
            line.append(fmt.format(new Date())).append(' ').append(level)
                .append(' ').append(message).append('\n');
            if (throwable != null) {
                StringWriter sw = new StringWriter();
                throwable.printStackTrace(new PrintWriter(sw));
                String trace = sw.toString();
                // Stack traces are cut at 4000 characters so that one crash cannot fill the file.
                if (trace.length() > 4000) trace = trace.substring(0, 4000) + "...\n";
                line.append(trace);
            }
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                out.write(line.toString().getBytes("UTF-8"));
            }
        } catch (IOException ignored) {
            // Logging must never crash the wall.
        }
    }
}
