/*
 * REPLACEMENT FOR THE CLOUD PAIRING SERVICE, on this machine only. A screen posts its facts to
 * /api/v1/pair and gets a code, a token and the code's lifetime; it then polls
 * /api/v1/pair/TOKEN, which says "waiting" until somebody links the code (typed on this program's
 * stdin, as a person would type it on the website) and then hands out the sync address, interval
 * and screen name. Unknown tokens get 404, expired codes 410.
 *
 *   --sync URL      the sync_url handed out on linking, e.g. the SyncServer's (required)
 *   --port N        port on 127.0.0.1 (default 8091); the screen's cloud_url is http://127.0.0.1:N
 *   --minutes N     sync_minutes handed out (default 2)
 *   --expires S     lifetime of a code in seconds (default 900)
 * stdin: one line per link, CODE [SCREEN NAME]; the code is six characters, spaces in it are ignored.
 */
package com.renlenex.signage.stubs;

import com.renlenex.signage.core.FileOps;
import com.renlenex.signage.core.Json;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CloudPairing {
    /** Codes are six characters, which the screen shows as "K7P 4QX"; no 0/O or 1/I to mix up. */
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final int CODE_LENGTH = 6;

    /** One code handed out. */
    private static final class Pair {
        String code, device, name;
        long until;
        boolean linked;
    }

    private final String syncUrl;
    private final int minutes;
    private final int expires;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    /** token → pair */
    private final Map<String, Pair> pairs = new LinkedHashMap<>();

    public CloudPairing(int port, String syncUrl, int minutes, int expires) throws IOException {
        this.syncUrl = syncUrl;
        this.minutes = minutes;
        this.expires = expires;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/pair", this::handle);
        server.start();
        System.out.println("cloud: pairing at " + url() + ", linked screens sync from " + syncUrl);
    }

    /** The cloud_url a screen is given. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Links the code as the named screen; false when no such code is waiting. */
    public synchronized boolean link(String code, String name) {
        String c = code.replace(" ", "").toUpperCase(java.util.Locale.ROOT);
        for (Pair p : pairs.values()) {
            if (p.code.equals(c) && !p.linked && System.currentTimeMillis() < p.until) {
                p.linked = true;
                p.name = name;
                System.out.println("cloud: code " + c + " linked as \"" + name + "\" (device " + p.device + ")");
                return true;
            }
        }
        System.out.println("cloud: no code " + c + " is waiting");
        return false;
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            if (x.getRequestMethod().equals("POST") && path.equals("/api/v1/pair")) {
                send(x, 200, ask(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if (x.getRequestMethod().equals("GET") && path.startsWith("/api/v1/pair/")) {
                poll(x, path.substring(13));
            } else {
                send(x, 404, message("no such request"));
            }
        } finally {
            x.close();
        }
    }

    private synchronized Map<String, Object> ask(String body) {
        Pair p = new Pair();
        p.device = Json.str(Json.parseObject(body), "device_id");
        StringBuilder c = new StringBuilder();
        for (int i = 0; i < CODE_LENGTH; i++) c.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        p.code = c.toString();
        p.until = System.currentTimeMillis() + expires * 1000L;
        byte[] t = new byte[16];
        random.nextBytes(t);
        String token = FileOps.hex(t);
        pairs.put(token, p);
        System.out.println("cloud: code " + p.code + " for device " + p.device);
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("code", p.code);
        o.put("token", token);
        o.put("expires_in", (long) expires);
        return o;
    }

    private void poll(HttpExchange x, String token) throws IOException {
        Map<String, Object> o = new LinkedHashMap<>();
        synchronized (this) {
            Pair p = pairs.get(token);
            if (p == null) {
                send(x, 404, message("unknown token"));
                return;
            }
            if (!p.linked && System.currentTimeMillis() >= p.until) {
                send(x, 410, message("the code has expired"));
                return;
            }
            o.put("status", p.linked ? "linked" : "waiting");
            if (p.linked) {
                o.put("sync_url", syncUrl);
                o.put("sync_minutes", (long) minutes);
                o.put("name", p.name);
            }
        }
        send(x, 200, o);
    }

    private static Map<String, Object> message(String text) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("message", text);
        return o;
    }

    private static void send(HttpExchange x, int status, Map<String, Object> body) throws IOException {
        SyncServer.send(x, status, Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        String sync = null;
        int port = 8091, minutes = 2, expires = 900;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--sync": sync = args[++i]; break;
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--minutes": minutes = Integer.parseInt(args[++i]); break;
                case "--expires": expires = Integer.parseInt(args[++i]); break;
                default: throw new IllegalArgumentException("unknown argument " + args[i]);
            }
        }
        if (sync == null) throw new IllegalArgumentException("--sync needs the sync_url to hand out");
        CloudPairing cloud = new CloudPairing(port, sync, minutes, expires);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            // The first six characters other than spaces are the code; the rest is the screen name.
            int end = 0;
            for (int n = 0; end < line.length() && n < CODE_LENGTH; end++) if (line.charAt(end) != ' ') n++;
            cloud.link(line.substring(0, end), line.substring(end).trim());
        }
    }
}
