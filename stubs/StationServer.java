// Stand-in for the radio station's API server, which can't be had here. Not the real server.
// Run: java stubs/StationServer.java <playlist> [port] [seconds per track]
// It plays a playlist ("Artist - Song" a line) in turn, starting as a station that has just played it
// down to its last line, and answers GET /NowPlaying, GET /History, the artwork of each line and the logo.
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class StationServer {
    public static final int DEFAULT_PORT = 8473;

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        int seconds = args.length > 2 ? Integer.parseInt(args[2]) : 180;
        start(args[0], port, seconds);
        System.out.println("Station stand-in on http://127.0.0.1:" + port + "/");
    }

    public static HttpServer start(String playlistFile, final int port, final int seconds) throws IOException {
        final List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(playlistFile), StandardCharsets.UTF_8))
            if (!line.trim().isEmpty())
                lines.add(line);
        final long started = System.currentTimeMillis();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int count = lines.size();
            // The line on air: the last one at the start, then the next every given number of seconds
            int onAir = (int) ((count - 1 + (System.currentTimeMillis() - started) / (seconds * 1000L)) % count);
            int art = path.matches("/art/\\d{1,9}\\.png") ? Integer.parseInt(path.replaceAll("\\D", "")) : count;
            if (path.equals("/NowPlaying")) {
                send(exchange, "application/json", ("{\"current_track\": " + track(lines, onAir, port, "artwork_url_large") + "}").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/History")) {
                StringBuilder tracks = new StringBuilder();
                for (int i = 0; i < count; i++)
                    tracks.append(i == 0 ? "" : ", ").append(track(lines, (onAir - i + count) % count, port, "artwork_url"));
                send(exchange, "application/json", ("{\"tracks\": [" + tracks + "]}").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/logo.png")) {
                // Smaller than the artwork, so that the two can be told apart
                send(exchange, "image/png", png(Color.DARK_GRAY, 16));
            } else if (art < count) {
                // A plain colour of its own for each line
                send(exchange, "image/png", png(Color.getHSBColor(art / (float) count, 0.7f, 0.9f), 32));
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static String track(List<String> lines, int index, int port, String artworkKey) {
        String title = lines.get(index).replace("\\", "\\\\").replace("\"", "\\\"");
        return "{\"title\": \"" + title + "\", \"" + artworkKey + "\": \"http://127.0.0.1:" + port + "/art/" + index + ".png\"}";
    }

    private static byte[] png(Color color, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < size; x++)
            for (int y = 0; y < size; y++)
                image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    public static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
