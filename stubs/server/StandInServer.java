package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Stand-in for the two servers the app talks to, on 127.0.0.1:18080 (JDK only).
 * GET /search/photos?query=Q&amp;page=N: the wallpaper search, 30 results a page computed from Q and N.
 * GET /photo/ID?w=W&amp;h=H: a generated PNG of that size for a result.
 * POST /firebase_token with token=T: the app server's token endpoint, which keeps and prints each
 * token; GET lists the kept tokens, one a line.
 */
public class StandInServer implements HttpHandler {
    private final List<String> tokens = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext("/", new StandInServer());
        server.start();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        try {
            if (path.equals("/search/photos")) {
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/photo/";
                StringBuilder json = new StringBuilder("{\"results\":[");
                for (int i = 0; i < 30; i++) {
                    String id = Integer.toHexString((query.get("query") + "/" + query.get("page") + "/" + i).hashCode());
                    json.append(i == 0 ? "" : ",").append("{\"id\":\"").append(id)
                            .append("\",\"urls\":{\"small\":\"").append(base).append(id).append("?w=400&h=600\",")
                            .append("\"thumb\":\"").append(base).append(id).append("?w=200&h=200\"}}");
                }
                send(exchange, 200, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/photo/")) {
                int width = Math.min(Integer.parseInt(query.get("w")), 4096);
                int height = Math.min(Integer.parseInt(query.get("h")), 4096);
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                Graphics2D graphics = image.createGraphics();
                Color color = new Color(path.hashCode() * 0x9E3779B1);
                graphics.setPaint(color);
                graphics.fillRect(0, 0, width, height);
                graphics.setPaint(color.darker());
                graphics.fillOval(width / 4, height / 4, width / 2, height / 2);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                send(exchange, 200, "image/png", png.toByteArray());
            } else if (path.equals("/firebase_token")) {
                synchronized (tokens) {
                    if ("POST".equals(exchange.getRequestMethod())) {
                        String token = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("token");
                        tokens.add(token);
                        System.out.println("firebase token: " + token);
                    }
                    send(exchange, 200, "text/plain", String.join("\n", tokens).getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> values = new HashMap<>();
        for (String pair : form == null ? new String[0] : form.split("&")) {
            String[] keyValue = pair.split("=", 2);
            values.put(keyValue[0], keyValue.length < 2 ? "" : URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
