// Stand-in for the RTC signalling server (the vendor's cloud, not to be had here): a loopback websocket that keeps rooms, players and published tracks, and tells each room's members of the others' comings and goings; no media passes.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Frames are {@code type=json}; a request carries an {@code rpcid} that its {@code type-res} answer repeats.
 * {@code auth} checks the access token ({@code ak.base64(room access).sign}, signed by {@link CallService#sign}),
 * {@code pubpc}/{@code subpc} open a connection that reports connected once the client has had time to apply the
 * answer (no ICE runs here), {@code pub-tracks}/{@code unpub-tracks}/{@code mute-tracks} change what the player
 * publishes and are told to the others, {@code sub-tracks}/{@code unsub-tracks} accept tracks other players
 * publish, {@code ping} gets {@code pong}, {@code disconnect} or a closed socket takes the player out of its room.
 */
public class SignalServer extends WebSocketServer {

    /** A joined player: its room, socket and published tracks ({trackid, playerid, kind, master, tag, muted}). */
    static class Player {
        final String id;
        final String room;
        final String data;
        final WebSocket socket;
        final Map<String, JsonObject> tracks = new LinkedHashMap<>();
        volatile boolean pubUsed;
        volatile boolean subUsed;

        Player(String id, String room, String data, WebSocket socket) {
            this.id = id;
            this.room = room;
            this.data = data;
            this.socket = socket;
        }
    }

    private final String accessKey;
    private final CallService keys;
    /** Rooms by name, each with its players by id. */
    final Map<String, Map<String, Player>> rooms = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong(1);
    private final ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "signal-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final CountDownLatch started = new CountDownLatch(1);

    public SignalServer(String accessKey, CallService keys) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        this.accessKey = accessKey;
        this.keys = keys;
        setReuseAddr(true);
    }

    /** Starts and waits until the port is bound. */
    public SignalServer startAndWait() {
        start();
        try {
            started.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return this;
    }

    public String url() {
        return "ws://127.0.0.1:" + getPort() + "/signal";
    }

    /** The ids of the players in [room], and of the tracks each publishes. */
    public synchronized Map<String, List<String>> room(String room) {
        Map<String, List<String>> players = new LinkedHashMap<>();
        for (Player player : rooms.getOrDefault(room, Map.of()).values()) {
            players.put(player.id, new ArrayList<>(player.tracks.keySet()));
        }
        return players;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        leave(socket.getAttachment());
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        System.out.println("[signal] error " + e);
    }

    @Override
    public void onMessage(WebSocket socket, String frame) {
        int split = frame.indexOf('=');
        if (split <= 0) {
            return;
        }
        String type = frame.substring(0, split);
        JsonObject body = JsonParser.parseString(frame.substring(split + 1)).getAsJsonObject();
        Player player = socket.getAttachment();
        if (!type.equals("ping") && !type.equals("pong")) {
            System.out.println("[signal] " + (player == null ? "?" : player.id) + " " + type);
        }
        if (type.equals("auth")) {
            auth(socket, body);
        } else if (type.equals("ping")) {
            socket.send("pong={}");
        } else if (player == null) {
            answer(socket, type, body, 10051, "not authorized");
        } else {
            handle(player, type, body);
            // Closed outside the server's lock: a closing socket holds its own lock while onClose takes the server's.
            if (type.equals("disconnect")) {
                socket.close();
            }
        }
    }

    private synchronized void auth(WebSocket socket, JsonObject body) {
        JsonObject access = access(body.has("token") ? body.get("token").getAsString() : "");
        if (access == null) {
            answer(socket, "auth", body, 10001, "invalid token");
            return;
        }
        String roomName = access.get("roomName").getAsString();
        Map<String, Player> room = rooms.computeIfAbsent(roomName, name -> new LinkedHashMap<>());
        Player old = room.get(access.get("userId").getAsString());
        if (old != null) {
            leave(old);
        }
        Player player = new Player(access.get("userId").getAsString(), roomName,
                body.has("playerdata") ? body.get("playerdata").getAsString() : "", socket);
        JsonArray players = new JsonArray();
        JsonArray tracks = new JsonArray();
        for (Player other : room.values()) {
            players.add(playerJson(other));
            other.tracks.values().forEach(tracks::add);
        }
        room.put(player.id, player);
        socket.setAttachment(player);
        JsonObject result = new JsonObject();
        result.addProperty("rtpcaps", "{\"codecs\":[\"opus\",\"H264\"]}");
        result.addProperty("reconntoken", ids.getAndIncrement());
        result.add("players", players);
        result.add("tracks", tracks);
        answer(socket, "auth", body, result);
        tellOthers(player, "on-player-in", playerJson(player));
    }

    /** The room access of a token signed with this server's key, or null. */
    private JsonObject access(String token) {
        String[] parts = token.split("\\.");
        if (parts.length != 3 || !parts[0].equals(accessKey) || !keys.sign(parts[1]).equals(parts[2])) {
            return null;
        }
        try {
            JsonObject access = JsonParser.parseString(new String(Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            return access.has("roomName") && access.has("userId") ? access : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private synchronized void handle(Player player, String type, JsonObject body) {
        JsonObject result = new JsonObject();
        JsonArray tracks = new JsonArray();
        switch (type) {
            case "pubpc":
            case "subpc":
                String pcId = player.id + "-pc" + ids.getAndIncrement();
                result.addProperty("pcid", pcId);
                // The one candidate given names this websocket's own loopback port, marked udp,
                // though that port serves only TCP signalling and carries no media. A candidate
                // from a real media server names a transport address that media can reach, so a
                // client that tries to use this one gets no media path here.
                JsonObject candidate = new JsonObject();
                candidate.addProperty("ip", "127.0.0.1");
                candidate.addProperty("port", getPort());
                candidate.addProperty("protocol", "udp");
                JsonArray candidates = new JsonArray();
                candidates.add(candidate);
                result.add("iceCandidate", candidate);
                result.add("iceCandidates", candidates);
                answer(player.socket, type, body, result);
                boolean pub = type.equals("pubpc");
                if (pub) {
                    player.pubUsed = false;
                } else {
                    player.subUsed = false;
                }
                connectedLater(player, pub, pcId, 0);
                return;
            case "pub-tracks":
                player.pubUsed = true;
                JsonArray added = new JsonArray();
                for (JsonElement element : body.getAsJsonArray("tracks")) {
                    JsonObject local = element.getAsJsonObject();
                    JsonObject track = new JsonObject();
                    track.addProperty("trackid", player.id + "-t" + ids.getAndIncrement());
                    track.addProperty("playerid", player.id);
                    for (String key : new String[] {"kind", "master", "tag", "muted"}) {
                        if (local.has(key)) {
                            track.add(key, local.get(key));
                        }
                    }
                    player.tracks.put(track.get("trackid").getAsString(), track);
                    added.add(track);
                    JsonObject status = new JsonObject();
                    status.add("localid", local.get("localid"));
                    status.add("trackid", track.get("trackid"));
                    status.addProperty("status", true);
                    tracks.add(status);
                }
                result.add("tracks", tracks);
                answer(player.socket, type, body, result);
                tellOthers(player, "on-add-tracks", tracksJson(added));
                return;
            case "unpub-tracks":
            case "pubpc-close":
                JsonArray removed = new JsonArray();
                JsonArray asked = type.equals("pubpc-close") ? null : body.getAsJsonArray("tracks");
                for (String trackId : new ArrayList<>(player.tracks.keySet())) {
                    if (asked == null || asked.toString().contains("\"" + trackId + "\"")) {
                        removed.add(player.tracks.remove(trackId));
                        tracks.add(status(trackId, true));
                    }
                }
                if (asked != null) {
                    result.add("tracks", tracks);
                    answer(player.socket, type, body, result);
                }
                tellOthers(player, "on-remove-tracks", tracksJson(removed));
                return;
            case "mute-tracks":
                JsonArray muted = new JsonArray();
                for (JsonElement element : body.getAsJsonArray("tracks")) {
                    JsonObject track = player.tracks.get(element.getAsJsonObject().get("trackid").getAsString());
                    if (track != null) {
                        track.add("muted", element.getAsJsonObject().get("muted"));
                        muted.add(track);
                    }
                }
                result.add("tracks", muted);
                answer(player.socket, type, body, result);
                tellOthers(player, "mute-tracks", tracksJson(muted));
                return;
            case "sub-tracks":
            case "unsub-tracks":
                player.subUsed = true;
                for (JsonElement element : body.getAsJsonArray("tracks")) {
                    String trackId = element.getAsJsonObject().get("trackid").getAsString();
                    boolean known = false;
                    for (Player other : rooms.get(player.room).values()) {
                        known |= other != player && other.tracks.containsKey(trackId);
                    }
                    JsonObject status = status(trackId, known || type.equals("unsub-tracks"));
                    status.add("rtpparams", new JsonObject());
                    tracks.add(status);
                }
                result.add("tracks", tracks);
                answer(player.socket, type, body, result);
                return;
            case "disconnect":
                leave(player);
                return;
            default:
                if (body.has("rpcid")) {
                    answer(player.socket, type, body, 10052, "not served by the stand-in: " + type);
                }
        }
    }

    /**
     * No ICE runs here, so a connection counts as connected a moment after its answer; the notice is repeated a
     * few times until the client goes on to use it, as it may not be listening yet.
     */
    private void connectedLater(Player player, boolean pub, String pcId, int attempt) {
        later.schedule(() -> {
            if (!player.socket.isOpen() || (pub ? player.pubUsed : player.subUsed) || attempt > 4) {
                return;
            }
            JsonObject notice = new JsonObject();
            notice.addProperty("pcid", pcId);
            player.socket.send((pub ? "on-pubpc-connected=" : "on-subpc-connected=") + notice);
            connectedLater(player, pub, pcId, attempt + 1);
        }, 150L << attempt, TimeUnit.MILLISECONDS);
    }

    private synchronized void leave(Player player) {
        if (player == null || rooms.getOrDefault(player.room, Map.of()).get(player.id) != player) {
            return;
        }
        rooms.get(player.room).remove(player.id);
        if (!player.tracks.isEmpty()) {
            tellOthers(player, "on-remove-tracks", tracksJson(new ArrayList<>(player.tracks.values())));
        }
        tellOthers(player, "on-player-out", playerJson(player));
    }

    private void tellOthers(Player player, String type, JsonObject body) {
        for (Player other : rooms.get(player.room).values()) {
            if (other != player && other.socket.isOpen()) {
                other.socket.send(type + "=" + body);
            }
        }
    }

    private static JsonObject playerJson(Player player) {
        JsonObject json = new JsonObject();
        json.addProperty("playerid", player.id);
        json.addProperty("playerdata", player.data);
        return json;
    }

    private static JsonObject tracksJson(Iterable<? extends JsonElement> tracks) {
        JsonArray array = new JsonArray();
        tracks.forEach(array::add);
        JsonObject json = new JsonObject();
        json.add("tracks", array);
        return json;
    }

    private static JsonObject status(String trackId, boolean ok) {
        JsonObject status = new JsonObject();
        status.addProperty("trackid", trackId);
        status.addProperty("status", ok);
        return status;
    }

    private static void answer(WebSocket socket, String type, JsonObject request, int code, String error) {
        JsonObject result = new JsonObject();
        result.addProperty("code", code);
        result.addProperty("error", error);
        answer(socket, type, request, result);
    }

    private static void answer(WebSocket socket, String type, JsonObject request, JsonObject result) {
        if (request.has("rpcid")) {
            result.add("rpcid", request.get("rpcid"));
        }
        if (!result.has("code")) {
            result.addProperty("code", 0);
        }
        if (socket.isOpen()) {
            socket.send(type + "-res=" + result);
        }
    }

    /** Stops the server and its timer. */
    public void shutdown() {
        later.shutdownNow();
        try {
            stop(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
