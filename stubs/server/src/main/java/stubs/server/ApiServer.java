// Stand-in for the app's HTTP API server (not to be had here): a small loopback server that keeps its state in memory and answers the app's POST paths in its {code, message, data} envelope.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The app's API under {@code /api/app/}, its home page under {@code /h5/} and the APK downloads under {@code /download/}.
 * Requests and answers are printed as they pass; the signed-in user rides the {@code uid} cookie.
 */
public class ApiServer {

    /** A path's answer: the envelope's data, or an {@link ApiError} for a failing code. */
    public interface Handler {
        Object handle(Session session, JsonObject body) throws ApiError;
    }

    /** A failing answer: its code and message go into the envelope. */
    public static class ApiError extends Exception {
        final int code;

        public ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** The request's user (from the cookie, or set by user/get) and the cookie to send back. */
    public static class Session {
        public JsonObject user;
        String setCookie;

        public JsonObject requireUser() throws ApiError {
            if (user == null) {
                throw new ApiError(5, "未登录");
            }
            return user;
        }
    }

    /** The app's date format (JsonUtils). */
    public static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ").serializeNulls().create();

    private final HttpServer http;
    private final Map<String, Handler> routes = new HashMap<>();
    private final AtomicLong nextUserId = new AtomicLong(111001);

    /** Users by id, and the user id of each device. */
    public final Map<String, JsonObject> users = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, String> deviceUsers = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, JsonElement> beautySettings = Collections.synchronizedMap(new HashMap<>());
    /** The storage service's stand-in: its bucket, the upload tokens' keys and the uploaded files. */
    public final StorageServer storage = StorageServer.shared();
    /** The video and voice checks by call id: {@code type} ("video"/"voice"), {@code userId}, {@code key}. */
    public final Map<Long, List<JsonObject>> checks = Collections.synchronizedMap(new HashMap<>());
    /** Each line that the app's logger posted, as "level content". */
    public final List<String> logs = Collections.synchronizedList(new ArrayList<>());

    public volatile String appName = "LiveChat";
    public volatile boolean mobLogin = false;
    public volatile boolean quickLogin = false;
    public volatile int newUserCoins = 1000;
    /** The newest version name ("1.2.3"); null while none newer than the app is out. */
    public volatile String latestVersion = null;
    public volatile String versionDescription = "新版本";
    public volatile int h5Version = 0;
    /** The APK download's size in bytes; while downloads fail, the download answers 404. */
    public volatile int apkSize = 4096;
    public volatile boolean downloadsFail = false;
    /** The call, gift and chat paths, the call frames and the signalling stand-in. */
    public final CallService calls;
    /** How long the upload tokens of other/getToken last, in seconds. */
    public volatile long tokenSeconds = 3600;

    public ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/api/app/", this::api);
        http.createContext("/h5/", this::page);
        http.createContext("/download/", this::download);
        route("user/get", this::getUser);
        route("user/getBase", (session, body) -> user(body.get("userId").getAsString()));
        route("other/getAppConfig", this::appConfig);
        route("other/getApkConfig", (session, body) -> apkConfig(body));
        route("other/getAppVersion", (session, body) -> appVersion(body));
        route("other/getBeautySetting", (session, body) -> beautySettings.get(session.requireUser().get("userId").getAsString()));
        route("other/saveBeautySetting", (session, body) -> {
            beautySettings.put(session.requireUser().get("userId").getAsString(), body);
            return null;
        });
        calls = new CallService(this);
        route("other/getToken", (session, body) -> {
            session.requireUser();
            return storage.uploadToken(tokenSeconds);
        });
        route("call/checkVideo", (session, body) -> check(session, body, "video", "imageUrl"));
        route("call/checkVoice", (session, body) -> check(session, body, "voice", "voiceUrl"));
        route("log", (session, body) -> {
            String line = body.get("level").getAsInt() + " " + body.get("content").getAsString();
            logs.add(line);
            System.out.println("[api log] " + line);
            return null;
        });
    }

    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    public ApiServer start() {
        try {
            storage.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        calls.stop();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The server's root, e.g. {@code http://127.0.0.1:8080/}. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The app's API base ({@code ApiProvider.baseUrl}). */
    public String baseUrl() {
        return url() + "api/app/";
    }

    public String homeUrl() {
        return url() + "h5/index.html";
    }

    public JsonObject user(String userId) throws ApiError {
        JsonObject user = users.get(userId);
        if (user == null) {
            throw new ApiError(-1, "用户不存在");
        }
        return user;
    }

    public JsonElement beautySetting(String userId) {
        return beautySettings.get(userId);
    }

    private Object getUser(Session session, JsonObject body) {
        JsonObject device = body.getAsJsonObject("deviceInfo");
        String deviceId = device.get("id").getAsString() + "/" + device.get("androidId").getAsString();
        // The app refreshes its signed-in user with an empty device: the cookie's user.
        String userId = device.get("id").getAsString().isEmpty() && session.user != null
                ? session.user.get("userId").getAsString() : deviceUsers.get(deviceId);
        if (userId == null) {
            userId = String.valueOf(nextUserId.getAndIncrement());
            JsonObject user = new JsonObject();
            user.addProperty("userId", userId);
            user.addProperty("nickname", "用户" + userId);
            user.addProperty("buyCoin", newUserCoins);
            user.add("createdAt", GSON.toJsonTree(new Date()));
            users.put(userId, user);
            deviceUsers.put(deviceId, userId);
        }
        JsonObject user = users.get(userId);
        JsonObject location = body.getAsJsonObject("locationInfo");
        if (location != null && !location.get("cityOfGPS").getAsString().isEmpty()) {
            user.addProperty("city", location.get("cityOfGPS").getAsString());
        }
        session.user = user;
        session.setCookie = "uid=" + userId + "; Path=/";
        return user;
    }

    /** Records a call check of the user's upload; the file must be in storage under the key the app names. */
    private Object check(Session session, JsonObject body, String type, String field) throws ApiError {
        String key = body.get(field).getAsString();
        if (!storage.files.containsKey(key)) {
            throw new ApiError(-1, "文件不存在: " + key);
        }
        JsonObject check = new JsonObject();
        check.addProperty("type", type);
        check.addProperty("userId", session.requireUser().get("userId").getAsString());
        check.addProperty("key", key);
        checks.computeIfAbsent(body.get("callId").getAsLong(), id -> Collections.synchronizedList(new ArrayList<>())).add(check);
        return null;
    }

    private Object appConfig(Session session, JsonObject body) {
        JsonObject config = new JsonObject();
        config.addProperty("appName", appName);
        config.addProperty("bucket", storage.bucket);
        config.addProperty("homeUrl", homeUrl());
        config.addProperty("cdn", url() + "cdn/");
        config.addProperty("agoraAppId", "agora-" + appName);
        JsonObject mob = new JsonObject();
        mob.addProperty("enable", mobLogin);
        config.add("mobConfig", mob);
        JsonObject quick = new JsonObject();
        quick.addProperty("enable", quickLogin);
        quick.addProperty("businessId", quickLogin ? "business-" + port() : "");
        config.add("quickLogin", quick);
        return config;
    }

    private Object apkConfig(JsonObject body) throws ApiError {
        JsonObject inviter = user(body.get("inviteUid").getAsString());
        JsonObject config = new JsonObject();
        config.addProperty("appName", appName + "·" + inviter.get("nickname").getAsString());
        config.addProperty("homeUrl", homeUrl() + "?inviteUid=" + inviter.get("userId").getAsString());
        JsonObject mob = new JsonObject();
        mob.addProperty("enable", mobLogin);
        config.add("mobConfig", mob);
        return config;
    }

    /** Version names "V1.V2.V3" read as V1*10000 + V2*100 + V3, as the app reads its codes. */
    static long versionCode(String name) {
        String[] parts = name.split("\\.");
        long code = 0;
        for (int i = 0; i < 3; i++) {
            code = code * 100 + (i < parts.length && !parts[i].isEmpty() ? Long.parseLong(parts[i].replaceAll("\\D", "")) : 0);
        }
        return code;
    }

    private Object appVersion(JsonObject body) {
        String appVersion = body.get("appVersion").getAsString();
        String latest = latestVersion;
        boolean newer = latest != null && versionCode(latest) > versionCode(appVersion);
        JsonObject version = new JsonObject();
        version.addProperty("enable", true);
        version.addProperty("versionCode", versionCode(newer ? latest : appVersion));
        version.addProperty("h5Version", h5Version);
        version.addProperty("description", newer ? versionDescription : "");
        version.addProperty("downloadUrl", newer ? url() + "download/app-" + latest + ".apk" : "");
        return version;
    }

    private void api(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/app/".length());
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Session session = new Session();
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";\\s*")) {
                if (cookie.startsWith("uid=")) {
                    session.user = users.get(cookie.substring(4));
                }
            }
        }
        JsonObject envelope = new JsonObject();
        Handler handler = routes.get(path);
        try {
            if (handler == null) {
                throw new ApiError(404, "no such path: " + path);
            }
            JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            Object data = handler.handle(session, body);
            envelope.addProperty("code", 0);
            envelope.addProperty("message", "");
            envelope.add("data", data instanceof JsonElement ? (JsonElement) data : GSON.toJsonTree(data));
        } catch (ApiError e) {
            envelope.addProperty("code", e.code);
            envelope.addProperty("message", e.getMessage());
        } catch (RuntimeException e) {
            envelope.addProperty("code", -1);
            envelope.addProperty("message", "bad request: " + e);
        }
        String answer = GSON.toJson(envelope);
        System.out.println("[api] " + path + " " + text + " -> " + answer);
        if (session.setCookie != null) {
            exchange.getResponseHeaders().add("Set-Cookie", session.setCookie);
        }
        send(exchange, 200, "application/json;charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private void page(HttpExchange exchange) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + appName + "</title></head>"
                + "<body><h1>" + appName + "</h1><script>window.qtJs && qtJs.onReady && qtJs.onReady();</script></body></html>";
        send(exchange, 200, "text/html;charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/download/".length());
        String latest = latestVersion;
        System.out.println("[api] download " + name);
        if (downloadsFail || latest == null || !name.equals("app-" + latest + ".apk")) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] apk = new byte[apkSize];
        byte[] header = ("PK" + name).getBytes(StandardCharsets.UTF_8);
        System.arraycopy(header, 0, apk, 0, Math.min(header.length, apk.length));
        send(exchange, 200, "application/vnd.android.package-archive", apk);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
