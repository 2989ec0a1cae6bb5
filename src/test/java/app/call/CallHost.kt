package app.call

import app.call2.BaseCallActivity
import app.start.AppHost
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import tech.telbebex.livechat.app.app.AppData
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plays the page's socket and its push server for calls (tests need `@Config(shadows = [PageScripts::class])`):
 * each `web.sendWS(frame)` that the app evaluates goes to the API stand-in's call service, and each frame the
 * service pushes goes to the app's page through `qtJs.onMessage` when it is for the signed-in user, or into
 * [others] for the user that the test plays.
 */
class CallHost : AutoCloseable {
    val others = CopyOnWriteArrayList<JsonObject>()
    @Volatile
    private var running = true
    /**
     * Polls both queues every 20 ms; as a daemon it cannot keep the test JVM alive if close is
     * never reached.
     */
    private val thread = Thread {
        while (running) {
            relay()
            Thread.sleep(20)
        }
    }.apply { isDaemon = true; start() }

    init {
        // Frames from an earlier test are dropped here, so each host relays only its own call's
        // traffic.
        AppHost.framesPass = true
        PageScripts.evaluated.clear()
        AppHost.server.calls.pushes.clear()
    }

    private fun relay() {
        while (true) {
            val script = PageScripts.evaluated.poll() ?: break
            val call = script.removePrefix("javascript: ")
            if (call.startsWith("web.sendWS(")) {
                // The argument of sendWS is a JavaScript string literal; parsing it as JSON yields
                // the frame text, which is parsed again as an object.
                val frame = JsonParser.parseString(call.substringAfter("(").substringBeforeLast(")")).asString
                AppHost.server.calls.received(JsonParser.parseString(frame).asJsonObject)
            }
        }
        while (true) {
            val frame = AppHost.server.calls.pushes.poll() ?: break
            val me = AppData.currentUser?.id
            val page = AppData.qtJs?.webView
            // A frame for the signed-in user lands in others when the app has no page to take it.
            if (frame.get("to").asString == me && page != null) {
                println("[push] to the app: $frame")
                AppHost.callPage(page, "qtJs", "onMessage", frame.toString())
            } else {
                others.add(frame)
            }
        }
    }

    /** A frame the played user sends through its page. */
    fun send(protocol: Int, senderId: String, receiverId: String, body: Any) {
        val frame = JsonObject()
        frame.addProperty("protocol", protocol)
        frame.addProperty("senderId", senderId)
        frame.addProperty("receiverId", receiverId)
        frame.add("body", com.google.gson.Gson().toJsonTree(body))
        AppHost.server.calls.received(frame)
    }

    /** The frames with [protocol] pushed to the played users. */
    fun othersGot(protocol: Int) = others.filter { it.get("protocol").asInt == protocol }

    /**
     * Ends the calls still ringing or running, as their pages would on leaving, so the next test finds no one busy;
     * and the call screens go as the app's process would (Robolectric keeps them): their timers stopped.
     */
    override fun close() {
        running = false
        // The relay thread stops before the screens are released, so no frame reaches a page being
        // torn down.
        thread.join(2000)
        AppHost.onMain {
            for (screen in AppHost.activities.filterIsInstance<BaseCallActivity<*, *>>()) screen.releaseResources()
        }
        AppHost.framesPass = false
        for (call in AppHost.server.calls.calls.values.toList()) {
            // States up to 2 are still ringing or running; the hang-up goes out from the caller's
            // side.
            if (call.get("state").asInt <= 2) send(104, call.get("senderId").asString, call.get("receiverId").asString, call.get("id").asLong)
        }
    }
}

/** The played user's page asks for a call ([type] 1 video, 2 voice); the stand-in's answer. */
fun inviteAs(userId: String, receiverId: String, type: Int): JsonObject {
    val request = HttpRequest.newBuilder(URI(AppHost.server.baseUrl() + "call/invite")).header("Cookie", "uid=$userId")
        .POST(HttpRequest.BodyPublishers.ofString("{\"receiverId\":\"$receiverId\",\"callType\":$type}")).build()
    return JsonParser.parseString(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()).asJsonObject
}
