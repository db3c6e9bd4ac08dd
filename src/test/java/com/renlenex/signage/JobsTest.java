/*
 * Runs whole jobs of the player on a launched screen and judges them by log lines and on-screen
 * text: playing and copying a card, syncing from a local SyncServer with a notice and a 410,
 * checking in again after a restart, linking through a cloud pairing code and disconnecting from
 * the staff menu, and a computer connecting, pushing a show and being forgotten. Actions alternate
 * with until, which advances screen time in half-second steps and searches the whole log. Servers
 * are stopped in finally blocks, so a failed wait still closes them.
 */
package com.renlenex.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import com.renlenex.signage.core.Json;
import com.renlenex.signage.core.LinkStore;
import com.renlenex.signage.core.Pairing;
import com.renlenex.signage.stubs.CloudPairing;
import com.renlenex.signage.stubs.DeviceSession;
import com.renlenex.signage.stubs.Studio;
import com.renlenex.signage.stubs.SyncServer;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Each job of the player, from the start as its users run it. */
public class JobsTest extends Screen {

    @Test public void cardPlaysAndIsCopiedInside() {
        start(new File("stubs/card"));
        // Each until scans the whole log, so a line logged earlier still matches; the budgets of
        // 10, 20 and 30 seconds each start when the previous wait returns.
        until("playing 3 items (2 images, 1 videos) from card card/IMD_SIGNAGE", 10);
        until("internal copy of card card/IMD_SIGNAGE: updated (3 copied, 0 kept)", 20);
        until("show 3-clip.mp4", 30);
    }

    @Test public void syncFetchesChangesShowsNoticesAndUnlinksOn410() throws Exception {
        File show = show();
        SyncServer server = new SyncServer(show, 0, "Lobby");
        try {
            // A sync_minutes of 1 is the smallest interval LinkStore keeps (1 to 10080), which
            // leaves one interval well inside the 90 second waits below.
            start(settingsCard("{\"sync_url\": \"" + server.url() + "\", \"sync_minutes\": 1}"));
            until("sync: updated (2 copied, 0 kept)", 30);
            until("playing 2 items", 10);
            // A third file on the server means the next sync copies one file and keeps the two it
            // already holds, hence "1 copied, 2 kept".
            Files.copy(new File("stubs/card/IMD_SIGNAGE/2-green.png").toPath(), new File(show, "3-green.png").toPath());
            server.notice("Doors close at six", 30);
            until("sync: updated (1 copied, 2 kept)", 90);
            until("playing 3 items", 10);
            assertShows("Doors close at six", shown());
            server.remove(true);
            until("unlinked (HTTP 410)", 90);
            // The notice is expected because LinkStore.disconnected reports a first disconnect for
            // any url not yet in noticed.
            assertShows("This screen was disconnected", shown());
        } finally {
            server.stop();
        }
    }

    @Test public void cardPausesSyncAndChecksInAgainWhenTheScreenComesBack() throws Exception {
        SyncServer server = new SyncServer(show(), 0, "Lobby");
        try {
            // With no sync_minutes on the card the interval stays at LinkStore's 15 minutes, so
            // the second check-in within 20 seconds can only come from the screen returning.
            File card = settingsCard("{\"sync_url\": \"" + server.url() + "\"}");
            Files.copy(new File("stubs/card/IMD_SIGNAGE/1-red.png").toPath(), new File(card, "IMD_SIGNAGE/1-red.png").toPath());
            start(card);
            until("check-in (card inserted): HTTP 200", 20);
            screen.pause().stop();
            // Clearing the log under its lock lets the next until match only a check-in logged
            // after the restart.
            synchronized (log) { log.clear(); }
            screen.restart().resume();
            until("check-in (card inserted): HTTP 200", 20);
        } finally {
            server.stop();
        }
    }

    @Test public void cloudCodeLinksTheScreenToItsShow() throws Exception {
        SyncServer server = new SyncServer(show(), 0, "Entrance");
        // Port 0 lets the system pick a free port; a linked screen gets the SyncServer's url with
        // a 1 minute interval, and codes last 900 seconds.
        CloudPairing cloud = new CloudPairing(0, server.url(), 1, 900);
        try {
            start(settingsCard("{\"cloud_url\": \"" + cloud.url() + "\"}"));
            Matcher m = Pattern.compile("pairing: code (\\w+) ").matcher(until("pairing: code ", 20));
            assertTrue(m.find());
            DeviceSession.run(1);
            assertShows(Pairing.formatCode(m.group(1)), shown());
            // link returns false for an unknown, already linked or expired code, so true means the
            // screen's code was still waiting.
            assertTrue(cloud.link(m.group(1), "Entrance"));
            until("pairing: linked as \"Entrance\"", 20);
            until("playing 2 items (2 images, 0 videos) from internal copy of last sync", 30);

            // A new activity reads link.json again, so the "linked to" line shows the link
            // outlived the old one.
            screen.pause().stop().destroy();
            screen = DeviceSession.launch();
            until("player screen created (API 35, 1280x720), linked to " + server.url(), 5);
            staffMenu();
            press("Connect to IMD Signage Studio");
            press("Disconnect this screen");
            until("unlinked (staff menu)", 5);
            // A fresh LinkStore reloads link.json, so this checks that the unlink was saved, not
            // only held in memory.
            assertTrue(!new LinkStore(screen.get().getFilesDir()).linked());
        } finally {
            cloud.stop();
            server.stop();
        }
    }

    @Test public void computerConnectsWithTheCodePushesAShowAndIsForgotten() throws Exception {
        start(null);
        until("lan: listening", 10);
        String base = "http://localhost:" + Json.lng(Studio.find("localhost"), "port");
        assertEquals(200, Studio.connect(base).status);
        until("asked to connect", 5);
        Matcher m = Pattern.compile("([A-Z2-9]{3}) ([A-Z2-9]{3})").matcher(shown());
        assertTrue(shown(), m.find());
        // A wrong code gets 403; the right one, both groups joined, gets 200 and the token for
        // later calls.
        assertEquals(403, Studio.confirm(base, "111111", "Hall").status);
        Studio.Reply ok = Studio.confirm(base, m.group(1) + m.group(2), "Hall");
        assertEquals(200, ok.status);
        String token = Json.str(ok.body, "token");
        assertEquals(200, Studio.push(base, token, show()).status);
        until("playing 2 items", 10);

        staffMenu();
        press("Forget computers on this network");
        // The same authorized call now gets 401, so forgetting computers revokes the token.
        assertEquals(401, Studio.call(base, "GET", "/facts", token, null).status);
    }

    /**
     * Sends Ctrl+Alt+S, then presses the on-screen keys 2, 4, 6 and 8 to reach the staff menu.
     */
    private void staffMenu() {
        screen.get().dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S, 0,
                KeyEvent.META_CTRL_ON | KeyEvent.META_ALT_ON));
        DeviceSession.run(0.5);
        for (char c : "2468".toCharArray()) press(String.valueOf(c));
    }

    private void press(String text) {
        View v = DeviceSession.find(screen.get().getWindow().getDecorView(), text);
        // Fails with the current screen text when no view carries the wanted text.
        assertTrue("no " + text + " on " + shown(), v != null);
        v.performClick();
        DeviceSession.run(0.3);
    }
}
