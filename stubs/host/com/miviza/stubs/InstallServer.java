/*
 * Stand-in for the property's install server, which can't be had here and which commands the lock
 * modules. A small HTTP server on a loopback port that answers every path of the app's
 * WebService from the data in stubs/install-server.json. See README.md.
 */
package com.miviza.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

/**
 * Signing in gives a token; every other call needs "Authorization: Token <token>". Replies carry
 * success and data; on failure data holds the message. The payload calls answer with a command
 * for the module: "key:" (hand over the public key), "set:" (take settings or an action) or "get:"
 * (send the settings back), followed by what the module is to do.
 */
public class InstallServer {

    private static final String PREFIX = "/api/sdk/install/v2/";
    private static InstallServer shared;

    private final HttpServer http;
    private JsonObject data;
    private String token;

    private InstallServer() throws IOException {
        // Unlike the property's install server, this one listens only on the loopback address, at
        // a port the system picks on each start, so the app's base URL has to be taken from url()
        // in the same process.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
        reset();
    }

    /** The one server of this process, started on first use. */
    public static synchronized InstallServer shared() throws IOException {
        if (shared == null) shared = new InstallServer();
        return shared;
    }

    /** The base URL for Constants.BASE_URL. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Loads the data file again and forgets the token. */
    public synchronized void reset() throws IOException {
        data = JsonParser.parseString(Files.readString(Paths.get("stubs/install-server.json"))).getAsJsonObject();
        token = null;
    }

    /** A new token for the known user and password, as the token call gives it; else null. */
    public synchronized String signIn(String username, String password) {
        JsonObject user = data.getAsJsonObject("user");
        if (!user.get("username").getAsString().equals(username) || !user.get("password").getAsString().equals(password)) {
            return null;
        }
        token = UUID.randomUUID().toString();
        return token;
    }

    /** The stored module with that id, or null. */
    public synchronized JsonObject module(int id) {
        return find("modules", id);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        JsonObject reply;
        try {
            JsonObject body = "POST".equals(exchange.getRequestMethod())
                    ? JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject()
                    : new JsonObject();
            String path = exchange.getRequestURI().getPath();
            synchronized (this) {
                if (!path.startsWith(PREFIX)) {
                    status = 404;
                    reply = failure("Not found");
                } else if (path.equals(PREFIX + "property_users/token")) {
                    if (signIn(string(body, "username"), string(body, "password")) != null) {
                        JsonObject tokenData = new JsonObject();
                        tokenData.addProperty("token", token);
                        status = 200;
                        reply = success(tokenData);
                    } else {
                        status = 400;
                        reply = failure("Unable to log in with provided credentials.");
                    }
                } else if (token == null || !("Token " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    status = 401;
                    reply = failure("Invalid token.");
                } else {
                    reply = route(path.substring(PREFIX.length()).split("/"), body);
                    status = reply.has("status") ? reply.remove("status").getAsInt() : 200;
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            reply = failure("Bad request: " + e.getMessage());
        }
        byte[] bytes = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Everything after the prefix and the token check. A reply may name its HTTP status. */
    private JsonObject route(String[] p, JsonObject body) {
        JsonObject property = data.getAsJsonObject("property");
        if (p.length == 1 && p[0].equals("properties")) return success(property);
        if (p.length < 3 || !p[0].equals("properties") || !p[1].equals(property.get("id").getAsString())) {
            return withStatus(404, failure("Property not found."));
        }
        if (p[2].equals("modules")) {
            if (p.length == 3) return listing(data.getAsJsonArray("modules"));
            if (p.length == 5 && p[4].equals("module_battery_levels")) {
                JsonObject module = module(Integer.parseInt(p[3]));
                if (module == null) return withStatus(404, failure("Module not found."));
                module.add("battery_level", body.get("level"));
                JsonObject saved = new JsonObject();
                saved.addProperty("lockId", p[3]);
                saved.addProperty("level", body.get("level").getAsString());
                return success(saved);
            }
            if (p.length == 4) return modulePayload(p[3], body);
        }
        if (p[2].equals("elevators")) {
            if (p.length == 3) return listing(elevators());
            if (p.length >= 5 && p[4].equals("elevator_modules")) {
                int elevatorId = Integer.parseInt(p[3]);
                // The app asks once, under its first elevator, and picks each elevator's modules
                // out of the answer: the answer holds the property's modules of every elevator.
                if (p.length == 5) return listing(elevatorModules());
                if (p.length == 6) return elevatorPayload(elevatorId, p[5], body);
            }
        }
        return withStatus(404, failure("Not found."));
    }

    private JsonObject modulePayload(String call, JsonObject body) {
        int lockId = body.get("lockId").getAsInt();
        JsonObject module = module(lockId);
        if (module == null) return withStatus(404, failure("Module not found."));
        String nonce = string(body, "nonce");
        switch (call) {
            case "publicKey":
                return success("key:" + lockId + ":" + nonce);
            case "pair":
                String payload = string(body, "payload");
                module.addProperty("mac", string(body, "mac"));
                module.addProperty("public_key", payload.length() > 12 ? payload.substring(12) : "");
                return success("set:paired:" + lockId);
            default:
                if (string(module, "public_key").isEmpty()) return success(false, "Module " + lockId + " is not installed.");
                switch (call) {
                    case "test":
                        return success("set:test:" + lockId + ":" + nonce);
                    case "sync":
                        return success("set:" + settings(module) + ":" + nonce);
                    case "ota":
                        return success("set:ota:" + lockId + ":" + nonce);
                    case "read":
                        return success("get:" + lockId + ":" + nonce);
                    default:
                        return withStatus(404, failure("Not found."));
                }
        }
    }

    private JsonObject elevatorPayload(int elevatorId, String call, JsonObject body) {
        int lockId = body.get("lockId").getAsInt();
        JsonObject module = find("elevator_modules", lockId);
        if (module == null || module.get("elevator_id").getAsInt() != elevatorId) {
            return withStatus(404, failure("Elevator module not found."));
        }
        switch (call) {
            case "admin":
                return success("key:admin:" + elevatorId);
            case "test":
                return success("set:test:" + lockId);
            case "sync":
                return success("set:" + settings(module) + ":" + string(body, "nonce"));
            default:
                return withStatus(404, failure("Not found."));
        }
    }

    /** Settings in the module's own form, hex values as it reports them. */
    private static String settings(JsonObject module) {
        int drive = module.has("drivetime") ? module.get("drivetime").getAsInt() : 0;
        int open = module.has("opentime") ? module.get("opentime").getAsInt() : 0;
        return "drivetime:0x" + Integer.toHexString(drive).toUpperCase() + ",opentime:0x" + Integer.toHexString(open).toUpperCase();
    }

    private JsonArray elevators() {
        JsonArray elevators = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("elevators")) elevators.add(dated(e.getAsJsonObject()));
        return elevators;
    }

    private JsonArray elevatorModules() {
        JsonArray modules = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("elevator_modules")) {
            JsonObject module = e.getAsJsonObject();
            JsonObject copy = dated(module);
            copy.add("elevator", dated(find("elevators", module.get("elevator_id").getAsInt())));
            modules.add(copy);
        }
        return modules;
    }

    private JsonObject dated(JsonObject item) {
        JsonObject copy = item.deepCopy();
        copy.addProperty("property_id", data.getAsJsonObject("property").get("id").getAsInt());
        copy.addProperty("created", "2026-01-05T09:00:00Z");
        copy.addProperty("modified", "2026-01-05T09:00:00Z");
        return copy;
    }

    private JsonObject find(String list, int id) {
        for (JsonElement e : data.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject listing(JsonArray items) {
        JsonObject pagination = new JsonObject();
        pagination.addProperty("count", items.size());
        pagination.addProperty("current_page", 1);
        pagination.addProperty("has_next_page", false);
        pagination.addProperty("has_prev_page", false);
        pagination.addProperty("limit", 100);
        pagination.addProperty("page_count", 1);
        JsonObject reply = success(items);
        reply.add("pagination", pagination);
        return reply;
    }

    private static JsonObject success(String payload) {
        return success(true, payload);
    }

    private static JsonObject success(boolean success, String payload) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", success);
        reply.addProperty("data", payload);
        return reply;
    }

    private static JsonObject success(JsonElement payload) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.add("data", payload);
        return reply;
    }

    private static JsonObject failure(String message) {
        return success(false, message);
    }

    private static JsonObject withStatus(int status, JsonObject reply) {
        reply.addProperty("status", status);
        return reply;
    }
}
