/*
 * STAND-IN FOR THE DEVICE. Starts the real SignageApp and MainActivity under Robolectric, the
 * Android host here, and plays the part of the screen's hardware and its user: a folder of this
 * machine is mounted as a removable card, taps and keys come from the arguments (and stdin with
 * --stdin), the looper runs for the given time, the app's log is printed as it goes and a PNG of
 * the screen is saved at the end.
 *
 *   --card DIR      mount DIR as a removable card (content in DIR/IMD_SIGNAGE or at its root)
 *   --seconds N     run N seconds after the start, before the actions (default 10)
 *   --shot FILE     where the screenshot goes (default screen.png)
 *   --stdin         read more actions from stdin, one per line
 * Actions, in order: corner (one tap on the hidden corner), ctrl-alt-s, esc (press), esc-hold
 * (held 3.5 s), keys:1234 (type digits), tap:TEXT (click the view showing TEXT), wait:N (run N s).
 */
package com.renlenex.signage.stubs;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public final class Device {
    private Device() {}

    public static void main(String[] args) throws Exception {
        StringBuilder actions = new StringBuilder();
        boolean stdin = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--card": System.setProperty("device.card", new File(args[++i]).getAbsolutePath()); break;
                case "--seconds": System.setProperty("device.seconds", args[++i]); break;
                case "--shot": System.setProperty("device.shot", new File(args[++i]).getAbsolutePath()); break;
                case "--stdin": stdin = true; break;
                default: actions.append(args[i]).append('\n');
            }
        }
        if (stdin) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) actions.append(line.trim()).append('\n');
        }
        System.setProperty("device.actions", actions.toString());
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(DeviceSession.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
