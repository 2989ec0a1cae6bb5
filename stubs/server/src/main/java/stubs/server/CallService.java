// Stand-in for the app's HTTP API and push server (not to be had here), calls part: call records, coins billed by keep-alive and gifts, the call frames (100-105) the push server sends, chat relay, and room tokens for the signalling stand-in.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubs.server.ApiServer.ApiError;
import stubs.server.ApiServer.Session;

/**
 * A call is between a liver and a user who is not one; the user pays the liver's per-minute price (videoPrice or
 * voicePrice) for each started minute, charged on keep-alive, and the liver earns {@link #earnRate} yuan a coin.
 * Frames that a page sends go to {@link #received}; the frames the push server sends in answer wait in
 * {@link #pushes}, each naming the user it goes "to", for the host that plays the pages to carry.
 */
public class CallService {
    public static final int WAITING = 1, CONNECTED = 2, ENDED = 3, CANCELED = 4, REJECTED = 5;

    private final ApiServer api;
    public final SignalServer signalling;
    public final String appId = "livechat";
    private final String accessKey = "stub-ak";
    private final byte[] secretKey = ("sk-" + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
    private final AtomicLong nextCallId = new AtomicLong(9001);
    private final AtomicLong nextUserId = new AtomicLong(222001);
    private final AtomicLong nextFrameId = new AtomicLong(1);
    /** Calls by id: the Call fields plus "state", "charged" (minutes paid) and "recordTime". */
    public final Map<Long, JsonObject> calls = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<JsonObject> gifts = new ArrayList<>();
    /** Frames the push server sends, in order. */
    public final BlockingQueue<JsonObject> pushes = new LinkedBlockingQueue<>();
    /** Unread chat lines by receiver, then sender. */
    public final Map<String, Map<String, Integer>> unread = Collections.synchronizedMap(new LinkedHashMap<>());
    public volatile double earnRate = 0.05;

    public CallService(ApiServer api) {
        this.api = api;
        signalling = new SignalServer(accessKey, this).startAndWait();
        String[] names = {"玫瑰", "棒棒糖", "爱心", "啤酒", "蛋糕", "钻戒", "跑车", "火箭", "城堡", "游艇"};
        for (int i = 0; i < names.length; i++) {
            JsonObject gift = new JsonObject();
            gift.addProperty("id", i + 1);
            gift.addProperty("type", 1);
            gift.addProperty("name", names[i]);
            gift.addProperty("imageUrl", "gift/" + (i + 1) + ".png");
            gift.addProperty("svgaUrl", i >= 5 ? "gift/" + (i + 1) + ".svga" : "");
            gift.addProperty("price", i < 5 ? 10 * (i + 1) : 100 * (i - 3));
            gifts.add(gift);
        }
        api.route("call/invite", this::invite);
        api.route("call/keepAlive", this::keepAlive);
        api.route("call/recordTime", this::recordTime);
        api.route("gift/query", (session, body) -> gifts);
        api.route("gift/send", this::sendGift);
        api.route("chat/markRead", (session, body) -> {
            unread.computeIfAbsent(session.requireUser().get("userId").getAsString(), id -> new LinkedHashMap<>())
                    .remove(body.get("chatUserId").getAsString());
            return null;
        });
    }

    /** A liver who may be called, with her per-minute prices. */
    public JsonObject addLiver(String nickname, int videoPrice, int voicePrice) {
        JsonObject user = new JsonObject();
        String userId = String.valueOf(nextUserId.getAndIncrement());
        user.addProperty("userId", userId);
        user.addProperty("nickname", nickname);
        user.addProperty("isLiver", true);
        user.addProperty("videoPrice", videoPrice);
        user.addProperty("voicePrice", voicePrice);
        user.addProperty("buyCoin", 0);
        user.addProperty("profitCoin", 0.0);
        user.add("createdAt", ApiServer.GSON.toJsonTree(new Date()));
        api.users.put(userId, user);
        return user;
    }

    /** The call as [userId] receives it: the record's fields with that user's room token. */
    public JsonObject callFor(JsonObject call, String userId) {
        JsonObject copy = call.deepCopy();
        for (String key : new String[] {"state", "charged", "recordTime"}) {
            copy.remove(key);
        }
        copy.addProperty("token", roomToken(call.get("channel").getAsString(), userId));
        copy.add("sender", api.users.get(call.get("senderId").getAsString()).deepCopy());
        copy.add("receiver", api.users.get(call.get("receiverId").getAsString()).deepCopy());
        return copy;
    }

    /** A room token in the SDK's format: accessKey:sign:Base64(room access), the access naming the signalling URL. */
    public String roomToken(String roomName, String userId) {
        JsonObject access = new JsonObject();
        access.addProperty("appId", appId);
        access.addProperty("roomName", roomName);
        access.addProperty("userId", userId);
        access.addProperty("expireAt", System.currentTimeMillis() / 1000 + 3600);
        access.addProperty("permission", "user");
        access.addProperty("signalingurl2", signalling.url());
        String encoded = Base64.getEncoder().encodeToString(access.toString().getBytes(StandardCharsets.UTF_8));
        return accessKey + ":" + sign(encoded) + ":" + encoded;
    }

    /** HMAC-SHA1 of [data] under the secret key, URL-safe Base64. */
    String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey, "HmacSHA1"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String id(JsonObject user) {
        return user.get("userId").getAsString();
    }

    private static boolean liver(JsonObject user) {
        return user.has("isLiver") && user.get("isLiver").getAsBoolean();
    }

    private static int coins(JsonObject user) {
        return user.has("buyCoin") ? user.get("buyCoin").getAsInt() : 0;
    }

    private static int state(JsonObject call) {
        return call.get("state").getAsInt();
    }

    private JsonObject payer(JsonObject call) {
        String liverId = call.get("liverId").getAsString();
        return api.users.get(call.get("senderId").getAsString().equals(liverId) ? call.get("receiverId").getAsString() : call.get("senderId").getAsString());
    }

    private synchronized Object invite(Session session, JsonObject body) throws ApiError {
        JsonObject sender = session.requireUser();
        JsonObject receiver = api.user(body.get("receiverId").getAsString());
        int type = body.get("callType").getAsInt() == 1 ? 1 : 2;
        if (liver(sender) == liver(receiver)) {
            throw new ApiError(-1, "无法和" + receiver.get("nickname").getAsString() + "通话");
        }
        for (JsonObject call : calls.values()) {
            boolean involved = call.get("senderId").getAsString().equals(id(receiver)) || call.get("receiverId").getAsString().equals(id(receiver));
            boolean ringing = state(call) == WAITING && System.currentTimeMillis() - ApiServer.GSON.fromJson(call.get("createdAt"), Date.class).getTime() < 60000;
            if (involved && (ringing || state(call) == CONNECTED)) {
                throw new ApiError(-1, "对方忙线中，请稍后再拨");
            }
        }
        JsonObject liver = liver(sender) ? sender : receiver;
        JsonObject payer = liver(sender) ? receiver : sender;
        String priceKey = type == 1 ? "videoPrice" : "voicePrice";
        int price = liver.has(priceKey) ? liver.get(priceKey).getAsInt() : 0;
        if (coins(payer) < price) {
            throw new ApiError(-1, "余额不足，请先充值");
        }
        long callId = nextCallId.getAndIncrement();
        JsonObject call = new JsonObject();
        call.addProperty("id", callId);
        call.addProperty("channel", "call" + callId);
        call.addProperty("senderId", id(sender));
        call.addProperty("receiverId", id(receiver));
        call.addProperty("price", price);
        call.addProperty("type", type);
        call.addProperty("appId", appId);
        call.addProperty("liverId", id(liver));
        call.addProperty("rtc", liver.has("rtc") ? liver.get("rtc").getAsInt() : 0);
        call.addProperty("verifyInterval", 60);
        call.addProperty("beautify", liver.has("beautify") ? liver.get("beautify").getAsInt() : 0);
        call.addProperty("cover", "");
        call.addProperty("spendCoin", 0);
        call.addProperty("earnCoin", 0.0);
        call.add("createdAt", ApiServer.GSON.toJsonTree(new Date()));
        call.addProperty("state", WAITING);
        call.addProperty("charged", 0);
        calls.put(callId, call);
        push(100, id(sender), id(receiver), callFor(call, id(receiver)));
        return callFor(call, id(sender));
    }

    /** Bills each started minute of a connected call; a payer short of a minute's price ends it. */
    private synchronized Object keepAlive(Session session, JsonObject body) throws ApiError {
        JsonObject call = ownCall(session, body);
        if (state(call) != CONNECTED) {
            throw new ApiError(-1, "通话已结束");
        }
        Date connectedAt = ApiServer.GSON.fromJson(call.get("connectedAt"), Date.class);
        long due = (System.currentTimeMillis() - connectedAt.getTime()) / 60000 + 1;
        JsonObject payer = payer(call);
        int price = call.get("price").getAsInt();
        boolean charged = false;
        while (call.get("charged").getAsLong() < due) {
            if (coins(payer) < price) {
                end(call);
                throw new ApiError(-1, "余额不足，通话已结束");
            }
            payer.addProperty("buyCoin", coins(payer) - price);
            call.addProperty("charged", call.get("charged").getAsLong() + 1);
            call.addProperty("spendCoin", call.get("spendCoin").getAsInt() + price);
            call.addProperty("earnCoin", call.get("spendCoin").getAsInt() * earnRate);
            JsonObject liver = api.users.get(call.get("liverId").getAsString());
            liver.addProperty("profitCoin", (liver.has("profitCoin") ? liver.get("profitCoin").getAsDouble() : 0) + price * earnRate);
            charged = true;
        }
        if (charged) {
            JsonObject money = new JsonObject();
            money.addProperty("userId", id(payer));
            money.addProperty("money", coins(payer));
            push(105, "", call.get("senderId").getAsString(), money);
            push(105, "", call.get("receiverId").getAsString(), money);
        }
        return null;
    }

    private synchronized Object recordTime(Session session, JsonObject body) throws ApiError {
        JsonObject call = ownCall(session, body);
        JsonObject times = new JsonObject();
        times.add("localTime", body.get("localTime"));
        times.add("remoteTime", body.get("remoteTime"));
        call.add("recordTime", times);
        return null;
    }

    private JsonObject ownCall(Session session, JsonObject body) throws ApiError {
        String userId = id(session.requireUser());
        JsonObject call = calls.get(body.get("callId").getAsLong());
        if (call == null || !(call.get("senderId").getAsString().equals(userId) || call.get("receiverId").getAsString().equals(userId))) {
            throw new ApiError(-1, "通话不存在");
        }
        return call;
    }

    private synchronized Object sendGift(Session session, JsonObject body) throws ApiError {
        JsonObject sender = session.requireUser();
        JsonObject receiver = api.user(body.get("userId").getAsString());
        long giftId = body.getAsJsonObject("gift").get("id").getAsLong();
        JsonObject gift = gifts.stream().filter(g -> g.get("id").getAsLong() == giftId).findFirst()
                .orElseThrow(() -> new ApiError(-1, "礼物不存在"));
        int count = Math.max(1, body.get("count").getAsInt());
        int cost = gift.get("price").getAsInt() * count;
        if (coins(sender) < cost) {
            throw new ApiError(-1, "余额不足，请先充值");
        }
        sender.addProperty("buyCoin", coins(sender) - cost);
        receiver.addProperty("profitCoin", (receiver.has("profitCoin") ? receiver.get("profitCoin").getAsDouble() : 0) + cost * earnRate);
        JsonObject record = new JsonObject();
        for (String key : new String[] {"name", "imageUrl", "svgaUrl", "price"}) {
            record.add(key, gift.get(key));
        }
        record.addProperty("count", count);
        push(7, id(sender), id(sender), id(receiver), record);
        push(7, id(sender), id(receiver), id(receiver), record);
        JsonObject sent = new JsonObject();
        sent.add("gift", gift);
        sent.addProperty("count", count);
        sent.addProperty("buyCoin", coins(sender));
        return sent;
    }

    /**
     * A frame that a page sent (web.sendWS): 101 connects the call and is told to the caller, 102 and 103 reject
     * and cancel it and are told to the other side, 104 ends it and both get the ended call, chat frames go to
     * their receiver; others (502 reports) are only printed.
     */
    public synchronized void received(JsonObject frame) {
        int protocol = frame.get("protocol").getAsInt();
        System.out.println("[push] in " + frame);
        JsonObject call = protocol >= 101 && protocol <= 104 ? calls.get(frame.get("body").getAsLong()) : null;
        if (call != null) {
            String senderId = call.get("senderId").getAsString();
            String receiverId = call.get("receiverId").getAsString();
            if (protocol == 101 && state(call) == WAITING) {
                call.addProperty("state", CONNECTED);
                call.add("connectedAt", ApiServer.GSON.toJsonTree(new Date()));
                push(101, receiverId, senderId, call.get("id"));
            } else if ((protocol == 102 || protocol == 103) && state(call) == WAITING) {
                call.addProperty("state", protocol == 102 ? REJECTED : CANCELED);
                call.addProperty("canceled", protocol == 103);
                push(protocol, frame.get("senderId").getAsString(), frame.get("receiverId").getAsString(), call.get("id"));
            } else if (protocol == 104 && state(call) <= CONNECTED) {
                end(call);
            }
        } else if (protocol == 1 || protocol == 6 || protocol == 7) {
            String receiverId = frame.get("receiverId").getAsString();
            unread.computeIfAbsent(receiverId, id -> new LinkedHashMap<>()).merge(frame.get("senderId").getAsString(), 1, Integer::sum);
            JsonObject relayed = frame.deepCopy();
            relayed.addProperty("id", nextFrameId.getAndIncrement());
            relayed.addProperty("to", receiverId);
            pushes.add(relayed);
        }
    }

    /** Ends a call: its end time and (for a call never connected) its start, then the ended call to both. */
    private void end(JsonObject call) {
        call.addProperty("state", ENDED);
        call.add("endAt", ApiServer.GSON.toJsonTree(new Date()));
        if (!call.has("connectedAt")) {
            call.add("connectedAt", call.get("endAt"));
        }
        push(104, "", call.get("senderId").getAsString(), callFor(call, call.get("senderId").getAsString()));
        push(104, "", call.get("receiverId").getAsString(), callFor(call, call.get("receiverId").getAsString()));
    }

    private void push(int protocol, String senderId, String receiverId, JsonElement body) {
        push(protocol, senderId, receiverId, receiverId, body);
    }

    /** A frame between [senderId] and [receiverId], delivered to [to]. */
    private void push(int protocol, String senderId, String to, String receiverId, JsonElement body) {
        JsonObject frame = new JsonObject();
        frame.addProperty("to", to);
        frame.addProperty("id", nextFrameId.getAndIncrement());
        frame.addProperty("senderId", senderId);
        frame.addProperty("receiverId", receiverId);
        frame.addProperty("protocol", protocol);
        frame.addProperty("state", 1);
        frame.add("createdAt", ApiServer.GSON.toJsonTree(new Date()));
        frame.add("body", body);
        pushes.add(frame);
    }

    public void stop() {
        signalling.shutdown();
    }
}
