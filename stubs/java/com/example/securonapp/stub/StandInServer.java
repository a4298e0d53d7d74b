/*
 * Stand-in server: a small in-memory replacement for the app's backend (Globals.MAIN_DOMAIN,
 * …/mobileapp/) and for the Hikvision gateway (Globals.HIKVISION_API_IP), which can't be reached
 * from here. It is not the real service. It keeps accounts, objects, events, media, payments and
 * the rest in memory, seeded from standin-data.json, and answers each endpoint the app calls by
 * computing from the request and that state, in the forms the app parses.
 */
package com.example.securonapp.stub;

import com.example.securonapp.classes.SignInInfo;
import com.example.securonapp.helpers.Globals;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class StandInServer {

    /** One endpoint: computes the answer's text from the request and the state. */
    public interface Endpoint {
        String answer(Request request) throws Exception;
    }

    /** A request's method and its parameters, from the query and the url-encoded form alike. */
    public static final class Request {
        public final String method;
        public final Map<String, String> params = new HashMap<>();

        Request(String method) {
            this.method = method;
        }

        public String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }
    }

    public final Gson gson = new Gson();
    /** The whole state: {"users": [...], ...}; each user is a SignInInfo in JSON plus Password. */
    public final JsonObject state;
    /** Every request served, as "name?param=value&…", for the tests to read. */
    public final List<String> log = new ArrayList<>();
    /** The raw query of every request served with one, for the tests to see what went in the address. */
    public final List<String> queries = new ArrayList<>();
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private HttpServer http;
    private String base;

    public StandInServer() {
        InputStream data = StandInServer.class.getResourceAsStream("/standin-data.json");
        state = JsonParser.parseReader(new InputStreamReader(data, StandardCharsets.UTF_8)).getAsJsonObject();
        handle("checkuser", this::checkUser);
        ObjectEndpoints.register(this);
        HikvisionEndpoints.register(this);
        AlarmButtonEndpoints.register(this);
        FamilyEndpoints.register(this);
        EventEndpoints.register(this);
        PaymentEndpoints.register(this);
        AccountEndpoints.register(this);
        OldScreenEndpoints.register(this);
    }

    /** Starts a stand-in on 127.0.0.1 at a free port and points Globals at it. */
    public static StandInServer start() throws IOException {
        StandInServer server = new StandInServer();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.http.createContext("/", server::serve);
        server.http.start();
        server.base = "http://127.0.0.1:" + server.http.getAddress().getPort() + "/";
        Globals.MAIN_DOMAIN = server.base + "mobileapp/";
        Globals.HIKVISION_API_IP = server.base + "hikvision/";
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /** The address of this server, ending in a slash. */
    public String base() {
        return base;
    }

    public void handle(String name, Endpoint endpoint) {
        endpoints.put(name, endpoint);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange.getRequestMethod());
        String query = exchange.getRequestURI().getRawQuery();
        readParams(query, request.params);
        byte[] body = exchange.getRequestBody().readAllBytes();
        readParams(new String(body, StandardCharsets.UTF_8), request.params);

        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/media/")) {
            serveMedia(exchange, path);
            return;
        }
        String name = path.replaceFirst("^/(mobileapp|hikvision)/", "");
        synchronized (log) {
            log.add(name + (request.params.isEmpty() ? "" : "?" + join(request.params)));
            if (query != null) queries.add(query);
        }
        int status = 200;
        String answer;
        Endpoint endpoint = endpoints.get(name);
        try {
            synchronized (state) {
                answer = endpoint == null ? null : endpoint.answer(request);
            }
            if (answer == null) {
                status = 404;
                answer = "Not found";
            }
        } catch (Exception e) {
            status = 500;
            answer = String.valueOf(e);
        }
        // Media and payment addresses in the state are kept relative to this server.
        byte[] bytes = answer.replace("{base}", base).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType(name));
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Pictures are small placeholder images, one colour each; videos a few placeholder bytes. */
    private void serveMedia(HttpExchange exchange, String path) throws IOException {
        byte[] bytes;
        if (path.endsWith(".png")) {
            BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(Math.abs(path.hashCode()) % 0xFFFFFF));
            g.fillRect(0, 0, 64, 48);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            bytes = png.toByteArray();
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        } else {
            bytes = ("placeholder video " + path).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "video/mp4");
        }
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String contentType(String name) {
        return name.endsWith(".html") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
    }

    private static void readParams(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static String join(Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        params.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e ->
                text.append(text.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue()));
        return text.toString();
    }

    // ---- the state ----

    public JsonArray users() {
        return state.getAsJsonArray("users");
    }

    /** The user of that name, or null. */
    public JsonObject user(String userName) {
        for (JsonElement user : users()) {
            if (user.getAsJsonObject().get("UserName").getAsString().equals(userName))
                return user.getAsJsonObject();
        }
        return null;
    }

    /** Every object: the AccountInfos entries of all users. */
    public List<JsonObject> objects() {
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement user : users()) {
            JsonArray objects = user.getAsJsonObject().getAsJsonArray("AccountInfos");
            if (objects == null) continue;
            for (JsonElement object : objects) all.add(object.getAsJsonObject());
        }
        return all;
    }

    /** The object (an AccountInfos entry of any user) with that account number, or null. */
    public JsonObject object(String account) {
        for (JsonObject object : objects()) {
            if (object.get("Account").getAsString().equals(account)) return object;
        }
        return null;
    }

    /** The user whose objects hold that account number, or null. */
    public JsonObject ownerOf(String account) {
        for (JsonElement user : users()) {
            JsonArray objects = user.getAsJsonObject().getAsJsonArray("AccountInfos");
            if (objects == null) continue;
            for (JsonElement object : objects) {
                if (object.getAsJsonObject().get("Account").getAsString().equals(account))
                    return user.getAsJsonObject();
            }
        }
        return null;
    }

    /** The user's sign-in answer: the app's SignInInfo built from the state. */
    public String signInInfo(JsonObject user) {
        SignInInfo info = gson.fromJson(user, SignInInfo.class);
        info.ErrorCode = 0;
        info.ErrorText = "";
        return gson.toJson(info);
    }

    private String checkUser(Request request) {
        JsonObject user = user(request.param("userName"));
        if (user == null || !user.get("Password").getAsString().equals(request.param("password"))) {
            SignInInfo refused = new SignInInfo();
            refused.ErrorCode = 1;
            refused.ErrorText = "Неверное имя пользователя или пароль";
            return gson.toJson(refused);
        }
        if (!request.param("deviceToken").isEmpty())
            user.addProperty("DeviceToken", request.param("deviceToken"));
        return signInInfo(user);
    }
}
