/*
 * STAND-IN FOR THE DESKTOP PROGRAM (STUDIO) that puts shows on a screen over the local network.
 * It finds the screen by its UDP beacon, asks to connect (the screen shows a code), sends the code
 * typed on stdin or given with --code and gets a token, reads the screen's facts and pushes a
 * folder of this machine as a show: one JSON line with the version, label, the folder's
 * settings.json and the files, then the files' bytes in that order.
 *
 *   Studio [--host H] [--code CODE] [--token T] [--screen NAME] DIR
 *   --host H        where to look for the screen (default localhost; any address the beacon hears)
 *   --token T       a token from an earlier connect: skip connecting
 *   --screen NAME   the name this screen gets
 */
package com.renlenex.signage.stubs;

import com.renlenex.signage.core.FileOps;
import com.renlenex.signage.core.Json;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Studio {
    /** The beacon's port on every screen. */
    public static final int BEACON_PORT = 47801;
    public static final String COMPUTER = "studio-stand-in";

    private Studio() {}

    /** Asks the beacon at host; the screen's answer (id, name, state, port), or null. */
    public static Map<String, Object> find(String host) throws IOException {
        try (DatagramSocket s = new DatagramSocket()) {
            s.setSoTimeout(3000);
            byte[] ask = "IMDS-FIND".getBytes(StandardCharsets.UTF_8);
            s.send(new DatagramPacket(ask, ask.length, InetAddress.getByName(host), BEACON_PORT));
            DatagramPacket answer = new DatagramPacket(new byte[4096], 4096);
            s.receive(answer);
            return Json.parseObject(new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8));
        } catch (java.net.SocketTimeoutException none) {
            return null;
        }
    }

    /** One answer of the screen. */
    public static final class Reply {
        public int status;
        public Map<String, Object> body;
    }

    /** A request to the screen's LAN server; body bytes may be null. */
    public static Reply call(String base, String method, String path, String token, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(5000);
        c.setReadTimeout(60_000);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        Reply r = new Reply();
        r.status = c.getResponseCode();
        try (InputStream in = r.status >= 400 ? c.getErrorStream() : c.getInputStream()) {
            r.body = Json.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        c.disconnect();
        return r;
    }

    public static Reply connect(String base) throws IOException {
        return call(base, "POST", "/connect", null, json("computer", COMPUTER, "name", "Studio stand-in"));
    }

    public static Reply confirm(String base, String code, String screen) throws IOException {
        return call(base, "POST", "/confirm", null,
                json("computer", COMPUTER, "name", "Studio stand-in", "code", code, "screen", screen));
    }

    /** Pushes the folder's files (and its settings.json) as a show. */
    public static Reply push(String base, String token, File dir) throws IOException {
        if (!dir.isDirectory()) throw new IOException("not a folder: " + dir);
        List<File> send = SyncServer.showFiles(dir);
        List<Object> files = new ArrayList<>();
        StringBuilder all = new StringBuilder();
        for (File f : send) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", f.getName());
            item.put("size", f.length());
            item.put("sha256", FileOps.sha256(f));
            files.add(item);
            all.append(item.get("sha256"));
        }
        Map<String, Object> head = new LinkedHashMap<>();
        head.put("version", FileOps.hex(FileOps.sha256().digest(all.toString().getBytes(StandardCharsets.UTF_8))).substring(0, 8));
        head.put("label", dir.getName());
        String settings = FileOps.readText(new File(dir, "settings.json"), 256 * 1024);
        head.put("settings", settings == null ? new LinkedHashMap<>() : Json.parseObject(settings));
        head.put("files", files);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write((Json.write(head) + "\n").getBytes(StandardCharsets.UTF_8));
        for (File f : send) {
            try (InputStream in = new FileInputStream(f)) {
                in.transferTo(body);
            }
        }
        return call(base, "POST", "/show", token, body.toByteArray());
    }

    private static byte[] json(String... keyValues) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) o.put(keyValues[i], keyValues[i + 1]);
        return Json.write(o).getBytes(StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        String host = "localhost", code = null, token = null, screen = "Screen";
        File dir = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--host": host = args[++i]; break;
                case "--code": code = args[++i]; break;
                case "--token": token = args[++i]; break;
                case "--screen": screen = args[++i]; break;
                default: dir = new File(args[i]).getAbsoluteFile();
            }
        }
        if (dir == null) throw new IllegalArgumentException("name the folder to push");
        Map<String, Object> found = find(host);
        if (found == null) {
            System.out.println("studio: no screen answers at " + host);
            System.exit(1);
        }
        System.out.println("studio: found " + Json.write(found));
        String base = "http://" + host + ":" + Json.lng(found, "port");
        if (token == null) {
            System.out.println("studio: connect -> HTTP " + connect(base).status);
            if (code == null) {
                System.out.print("studio: type the code the screen shows: ");
                code = new BufferedReader(new InputStreamReader(System.in)).readLine();
            }
            Reply r = confirm(base, code == null ? "" : code.trim(), screen);
            System.out.println("studio: confirm -> HTTP " + r.status + " " + Json.write(r.body));
            if (r.status != 200) System.exit(1);
            token = Json.str(r.body, "token");
        }
        Reply facts = call(base, "GET", "/facts", token, null);
        System.out.println("studio: facts -> HTTP " + facts.status + " " + Json.write(facts.body));
        if (facts.status != 200) System.exit(1);
        Reply r = push(base, token, dir);
        System.out.println("studio: show -> HTTP " + r.status + " " + Json.write(r.body));
        System.exit(r.status == 200 ? 0 : 1);
    }
}
