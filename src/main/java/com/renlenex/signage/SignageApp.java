/*
 * Sets up process-wide services at application start in a fixed order: the file log as SLog's
 * sink, then a hard-link implementation for FileOps, then the crash handler. Because the sink
 * comes first, later setup messages and any crash are written to the file.
 */
package com.renlenex.signage;

import android.app.Application;
import android.system.Os;

import com.renlenex.signage.core.FileOps;
import com.renlenex.signage.core.SLog;

import java.io.File;

public final class SignageApp extends Application {
    /** The process-wide file log, kept so other code can reach its file. */
    static FileLog log;

    @Override public void onCreate() {
        super.onCreate();
        log = new FileLog(new File(getFilesDir(), "logs"));
        SLog.sink = log;
        FileOps.linker = new FileOps.Linker() {
            @Override public boolean link(File from, File to) {
                try {
                    // Creates a hard link through the POSIX call. Any failure is reported as false
                    // instead of thrown.
                    Os.link(from.getAbsolutePath(), to.getAbsolutePath());
                    return true;
                } catch (Exception ignored) {
                    return false;
                }
            }
        };
        CrashGuard.install(this);
        SLog.i("process start, version " + BuildInfo.versionName(this));
    }
}
