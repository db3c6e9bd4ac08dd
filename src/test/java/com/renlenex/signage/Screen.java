package com.renlenex.signage;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renlenex.signage.core.SLog;
import com.renlenex.signage.stubs.DeviceSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Runs the player on the device stand-in; the job tests extend it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public abstract class Screen {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    protected final List<String> log = new ArrayList<>();
    protected ActivityController<MainActivity> screen;

    @Before public void captureLog() {
        SLog.sink = (level, message, error) -> {
            synchronized (log) { log.add(message); }
        };
    }

    @After public void stopScreen() {
        if (screen != null) screen.pause().stop().destroy();
    }

    /** Starts the player with card (or none) in the reader. */
    protected void start(File card) {
        DeviceSession.prepare(card);
        screen = DeviceSession.launch();
    }

    /** Runs the screen until a log line holds part; fails after seconds of screen time. */
    protected String until(String part, double seconds) {
        for (double t = 0; t <= seconds; t += 0.5) {
            synchronized (log) {
                for (String line : log) if (line.contains(part)) return line;
            }
            DeviceSession.run(0.5);
        }
        throw new AssertionError("no \"" + part + "\" in " + log);
    }

    /** All text the screen shows now. */
    protected String shown() {
        StringBuilder out = new StringBuilder();
        collect(screen.get().getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** A card whose IMD_SIGNAGE folder holds only settings.json with text. */
    protected File settingsCard(String settings) throws IOException {
        File folder = tmp.newFolder("card", "IMD_SIGNAGE");
        Files.write(new File(folder, "settings.json").toPath(), settings.getBytes("UTF-8"));
        return folder.getParentFile();
    }

    /** A copy of stubs/show (two images) to serve or push. */
    protected File show() throws IOException {
        File dir = tmp.newFolder("show");
        for (File f : new File("stubs/show").listFiles()) Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
        return dir;
    }

    protected static void assertShows(String text, String screenText) {
        assertTrue("\"" + text + "\" not on " + screenText, screenText.contains(text));
    }
}
