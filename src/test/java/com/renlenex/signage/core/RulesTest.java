/*
 * Checks in plain JUnit the parsing and decisions the player's jobs rest on: time windows and
 * per-file play rules, settings with bad values and merges, playlist order and timing from file
 * names, sync manifests and check-in urls, the internal mirror of a card, pairing back-off and
 * code expiry, the stored link, and the JSON and file helpers. Most tests pair well-formed input
 * with malformed input and assert the value, warning or error message each gives.
 */
package com.renlenex.signage.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renlenex.signage.stubs.CloudPairing;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The rules, branches and error paths the jobs rest on, in plain Java. */
public class RulesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void timeWindowsAndPlayRules() {
        // parseHm gives minutes since midnight: 9:30 is 9*60+30 = 570 and 24:00 is 1440, while
        // 24:30 and a one-digit minute give -1.
        assertEquals(1440, Schedule.parseHm("24:00"));
        assertEquals(-1, Schedule.parseHm("24:30"));
        assertEquals(570, Schedule.parseHm("9:30"));
        assertEquals(-1, Schedule.parseHm("09:3"));
        // With 1320 and 360 as 22:00 and 06:00, minute 180 (03:00) is on and 720 (12:00) is off,
        // so the window wraps past midnight.
        assertTrue(Schedule.isOn(1320, 360, 180));
        assertFalse(Schedule.isOn(1320, 360, 720));

        List<String> warnings = new ArrayList<>();
        Map<String, Rules.Rule> rules = Rules.parse(Json.parseObject("{\"a.png\": {\"days\": \"Mon\", "
                + "\"from\": \"22:00\", \"to\": \"06:00\"}, \"b.png\": {\"days\": \"tuesday,funday\"}, "
                + "\"c.png\": {\"start\": \"2026-05-02\", \"end\": \"2026-05-01\"}, "
                + "\"d.png\": {\"start\": \"2023-02-29\"}, \"e.png\": {\"days\": \"tuesday\"}}"), warnings);
        // Only a.png and e.png keep a rule; b.png names "funday", c.png ends before it starts and
        // 2023-02-29 does not exist, which fits the three warnings.
        assertEquals(Arrays.asList("a.png", "e.png"), new ArrayList<>(rules.keySet()));
        assertEquals(3, warnings.size());
        // find matches A.PNG to the a.png rule whatever the case.
        Rules.Rule mondayNight = Rules.find(rules, "A.PNG");
        assertTrue(Rules.allows(mondayNight, 2026, 12, 21, 1380));   // Monday 23:00
        assertTrue(Rules.allows(mondayNight, 2026, 12, 22, 180));    // Tuesday 03:00
        assertFalse(Rules.allows(mondayNight, 2026, 12, 21, 180));   // Monday 03:00 belongs to Sunday
        // Tuesday noon is outside 22:00 to 06:00 even though early Tuesday still counts for the
        // Monday rule.
        assertFalse(Rules.allows(mondayNight, 2026, 12, 22, 720));
        assertTrue(Rules.allows(rules.get("e.png"), 2026, 12, 22, 720));
        // A null rule allows any time.
        assertTrue(Rules.allows(null, 2026, 12, 21, 0));
        // 2024 is a leap year, so 2024-02-29 parses and formats back unchanged, unlike 2023-02-29
        // above.
        assertEquals("2024-02-29", Rules.formatDate(Rules.parseDate("2024-02-29")));
        // 2026-12-21 is Monday, so Friday the 25th giving 4 means weekdays count from Monday as 0.
        assertEquals(4, Rules.weekday(Rules.epochDay(2026, 12, 25)));
    }

    @Test public void settingsKeepDefaultsForBadValuesAndTheServerWinsAMerge() {
        // Unparsable text keeps the defaults, seconds at 10, with a warning starting
        // "settings.json ignored".
        Settings broken = Settings.parse("{oops", "card");
        assertEquals(10, broken.seconds, 0);
        assertTrue(broken.warnings.get(0).startsWith("settings.json ignored"));

        // Each bad value keeps a default or is corrected: seconds 0 stays 10, a boolean
        // transition_ms gives 0, a numeric pin becomes "874", the http sync_url is dropped,
        // trailing slashes leave cloud_url, an on time of 25:00 voids the schedule and
        // rotate_content 89.6 rounds to 90.
        Settings s = Settings.parse("{\"seconds\": 0, \"transition_ms\": false, \"pin\": 874, "
                + "\"sync_url\": \"http://example.com/show\", \"cloud_url\": \"https://c.example//\", "
                + "\"schedule\": {\"on\": \"25:00\", \"off\": \"06:00\"}, \"rotate_content\": 89.6}", "card");
        assertEquals(10, s.seconds, 0);
        assertEquals(0, s.transitionMs);
        assertEquals("874", s.pin);
        assertEquals("", s.syncUrl);
        assertEquals("https://c.example", s.cloudUrl);
        assertFalse(s.hasSchedule());
        assertEquals(90, s.rotateContent);
        assertEquals(3, s.warnings.size());

        // The second map wins seconds (8 over 5) and withoutLink strips sync_url, leaving only
        // {"seconds":8}.
        Map<String, Object> merged = Settings.merge(Json.parseObject("{\"seconds\": 5, \"sync_url\": \"x\"}"),
                Json.parseObject("{\"seconds\": 8}"));
        assertEquals("{\"seconds\":8}", Json.write(Settings.withoutLink(merged)));
    }

    @Test public void playlistSortsNaturallySkipsHiddenAndEmptyFilesAndTimesImagesByName() throws IOException {
        // Names sort by number, so 9.png precedes 10.png; ._9.png, notes.txt and the empty
        // empty.png are left out. ad_99999s.png asks for 99999 seconds but gets 86400000 ms, one
        // day, while clip_5s.mp4 keeps the 10000 ms default.
        File dir = tmp.newFolder();
        for (String name : new String[] {"10.png", "9.png", "._9.png", "ad_99999s.png", "clip_5s.mp4", "notes.txt"})
            Files.write(new File(dir, name).toPath(), new byte[] {1});
        new File(dir, "empty.png").createNewFile();
        Playlist list = Playlist.fromDir(dir, Settings.defaults());
        List<String> names = new ArrayList<>();
        for (Playlist.Item item : list.items) names.add(item.name() + "=" + item.durationMs);
        assertEquals(Arrays.asList("9.png=10000", "10.png=10000", "ad_99999s.png=86400000", "clip_5s.mp4=10000"),
                names);
    }

    @Test public void manifestRefusesUnsafeEntriesAndClampsNotices() throws IOException {
        SyncEngine.Manifest m = SyncEngine.parseManifest("{\"version\": \"7\", \"notice\": {\"id\": \"n\", "
                + "\"text\": \" Hi \", \"seconds\": 900}, \"files\": [{\"name\": \"a.png\", \"url\": \"files/a.png\"}]}",
                "http://127.0.0.1:9/show/manifest");
        // The relative files/a.png resolves against the manifest url's folder; the notice text is
        // trimmed and its 900 seconds cut to 600.
        assertEquals("http://127.0.0.1:9/show/files/a.png", m.files.get(0).url);
        assertEquals("Hi", m.noticeText);
        assertEquals(600, m.noticeSeconds);

        refused("{\"files\": [{\"name\": \"../a.png\", \"url\": \"a\"}]}", "bad file name");
        refused("{\"files\": [{\"name\": \"A.png\", \"url\": \"a\"}, {\"name\": \"a.png\", \"url\": \"b\"}]}",
                "file listed twice");
        refused("{\"files\": [{\"name\": \"a.png\", \"url\": \"http://example.com/a.png\"}]}", "url must be https");
        refused("{\"files\": [{\"name\": \"a.png\", \"url\": \"a\", \"sha256\": \"xyz\"}]}", "bad sha256");
        refused("{\"files\": []}", "manifest lists no files");
        refused("[]", "manifest is not valid JSON");

        // Parameters go after the existing k=1 and before #top, with the space in "id 1" as %20;
        // the empty argument and -1 add no parameter.
        assertEquals("https://s.example/m?k=1&d=id%201&v=1.0&st=playing#top",
                SyncEngine.checkInUrl("https://s.example/m?k=1#top", "id 1", "", "1.0", "playing", -1));
    }

    private static void refused(String manifest, String why) {
        try {
            SyncEngine.parseManifest(manifest, "http://127.0.0.1:9/manifest");
            fail("accepted " + manifest);
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(why));
        }
    }

    @Test public void mirrorCopiesOnceAndKeepsTheCurrentCopyWhenStorageIsShort() throws IOException {
        File card = tmp.newFolder();
        File a = new File(card, "a.png"), b = new File(card, "b.png");
        Files.write(a.toPath(), new byte[] {1});
        Files.write(b.toPath(), new byte[] {2});
        Mirror mirror = new Mirror(tmp.newFolder());
        // The first import copies both files; the same files in another order report no change.
        assertEquals(2, mirror.importFromCard("card", Arrays.asList(a, b), null, 0).transferred);
        assertEquals("no change", mirror.importFromCard("card", Arrays.asList(b, a), null, 0).message);

        Files.write(b.toPath(), new byte[] {2, 2});
        // Passing Long.MAX_VALUE / 4 as the last argument makes the import report too little
        // storage, and the current copy keeps the old one-byte b.png.
        Mirror.Result short_ = mirror.importFromCard("card", Arrays.asList(a, b), null, Long.MAX_VALUE / 4);
        assertFalse(short_.ok);
        assertTrue(short_.message.startsWith("not enough internal storage"));
        assertEquals(1, new File(mirror.currentDir(), "b.png").length());

        // Once space allows, only the changed b.png is transferred and a.png is linked, leaving
        // the two-byte b.png current.
        Mirror.Result changed = mirror.importFromCard("card", Arrays.asList(a, b), null, 0);
        assertEquals(1, changed.transferred);
        assertEquals(1, changed.linked);
        assertEquals(2, new File(mirror.currentDir(), "b.png").length());
    }

    @Test public void pairingBacksOffOnErrorsAndAsksForANewCodeWhenItExpires() throws IOException {
        Pairing refused = new Pairing("http://example.com/", new Pairing.Device(), "test");
        // A failing step backs off, doubling the delay from 5000 to 10000 ms.
        assertEquals(5_000, refused.step(0));
        assertEquals(10_000, refused.step(0));

        // Codes here expire after 60 seconds: at 59999 ms the first code still waits, at 60000 a
        // new, different code is asked for and the state stays WAITING.
        CloudPairing cloud = new CloudPairing(0, "http://127.0.0.1:9/", 1, 60);
        try {
            Pairing p = new Pairing(cloud.url() + "/", new Pairing.Device(), "test");
            assertEquals(Pairing.FAST_MS, p.step(0));
            String first = p.code;
            assertEquals(6, first.length());
            assertEquals(Pairing.FAST_MS, p.step(59_999));         // still waiting
            assertEquals(Pairing.FAST_MS, p.step(60_000));         // expired: a new code
            assertFalse(first.equals(p.code));
            assertEquals(Pairing.State.WAITING, p.state);
        } finally {
            cloud.stop();
        }
    }

    @Test public void linkStoreKeepsTheLinkAndKeepsADroppedUrlOutUntilACardNamesIt() {
        File dir = tmp.getRoot();
        String url = "https://s.example/show";
        new LinkStore(dir).link(url, 5, "Hall", null, "test");
        // A second LinkStore reads the first one's link.json, and applyTo fills default settings
        // with the url and 5 minute interval.
        LinkStore store = new LinkStore(dir);
        assertEquals("Hall", store.screenName);
        Settings s = Settings.defaults();
        store.applyTo(s, false);
        assertEquals(url, s.syncUrl);
        assertEquals(5, s.syncMinutes);

        assertTrue(store.disconnected(url));
        Settings folder = Settings.fromMap(Json.parseObject("{\"sync_url\": \"" + url + "\"}"));
        // After the 410 the url sits in dropped, so folder settings that still name it are
        // cleared.
        store.applyTo(folder, true);
        assertEquals("", folder.syncUrl);

        // A card relinks even a dropped url; a 410 right after returns false, since noticed still
        // holds that url.
        store.adoptFromCard(folder.raw, true);
        assertTrue(store.linked());
        assertFalse(store.disconnected(url));
        store.link(url, 5, "", null, "test");
        // unlink(false) clears noticed, so after relinking the next 410 for the same url counts as
        // first again.
        store.unlink(false);
        store.link(url, 5, "", null, "test");
        assertTrue(store.disconnected(url));
    }

    @Test public void jsonAndFileRules() throws IOException {
        // Trailing text, a top-level array, a misspelt literal and an unknown escape must each
        // throw IllegalArgumentException.
        for (String bad : new String[] {"{\"a\": 1} x", "[1]", "{\"a\": tru}", "{\"a\": \"\\x\"}"}) {
            try {
                Json.parseObject(bad);
                fail("accepted " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        String text = "{\"q\":\"say \\\"hi\\\"\\\\\\n\\u00e9\",\"n\":[1,2.5,null,true,{}]}";
        assertEquals(text.replace("\\u00e9", "\u00e9"), Json.write(Json.parseObject(text)));
        assertEquals(Long.valueOf(15), Json.lng(Json.parseObject("{\"m\": 15.0}"), "m"));

        File f = tmp.newFile();
        // The second atomic write replaces the first; readText returns the three-character text at
        // limit 3 and null at limit 2.
        FileOps.writeAtomic(f, "one");
        FileOps.writeAtomic(f, "two");
        assertEquals("two", FileOps.readText(f, 3));
        assertNull(FileOps.readText(f, 2));
        File copy = new File(tmp.getRoot(), "copy");
        FileOps.Linker before = FileOps.linker;
        // A linker that always fails forces linkOrCopy to copy; the old linker is restored in
        // finally so later tests are unaffected.
        FileOps.linker = (from, to) -> false;
        try {
            FileOps.linkOrCopy(f, copy);
        } finally {
            FileOps.linker = before;
        }
        assertEquals("two", FileOps.readText(copy, 3));
    }
}
