/*
 * REPLACEMENT FOR THE SYNC SERVER. Serves a folder of this machine as the show of one screen, on
 * this machine only: any GET that is not under /files/ is a check-in and answers the manifest
 * that SyncEngine reads (version, screen name, the folder's settings.json, a notice when one is
 * set, and the folder's files with their size and SHA-256), worked out from the folder at that
 * moment; /files/NAME serves the file. Every check-in is logged with its query. A screen that was
 * removed gets HTTP 410.
 *
 *   --dir DIR       the folder to serve (required)
 *   --port N        port on 127.0.0.1 (default 8090); the screen's sync_url is http://127.0.0.1:N/
 *   --name NAME     the screen name in the manifest
 * Commands on stdin: notice TEXT (show TEXT in the banner), clear (take it off), remove (answer
 * 410 from now on), restore (answer the manifest again).
 */
package com.renlenex.signage.stubs;

import com.renlenex.signage.core.FileOps;
import com.renlenex.signage.core.Json;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SyncServer {
    private final File dir;
    private final String name;
    private final HttpServer server;
    private volatile boolean removed;
    private volatile Map<String, Object> notice;
    private int notices;

    public SyncServer(File dir, int port, String name) throws IOException {
        this.dir = dir;
        this.name = name;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        System.out.println("sync server: serving " + dir + " at " + url());
    }

    /** The sync_url a screen is given. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** From now on the screen gets 410 (true) or the manifest (false). */
    public void remove(boolean removed) {
        this.removed = removed;
        System.out.println("sync server: " + (removed ? "the screen is removed (410)" : "the screen is back"));
    }

    /** A notice with a fresh id: the text for seconds, or a clear when text is null. */
    public synchronized void notice(String text, int seconds) {
        Map<String, Object> n = new LinkedHashMap<>();
        n.put("id", "n" + (++notices) + "-" + System.currentTimeMillis());
        n.put("text", text == null ? "clear" : text);
        n.put("seconds", (long) seconds);
        if (text == null) n.put("clear", true);
        notice = n;
        System.out.println("sync server: notice " + n.get("id") + (text == null ? " clear" : ": " + text));
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        try {
            if (path.startsWith("/files/")) {
                File f = new File(dir, path.substring(7));
                if (!f.isFile() || !f.getParentFile().equals(dir)) {
                    send(x, 404, "no such file".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                x.sendResponseHeaders(200, f.length());
                try (InputStream in = new FileInputStream(f); OutputStream out = x.getResponseBody()) {
                    in.transferTo(out);
                }
                return;
            }
            System.out.println("sync server: check-in " + x.getRequestURI().getRawQuery());
            if (removed) send(x, 410, "{\"message\":\"this screen was removed\"}".getBytes(StandardCharsets.UTF_8));
            else send(x, 200, Json.write(manifest()).getBytes(StandardCharsets.UTF_8));
        } finally {
            x.close();
        }
    }

    /** The manifest for the folder as it is now. */
    private Map<String, Object> manifest() throws IOException {
        List<Object> files = new ArrayList<>();
        StringBuilder all = new StringBuilder();
        for (File f : showFiles(dir)) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", f.getName());
            item.put("url", "files/" + f.getName());
            item.put("sha256", FileOps.sha256(f));
            item.put("size", f.length());
            files.add(item);
            all.append(f.getName()).append('|').append(item.get("sha256")).append('\n');
        }
        String settingsText = FileOps.readText(new File(dir, "settings.json"), 256 * 1024);
        all.append(settingsText);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("version", FileOps.hex(FileOps.sha256().digest(all.toString().getBytes(StandardCharsets.UTF_8))).substring(0, 12));
        Map<String, Object> screen = new LinkedHashMap<>();
        screen.put("name", name);
        m.put("screen", screen);
        m.put("settings", settingsText == null ? new LinkedHashMap<>() : Json.parseObject(settingsText));
        if (notice != null) m.put("notice", notice);
        m.put("files", files);
        return m;
    }

    /** The files of a show folder by name: no folders, hidden files or settings.json. */
    static List<File> showFiles(File dir) {
        File[] list = dir.listFiles();
        List<File> out = new ArrayList<>();
        if (list == null) return out;
        Arrays.sort(list);
        for (File f : list)
            if (f.isFile() && !f.getName().startsWith(".") && !f.getName().equals("settings.json")) out.add(f);
        return out;
    }

    static void send(HttpExchange x, int status, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        File dir = null;
        int port = 8090;
        String name = "";
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dir": dir = new File(args[++i]).getAbsoluteFile(); break;
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--name": name = args[++i]; break;
                default: throw new IllegalArgumentException("unknown argument " + args[i]);
            }
        }
        if (dir == null || !dir.isDirectory()) throw new IllegalArgumentException("--dir needs a folder");
        SyncServer s = new SyncServer(dir, port, name);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.startsWith("notice ")) s.notice(line.substring(7).trim(), 30);
            else if (line.equals("clear")) s.notice(null, 1);
            else if (line.equals("remove")) s.remove(true);
            else if (line.equals("restore")) s.remove(false);
            else if (!line.isEmpty()) System.out.println("sync server: commands are notice TEXT, clear, remove, restore");
        }
        // stdin closed: keep serving until the process is stopped.
    }
}
