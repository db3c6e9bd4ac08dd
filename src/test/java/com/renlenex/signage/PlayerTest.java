/*
 * Drives a Player directly on a bare FrameLayout, with a listener that ignores every callback and
 * a gate whose answer the allowed field sets. One test replaces a playlist whose video still waits
 * for its surface and checks the clip never shows; the other checks that a lone looping video is
 * checked against its rule again after a pause and resume.
 */
package com.renlenex.signage;

import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.renlenex.signage.core.Playlist;
import com.renlenex.signage.core.Settings;
import com.renlenex.signage.stubs.DeviceSession;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/** The player's own rules around videos: the parked first video and the rule re-check. */
public class PlayerTest extends Screen {
    /**
     * Read by the gate on each allows call; setting it false mid-test makes every item fall
     * outside its rule from then on.
     */
    private boolean allowed = true;
    private Player player;

    @Before public void player() {
        DeviceSession.prepare(null);
        player = new Player(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()),
                new FrameLayout(RuntimeEnvironment.getApplication()), new Player.Listener() {
                    @Override public void onItemShown(Playlist.Item item, int index, int total) {}
                    @Override public void onAllFailed(int consecutive) {}
                    @Override public void onIdle() {}
                });
        player.setGate(new Player.Gate() {
            @Override public boolean allows(Playlist.Item item) { return allowed; }
            @Override public boolean active() { return true; }
        });
    }

    @Test public void aVideoWaitingForTheSurfaceIsDroppedWithItsPlaylist() throws IOException {
        player.setPlaylist(items("3-clip.mp4"));
        player.setPlaylist(items("1-red.png"));
        until("show 1-red.png", 5);
        // The surface arrives only after the video's playlist was replaced; three further seconds
        // show whether the dropped clip still plays.
        player.onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        DeviceSession.run(3);
        synchronized (log) { assertTrue(log.toString(), !log.contains("show 3-clip.mp4")); }
    }

    @Test public void aLoneLoopingVideoIsStillCheckedAgainstItsRuleAfterAPause() throws IOException {
        player.onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        player.setPlaylist(items("3-clip.mp4"));
        until("show 3-clip.mp4", 5);
        // The surface is ready first so the clip can show; allowed turns false only after pause
        // and resume, so the "outside its window" line must come from a check made after resuming.
        player.pause();
        player.resume();
        allowed = false;
        until("rules: 3-clip.mp4 is outside its window now", 35);
    }

    /** A playlist of copies of the sample card's files. */
    private List<Playlist.Item> items(String name) throws IOException {
        // A new temp folder per call makes each playlist hold just the one copied file, read with
        // default settings.
        File dir = tmp.newFolder();
        Files.copy(new File("stubs/card/IMD_SIGNAGE", name).toPath(), new File(dir, name).toPath());
        return Playlist.fromDir(dir, Settings.defaults()).items;
    }
}
