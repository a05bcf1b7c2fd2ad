package com.cynelor.lagusitinurhaliza;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the music host, which can't be had here: a small HTTP server on localhost that
 * serves the shipped remote tracks (the files in stubs/musichost/files) under /music/, streams
 * them one after another as the live station under /live/stream, and answers the station's
 * status page, /live/7.html, with figures computed from what it is serving.
 */
public final class MusicHost {
    /** The port the shipped playlist's addresses name. */
    public static final int PORT = 8571;
    private static final int MAX_LISTENERS = 32;
    private static final int[] MPEG1_LAYER3_KBPS = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };

    private final HttpServer server;
    private final File folder = new File("stubs/musichost/files");
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private volatile String streamTitle = "";

    private MusicHost(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/music/", this::serveTrack);
        server.createContext("/live/stream", this::serveStream);
        server.createContext("/live/7.html", this::serveStatus);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "music host");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    public static MusicHost start() throws IOException {
        return new MusicHost(PORT);
    }

    public void stop() {
        server.stop(0);
    }

    private File[] tracks() {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".mp3"));
        java.util.Arrays.sort(files);
        return files;
    }

    private void serveTrack(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/music/".length()));
        if (!file.isFile() || !file.getParentFile().equals(folder)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            send(Files.readAllBytes(file.toPath()), out);
        }
    }

    /** Sends at about 55 KB/s, as a host on the network would, so that a download takes a while. */
    private static void send(byte[] data, OutputStream out) throws IOException {
        for (int sent = 0; sent < data.length; sent += 8192) {
            out.write(data, sent, Math.min(8192, data.length - sent));
            out.flush();
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }

    /** Streams each track once, in turn; the listener counts while it is connected. */
    private void serveStream(HttpExchange exchange) throws IOException {
        int now = listeners.incrementAndGet();
        peak.accumulateAndGet(now, Math::max);
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (File track : tracks()) {
                streamTitle = track.getName().replaceFirst("\\.mp3$", "");
                send(Files.readAllBytes(track.toPath()), out);
            }
        } finally {
            listeners.decrementAndGet();
            streamTitle = listeners.get() > 0 ? streamTitle : "";
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        // The second field is always 1 here, while a SHOUTCAST server's 7.html reports 0 there
        // when no source is connected, so this page can never show an offline station.
        String page = "<html><body>" + listeners.get() + ",1," + peak.get() + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + bitrate(tracks()[0]) + "," + streamTitle + "</body></html>";
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The kbps of the first MPEG-1 Layer III frame after the file's ID3 tag. */
    private static int bitrate(File track) throws IOException {
        byte[] data = Files.readAllBytes(track.toPath());
        int start = 0;
        if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            start = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
        }
        for (int i = start; i + 2 < data.length; i++) {
            if ((data[i] & 0xff) == 0xff && (data[i + 1] & 0xfe) == 0xfa) {
                return MPEG1_LAYER3_KBPS[(data[i + 2] & 0xf0) >> 4];
            }
        }
        return 0;
    }
}
