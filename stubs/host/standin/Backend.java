/*
 * Host side, not part of the app: a small working replacement for the app's backend, which can't
 * be had here. A plain HTTP server on a free loopback port that serves every endpoint of C.API and
 * Action from the data in stubs/backend/data.json (dates relative to today) and keeps registered
 * devices, their subscriptions, login state and push ids while it runs.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

public class Backend {

    public static final String UNKNOWN_DEVICE = "1001";
    public static final String SUBSCRIPTION_STATE = "1012";
    public static final String UNKNOWN_CODE = "1020";

    private static final Path DIR = Paths.get("stubs", "backend");
    private static final DateTimeFormatter FIXTURE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmssXX");
    private static HttpServer server;
    private static int port;

    /** Per registered device: subscribed extension ids, push id, logged in. */
    public static class Device {
        public final Set<String> subscriptions = new LinkedHashSet<>();
        public String pushId;
        public boolean loggedIn;
        public String language;
    }

    public static final Map<String, Device> devices = new ConcurrentHashMap<>();
    /** The calls answered so far, such as "devices/get_subscriptions". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private static JsonObject data;
    /** While set, answers wait for it to open, so a caller can see what the app shows meanwhile. */
    public static volatile CountDownLatch gate;

    /** Starts the server once, or again on the same port after stop(); returns the API base. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            port = server.getAddress().getPort();
            server.createContext("/", Backend::handle);
            server.start();
            if (data == null) {
                reset();
            }
        }
        return base();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static String base() {
        return "http://127.0.0.1:" + port + "/v03/";
    }

    /** Forgets every device and reads the data file again. */
    public static synchronized void reset() throws IOException {
        devices.clear();
        calls.clear();
        data = JsonParser.parseString(new String(Files.readAllBytes(DIR.resolve("data.json")), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        CountDownLatch waitFor = gate;
        if (waitFor != null) {
            try {
                waitFor.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "application/json";
        if (path.startsWith("/files/")) {
            Path file = DIR.resolve("files").resolve(Paths.get(path).getFileName().toString());
            if (!Files.exists(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(file);
            type = "image/jpeg";
        } else {
            JsonObject request = null;
            if ("POST".equals(exchange.getRequestMethod())) {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                request = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            }
            String[] parts = path.replaceFirst("^/v03/", "").replaceFirst("\\.json$", "").split("/");
            Object answer;
            synchronized (Backend.class) {
                answer = answer(parts, request);
            }
            body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Object answer(String[] p, JsonObject request) {
        String call = p[0] + "/" + p[1];
        calls.add(call);
        if (call.equals("devices/add")) {
            String id = request.getAsJsonObject("Device").get("identifier").getAsString();
            Device device = devices.computeIfAbsent(id, k -> new Device());
            for (var extension : data.getAsJsonArray("extensions")) {
                if (extension.getAsJsonObject().get("subscribed").getAsBoolean()) {
                    device.subscriptions.add(extension.getAsJsonObject().get("id").getAsString());
                }
            }
            return success(Map.of("Device", Map.of("id", id)));
        }
        // the device id follows the call, except where the extension id or the history window comes first
        String uuid = call.equals("subscriptions/remove") ? p[3] : call.equals("wallpapers/history") ? p[4] : p[2];
        Device device = devices.get(uuid);
        if (device == null) {
            return error(UNKNOWN_DEVICE, "Unknown device");
        }
        switch (call) {
            case "devices/set_language":
                device.language = request.toString();
                return success(Map.of());
            case "devices/set_push_regid":
                device.pushId = request.getAsJsonObject("Device").get("android_regid").getAsString();
                return success(Map.of());
            case "devices/login":
                String code = request.getAsJsonObject("Login").get("code").getAsString();
                if (!data.getAsJsonArray("logins").toString().contains("\"" + code + "\"")) {
                    return error(UNKNOWN_CODE, "Unknown code");
                }
                device.loggedIn = true;
                return success(Map.of("logged_in", 1));
            case "extensions/get_events":
                List<Object> fixtures = new ArrayList<>();
                for (var element : data.getAsJsonArray("fixtures")) {
                    JsonObject f = element.getAsJsonObject();
                    var start = LocalDate.now().plusDays(f.get("day").getAsInt())
                            .atTime(LocalTime.parse(f.get("time").getAsString())).atZone(ZoneId.systemDefault());
                    fixtures.add(Map.of("id", f.get("id").getAsInt(), "uid", "fixture-" + f.get("id").getAsInt(),
                            "dtstart", start.format(FIXTURE_TIME),
                            "dtend", start.plusMinutes(f.get("minutes").getAsInt()).format(FIXTURE_TIME),
                            "summary", f.get("summary").getAsString(), "category", f.get("category").getAsString(),
                            "calendar_icon", f.get("calendar_icon").getAsString()));
                }
                return success(Map.of("ExtensionEvent", fixtures));
            case "extensions/get_list":
                List<Object> list = new ArrayList<>();
                for (var element : data.getAsJsonArray("extensions")) {
                    JsonObject e = element.getAsJsonObject();
                    Map<String, Object> extension = extension(e);
                    extension.put("is_subscribed", device.subscriptions.contains(e.get("id").getAsString()) ? 1 : 0);
                    list.add(extension);
                }
                return success(Map.of("Extension", list));
            case "devices/get_subscriptions":
                List<Object> subscriptions = new ArrayList<>();
                for (var element : data.getAsJsonArray("extensions")) {
                    JsonObject e = element.getAsJsonObject();
                    String id = e.get("id").getAsString();
                    if (device.subscriptions.contains(id)) {
                        Map<String, Object> extension = extension(e);
                        extension.put("Wallpaper", wallpapers(e, LocalDate.now().minusDays(1), LocalDate.now()));
                        subscriptions.add(Map.of("id", uuid + "-" + id, "device_id", uuid, "extension_id", id, "Extension", extension));
                    }
                }
                return success(Map.of("Device", Map.of("id", uuid, "Subscription", subscriptions)));
            case "wallpapers/history":
                // wallpapers/history/{days}/{date}/{uuid}/{identifier}: the days up to and including date
                int days = Integer.parseInt(p[2]);
                LocalDate to = LocalDate.parse(p[3]);
                List<Object> history = new ArrayList<>();
                for (var element : data.getAsJsonArray("extensions")) {
                    JsonObject e = element.getAsJsonObject();
                    if (device.subscriptions.contains(e.get("id").getAsString())) {
                        history.addAll(wallpapers(e, to.minusDays(days - 1), to));
                    }
                }
                return success(Map.of("history", Map.of("date", p[3], "limit", days, "Wallpaper", history)));
            case "subscriptions/add":
                String added = request.getAsJsonObject("Subscription").get("extension_id").getAsString();
                return device.subscriptions.add(added) ? success(Map.of()) : error(SUBSCRIPTION_STATE, "Already subscribed");
            case "subscriptions/remove":
                return device.subscriptions.remove(p[2]) ? success(Map.of()) : error(SUBSCRIPTION_STATE, "Not subscribed");
            default:
                return error("404", "No such call: " + call);
        }
    }

    private static Map<String, Object> extension(JsonObject e) {
        Map<String, Object> extension = new HashMap<>();
        for (String key : new String[] {"id", "title", "description", "suggested", "logo_id", "highlight_id"}) {
            extension.put(key, e.get(key).getAsString());
        }
        extension.put("thumbnail", "http://127.0.0.1:" + port + "/files/" + e.get("thumbnail").getAsString());
        return extension;
    }

    /** The extension's wallpapers published from one day to another, both included. */
    private static List<Object> wallpapers(JsonObject e, LocalDate from, LocalDate to) {
        List<Object> list = new ArrayList<>();
        for (var element : e.getAsJsonArray("wallpapers")) {
            JsonObject w = element.getAsJsonObject();
            LocalDate published = LocalDate.now().plusDays(w.get("day").getAsInt());
            if (published.isBefore(from) || published.isAfter(to)) {
                continue;
            }
            String files = "http://127.0.0.1:" + port + "/files/" + w.get("file").getAsString();
            Map<String, Object> wallpaper = new HashMap<>();
            wallpaper.put("id", w.get("id").getAsInt());
            wallpaper.put("extension_id", e.get("id").getAsString());
            wallpaper.put("publishdate", published.toString());
            wallpaper.put("modified", published + " 08:00:00");
            for (String key : new String[] {"title", "description", "colorcode"}) {
                wallpaper.put(key, w.get(key).getAsString());
            }
            wallpaper.put("link_type_id", w.get("link_type_id").getAsInt());
            wallpaper.put("linktitle", w.get("link_title").getAsString());
            wallpaper.put("url", "https://meldaren.example/wallpapers/" + w.get("id").getAsInt());
            wallpaper.put("full_portrait", files + "-portrait.jpg");
            wallpaper.put("full_landscape", files + "-landscape.jpg");
            wallpaper.put("thumbnail", files + "-portrait.jpg");
            list.add(wallpaper);
        }
        return list;
    }

    private static Map<String, Object> success(Map<String, Object> body) {
        return Map.of("header", Map.of("response", "success"), "body", body);
    }

    private static Map<String, Object> error(String code, String message) {
        return Map.of("header", Map.of("response", "error", "error_code", code, "error_msg", message));
    }
}
