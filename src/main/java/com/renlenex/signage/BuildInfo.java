/*
 * Reads the version name the package manager reports for this app. Every caller shows it as text
 * (logs, About, the sync query and the LAN host), so a missing name reads "?" rather than null.
 */
package com.renlenex.signage;

import android.content.Context;
import android.content.pm.PackageManager;

/** The app's own version, as installed. */
public final class BuildInfo {
    private BuildInfo() {}

    /** The manifest's versionName, or "?" when the package manager has none. */
    public static String versionName(Context context) {
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "?" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "?";
        }
    }
}
