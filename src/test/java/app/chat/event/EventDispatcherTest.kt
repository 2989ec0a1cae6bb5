/*
 * Feeds frames built from JSON to dispatch and records what lands on the default EventBus. Each
 * protocol must post at most one event, of the type the protocol selects. The second test checks
 * that popup and red-packet events carry their parsed bodies.
 */
package app.chat.event

import app.nav.JsonUtils
import app.social.RedPacketWrapper
import app.user.UserUpdateEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.telbebex.livechat.app.api.chat.InMessage

@RunWith(RobolectricTestRunner::class)
class EventDispatcherTest {
    /**
     * Subscribes to all five event types dispatch may post, so a frame that goes to an unexpected
     * type is still seen.
     */
    class Posted {
        val events = ArrayList<Any>()

        @Subscribe fun on(event: CallEvent) { events.add(event) }
        @Subscribe fun on(event: ChatEvent) { events.add(event) }
        @Subscribe fun on(event: PopupEvent) { events.add(event) }
        @Subscribe fun on(event: UserUpdateEvent) { events.add(event) }
        @Subscribe fun on(event: RedPacketWrapper) { events.add(event) }
    }

    /**
     * One recorder for the class, registered before and unregistered after each test.
     */
    private val posted = Posted()

    @Before
    fun listen() = EventBus.getDefault().register(posted)

    @After
    fun stop() = EventBus.getDefault().unregister(posted)

    /**
     * Clears the recorder, dispatches one frame and requires at most one posted event, returning
     * it or null. The default body is the JSON number 0.
     */
    private fun dispatched(protocol: Int, body: String = "0"): Any? {
        posted.events.clear()
        dispatch(JsonUtils.fromJsonString("""{"protocol":$protocol,"senderId":"2001","body":$body}""", InMessage::class.java))
        assertTrue("$protocol posts ${posted.events}", posted.events.size <= 1)
        return posted.events.firstOrNull()
    }

    @Test
    fun callAndChatProtocolsGoToTheirEvents() {
        // All eight protocols from 100 through 107 are call events.
        for (protocol in 100..107) assertTrue("$protocol", dispatched(protocol) is CallEvent)
        for (protocol in listOf(1, 5, 6, 7)) assertTrue("$protocol", dispatched(protocol, "\"hi\"") is ChatEvent)
        // These include the neighbours of each routed range (99, 108, 502, 504) and the gaps 0 and
        // 2–4, all of which must post nothing.
        for (protocol in listOf(0, 2, 3, 4, 8, 99, 108, 502, 504)) assertEquals("$protocol", null, dispatched(protocol))
    }

    @Test
    fun popupUserUpdateAndRedPacketCarryTheirBodies() {
        // A string body becomes the popup message's content unchanged.
        assertEquals("维护通知", (dispatched(503, "\"维护通知\"") as PopupEvent).popupMessage.content)
        assertTrue(dispatched(506) is UserUpdateEvent)
        // The body is an object with ISO dates carrying a +08:00 offset, parsed into the packet's
        // message.
        val packet = dispatched(510, """{"startTime":"2024-05-01T12:00:00+08:00","endTime":"2024-05-01T13:00:00+08:00","url":"https://h5.example/p"}""")
        val message = (packet as RedPacketWrapper).message
        assertEquals("https://h5.example/p", message.url)
        // 13:00 − 12:00 gives 3,600,000 ms, so both dates are parsed with their offset.
        assertEquals(3600_000L, message.endTime.time - message.startTime.time)
    }
}
