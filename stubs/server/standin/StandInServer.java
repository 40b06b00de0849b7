/*
 * Stand-in for the app's three outside servers (its own server with the chat feeds, the maps server
 * and the elevation service), which cannot be had here. The JDK's HttpServer on 127.0.0.1 answers
 * every path of NetworkInterface from the small data files in stubs/server/data and the requests
 * themselves. The port is the system property qthnow.port, which the build sets.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class StandInServer {
    private static final String DATA = "stubs/server/data/";
    private static final Gson GSON = new Gson();

    private static HttpServer server;
    private static JsonObject areas;
    private static JsonArray users;
    private static JsonArray elevations;
    private static JsonObject chats;
    /** token -> station callsign of the user that logged in */
    private static final Map<String, String> tokens = new HashMap<>();
    /** callsign -> last [lat, lon] it uploaded */
    public static final Map<String, double[]> positions = new HashMap<>();
    /** callsign field of the latest location upload */
    public static volatile String lastLocationCallsign;
    private static final Map<String, Long> spots = new HashMap<>();

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        if (areas == null) {
            areas = read("areas.geojson").getAsJsonObject();
            users = read("users.json").getAsJsonArray();
            elevations = read("elevation.json").getAsJsonArray();
            chats = read("chats.json").getAsJsonObject();
        }
        int port = Integer.parseInt(System.getProperty("qthnow.port", "18077"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StandInServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static JsonElement read(String name) throws IOException {
        return new JsonParser().parse(new String(Files.readAllBytes(Paths.get(DATA + name)), StandardCharsets.UTF_8));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject in = body.isEmpty() ? new JsonObject() : new JsonParser().parse(body).getAsJsonObject();
            synchronized (StandInServer.class) {
                route(exchange, path, in);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, null);
        }
    }

    private static void route(HttpExchange exchange, String path, JsonObject in) throws IOException {
        if (path.equals("/aiohttp/login")) {
            login(exchange, in);
        } else if (path.equals("/aiohttp/location")) {
            location(exchange, in);
        } else if (path.equals("/api/v1/lookup")) {
            elevation(exchange, exchange.getRequestURI().getRawQuery());
        } else if (path.equals("/static/files/maps/_mapsinfo.json")) {
            send(exchange, 200, areas.get("version"));
        } else if (path.startsWith("/static/files/maps/") && path.endsWith(".geojson")) {
            regionMap(exchange, path.substring("/static/files/maps/".length(), path.length() - ".geojson".length()));
        } else if (path.equals("/static/js/talks.json")) {
            send(exchange, 200, feed("talks"));
        } else if (path.matches("/[^/]+/chat\\.json")) {
            send(exchange, 200, feed(path.substring(1, path.indexOf("/chat.json"))));
        } else if (path.equals("/aiohttp/chat")) {
            chat(exchange, in);
        } else if (path.equals("/aiohttp/sendSpot")) {
            spot(exchange, in);
        } else {
            send(exchange, 404, null);
        }
    }

    private static void login(HttpExchange exchange, JsonObject in) throws IOException {
        for (JsonElement element : users) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("login").getAsString().equals(text(in, "login"))
                    && user.get("password").getAsString().equals(text(in, "password"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, user.get("station").getAsString());
                JsonObject station = new JsonObject();
                station.addProperty("callsign", user.get("station").getAsString());
                JsonObject settings = new JsonObject();
                settings.add("station", station);
                JsonObject out = new JsonObject();
                out.addProperty("token", token);
                out.add("settings", settings);
                send(exchange, 200, out);
                return;
            }
        }
        send(exchange, 401, null);
    }

    private static void location(HttpExchange exchange, JsonObject in) throws IOException {
        JsonArray location = in.getAsJsonArray("location");
        double lat = location.get(0).getAsDouble();
        double lon = location.get(1).getAsDouble();
        String callsign = text(in, "callsign");
        lastLocationCallsign = callsign;
        if (!callsign.isEmpty()) {
            positions.put(callsign, new double[] {lat, lon});
            System.out.println("stand-in: " + callsign + " at " + lat + ", " + lon);
        }
        JsonArray titles = new JsonArray();
        JsonArray values = new JsonArray();
        JsonObject properties = areaAt(lat, lon);
        String kind = "RDA";
        String code = "-----";
        if (properties != null) {
            for (String k : new String[] {"RDA", "WAIP", "WAB"}) {
                if (properties.has(k)) {
                    kind = k;
                    code = properties.get(k).getAsString();
                }
            }
        }
        titles.add(kind);
        titles.add("RAFA");
        values.add(code);
        values.add(properties != null && properties.has("RAFA") ? properties.get("RAFA").getAsString() : "");
        JsonObject fields = new JsonObject();
        fields.add("titles", titles);
        fields.add("values", values);
        JsonObject qth = new JsonObject();
        qth.add("fields", fields);
        JsonObject out = new JsonObject();
        out.add("qth", qth);
        send(exchange, 200, out);
    }

    /** Properties of the first area that contains the point, or null. */
    private static JsonObject areaAt(double lat, double lon) {
        for (JsonElement element : areas.getAsJsonArray("features")) {
            JsonObject feature = element.getAsJsonObject();
            JsonObject geometry = feature.getAsJsonObject("geometry");
            JsonArray polygons = geometry.getAsJsonArray("coordinates");
            if (geometry.get("type").getAsString().equals("Polygon")) {
                JsonArray single = new JsonArray();
                single.add(polygons);
                polygons = single;
            }
            for (JsonElement polygon : polygons) {
                if (inside(polygon.getAsJsonArray(), lat, lon)) {
                    return feature.getAsJsonObject("properties");
                }
            }
        }
        return null;
    }

    /** Even-odd ray casting over all rings of one polygon, so a point in a hole is outside. */
    private static boolean inside(JsonArray rings, double lat, double lon) {
        boolean inside = false;
        for (JsonElement ring : rings) {
            JsonArray points = ring.getAsJsonArray();
            for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
                double xi = points.get(i).getAsJsonArray().get(0).getAsDouble();
                double yi = points.get(i).getAsJsonArray().get(1).getAsDouble();
                double xj = points.get(j).getAsJsonArray().get(0).getAsDouble();
                double yj = points.get(j).getAsJsonArray().get(1).getAsDouble();
                if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) {
                    inside = !inside;
                }
            }
        }
        return inside;
    }

    private static void elevation(HttpExchange exchange, String query) throws IOException {
        String[] latLon = URLDecoder.decode(query.substring(query.indexOf('=') + 1), "UTF-8").split(",");
        double lat = Double.parseDouble(latLon[0]);
        double lon = Double.parseDouble(latLon[1]);
        JsonArray nearest = null;
        double best = Double.MAX_VALUE;
        for (JsonElement element : elevations) {
            JsonArray point = element.getAsJsonArray();
            double d = Math.pow(point.get(0).getAsDouble() - lat, 2) + Math.pow(point.get(1).getAsDouble() - lon, 2);
            if (d < best) {
                best = d;
                nearest = point;
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("latitude", lat);
        result.addProperty("longitude", lon);
        result.add("elevation", nearest.get(2));
        JsonArray results = new JsonArray();
        results.add(result);
        JsonObject out = new JsonObject();
        out.add("results", results);
        send(exchange, 200, out);
    }

    private static void regionMap(HttpExchange exchange, String code) throws IOException {
        JsonArray features = new JsonArray();
        for (JsonElement element : areas.getAsJsonArray("features")) {
            JsonObject properties = element.getAsJsonObject().getAsJsonObject("properties");
            if (properties.has("RDA") && properties.get("RDA").getAsString().toUpperCase().startsWith(code.toUpperCase() + "-")) {
                features.add(element);
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("type", "FeatureCollection");
        out.add("features", features);
        send(exchange, 200, out);
    }

    private static JsonArray feed(String name) {
        if (!chats.has(name)) {
            chats.add(name, new JsonArray());
        }
        return chats.getAsJsonArray(name);
    }

    private static void chat(HttpExchange exchange, JsonObject in) throws IOException {
        String feed = "talks";
        boolean admin = false;
        if (in.has("station")) {
            String station = text(in, "station");
            if (!station.equals(tokens.get(text(in, "token")))) {
                send(exchange, 403, null);
                return;
            }
            feed = station.toLowerCase().replace("/", "-");
            admin = true;
        }
        Date now = new Date();
        JsonObject post = new JsonObject();
        post.addProperty("name", text(in, "name"));
        post.addProperty("user", text(in, "from"));
        post.addProperty("date", new SimpleDateFormat("dd.MM.yyyy").format(now));
        post.addProperty("time", new SimpleDateFormat("HH:mm").format(now));
        post.addProperty("text", text(in, "text"));
        post.addProperty("admin", admin);
        feed(feed).add(post);
        send(exchange, 200, new JsonPrimitive("OK"));
    }

    private static void spot(HttpExchange exchange, JsonObject in) throws IOException {
        String userCs = text(in, "userCS");
        long now = System.currentTimeMillis();
        Long last = spots.get(userCs);
        JsonObject out = new JsonObject();
        if (last != null && now - last < 60000) {
            out.addProperty("sent", false);
            out.addProperty("secondsLeft", (60000 - (now - last)) / 1000.0);
            out.addProperty("reply", "Wait before the next spot");
        } else {
            spots.put(userCs, now);
            System.out.println("stand-in: spot " + text(in, "cs") + " " + text(in, "freq") + " " + text(in, "info") + " by " + userCs);
            out.addProperty("sent", true);
            out.addProperty("secondsLeft", 0);
            out.addProperty("reply", "Spot sent");
        }
        send(exchange, 200, out);
    }

    private static String text(JsonObject in, String key) {
        return in.has(key) && !in.get(key).isJsonNull() ? in.get(key).getAsString() : "";
    }

    private static void send(HttpExchange exchange, int code, JsonElement out) throws IOException {
        if (out == null) {
            exchange.sendResponseHeaders(code, -1);
        } else {
            byte[] bytes = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(bytes);
            }
        }
        exchange.close();
    }
}
