package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Stand-in for the two servers the app talks to, on 127.0.0.1 (JDK only):
 * GET /search/photos?query=Q&amp;page=N, the wallpaper search, 30 results a page computed from Q and N;
 * GET /photo/ID?w=W&amp;h=H, a generated PNG of that size for a result;
 * POST /firebase_token (token=T), the app server's token endpoint, which keeps and prints each
 * token; GET /firebase_token lists the kept tokens, one a line.
 */
public class StandInServer implements HttpHandler {
    static final int PAGE_SIZE = 30;
    private final List<String> tokens = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new StandInServer());
        server.start();
        System.out.println("Stand-in server on http://127.0.0.1:" + port);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        try {
            if (path.equals("/search/photos")) {
                search(exchange, query.getOrDefault("query", ""), Integer.parseInt(query.get("page")));
            } else if (path.startsWith("/photo/")) {
                photo(exchange, path.substring(7), Integer.parseInt(query.get("w")), Integer.parseInt(query.get("h")));
            } else if (path.equals("/firebase_token")) {
                token(exchange);
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void search(HttpExchange exchange, String term, int page) throws IOException {
        if (page < 1) {
            throw new IllegalArgumentException("page starts at 1");
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/photo/";
        StringBuilder json = new StringBuilder("{\"page\":" + page + ",\"results\":[");
        for (int i = 0; i < PAGE_SIZE; i++) {
            String id = Integer.toHexString((term + "/" + page + "/" + i).hashCode());
            json.append(i == 0 ? "" : ",").append("{\"id\":\"").append(id).append("\",\"urls\":{")
                    .append("\"small\":\"").append(base).append(id).append("?w=400&h=600\",")
                    .append("\"thumb\":\"").append(base).append(id).append("?w=200&h=200\"}}");
        }
        send(exchange, 200, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }

    private void photo(HttpExchange exchange, String id, int width, int height) throws IOException {
        if (width < 1 || height < 1 || width > 4096 || height > 4096) {
            throw new IllegalArgumentException("size out of range");
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        Color color = new Color(id.hashCode());
        graphics.setPaint(color);
        graphics.fillRect(0, 0, width, height);
        graphics.setPaint(color.darker());
        graphics.fillOval(width / 4, height / 4, width / 2, height / 2);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private void token(HttpExchange exchange) throws IOException {
        synchronized (tokens) {
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String token = parse(body).get("token");
                tokens.add(token);
                System.out.println("firebase token: " + token);
            }
            send(exchange, 200, "text/plain", String.join("\n", tokens).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> values = new HashMap<>();
        for (String pair : form == null ? new String[0] : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
