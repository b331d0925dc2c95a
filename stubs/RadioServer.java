/*
 * Station stand-in: a small HTTP server that plays the radio station's part on this machine, for
 * the app (res/values/config.xml points at it) and its tests. It is not the station's real server.
 * It cycles through the "Artist - Title" lines of playlist.txt beside it, one track per period
 * from its start, and serves:
 *   /NowPlaying  {"current_track":{"title":...,"artwork_url_large":...}}
 *   /History     {"tracks":[{"title":...,"artwork_url":...}, ...]}, tracks already played, newest first
 *   /art/N.png   a solid-colour image for track N, /logo.png the station logo
 *   /stream      an endless WAV stream of a tone that changes with the track
 * Run from the project's root, JDK only: java stubs/RadioServer.java [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

public class RadioServer {
    public static final int DEFAULT_PORT = 8469;
    public static final long TRACK_MILLIS = 30_000;
    public static final Color LOGO_COLOUR = new Color(0x1A237E);
    static final int HISTORY_SIZE = 10;
    static final int SAMPLE_RATE = 8000;

    private final List<String> playlist;
    private final long periodMillis;
    private final long startMillis;
    private final HttpServer server;

    /** Track 0 starts at startMillis; each later one periodMillis after the one before. */
    public RadioServer(int port, long periodMillis, long startMillis) throws IOException {
        this.playlist = Files.readAllLines(Paths.get("stubs", "playlist.txt"), StandardCharsets.UTF_8)
                .stream().map(String::trim).filter(line -> !line.isEmpty()).collect(Collectors.toList());
        this.periodMillis = periodMillis;
        this.startMillis = startMillis;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/NowPlaying", exchange ->
                send(exchange, "application/json", ("{\"current_track\":" + track(exchange, current(), "artwork_url_large") + "}").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/History", exchange -> {
            int now = current();
            StringBuilder tracks = new StringBuilder();
            for (int i = now - 1; i >= Math.max(0, now - HISTORY_SIZE); i--)
                tracks.append(tracks.length() > 0 ? "," : "").append(track(exchange, i, "artwork_url"));
            send(exchange, "application/json", ("{\"tracks\":[" + tracks + "]}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/art/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/art/".length()).replace(".png", "");
            send(exchange, "image/png", png(artColour(Integer.parseInt(name))));
        });
        server.createContext("/logo.png", exchange -> send(exchange, "image/png", png(LOGO_COLOUR)));
        server.createContext("/stream", this::stream);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        RadioServer server = new RadioServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT, TRACK_MILLIS, System.currentTimeMillis());
        System.out.println("Station stand-in at http://localhost:" + server.server.getAddress().getPort() + "/");
    }

    public void stop() {
        server.stop(0);
    }

    /** The playlist line of track n, which cycles through the playlist. */
    private String title(int n) {
        return playlist.get(n % playlist.size());
    }

    public static Color artColour(int n) {
        return Color.getHSBColor(n * 0.13f, 0.8f, 0.9f);
    }

    private int current() {
        return (int) ((System.currentTimeMillis() - startMillis) / periodMillis);
    }

    private String track(HttpExchange exchange, int n, String artworkKey) {
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        String title = title(n).replace("\\", "\\\\").replace("\"", "\\\"");
        return "{\"title\":\"" + title + "\",\"" + artworkKey + "\":\"" + base + "art/" + n + ".png\"}";
    }

    private static byte[] png(Color colour) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++)
            for (int x = 0; x < 48; x++)
                image.setRGB(x, y, colour.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** 8 kHz 8-bit mono WAV, sent in real time until the listener goes away. */
    private void stream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(-1).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(-1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(header.array());
            byte[] second = new byte[SAMPLE_RATE];
            for (long sample = 0; ; ) {
                double frequency = 220 + 55 * (current() % 8);
                for (int i = 0; i < second.length; i++, sample++)
                    second[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * frequency * sample / SAMPLE_RATE));
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        }
    }
}
