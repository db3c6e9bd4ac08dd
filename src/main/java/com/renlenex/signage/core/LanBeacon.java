/*
 * Answers Studio's search for screens on the local network. Studio sends a UDP datagram that
 * starts with "IMDS-FIND" to the beacon port (broadcast, or straight to an address); the beacon
 * answers the sender with one JSON object: the device id, screen name, state and the LAN server's
 * port. Other datagrams are ignored.
 */
package com.renlenex.signage.core;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Makes the LAN server findable. */
public final class LanBeacon {
    static final String ASK = "IMDS-FIND";

    private final LanServer lan;
    private volatile DatagramSocket socket;

    public LanBeacon(LanServer lan) {
        this.lan = lan;
    }

    /** Starts answering on port; does nothing when already running. */
    public synchronized void start(int port) throws IOException {
        if (socket != null) return;
        final DatagramSocket s = new DatagramSocket(port);
        s.setBroadcast(true);
        socket = s;
        Thread t = new Thread(new Runnable() {
            @Override public void run() { answer(s); }
        }, "lan-beacon");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stop() {
        if (socket == null) return;
        socket.close();
        socket = null;
    }

    private void answer(DatagramSocket s) {
        byte[] buf = new byte[512];
        while (!s.isClosed()) {
            try {
                DatagramPacket ask = new DatagramPacket(buf, buf.length);
                s.receive(ask);
                String text = new String(ask.getData(), 0, ask.getLength(), StandardCharsets.UTF_8);
                if (!text.startsWith(ASK) || !lan.running()) continue;
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("id", lan.host().deviceId());
                o.put("name", lan.name());
                o.put("state", lan.host().state());
                o.put("port", lan.port());
                byte[] b = Json.write(o).getBytes(StandardCharsets.UTF_8);
                s.send(new DatagramPacket(b, b.length, ask.getSocketAddress()));
            } catch (IOException e) {
                if (!s.isClosed()) SLog.w("lan beacon: " + e);
            }
        }
    }
}
