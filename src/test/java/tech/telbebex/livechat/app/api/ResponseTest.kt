/*
 * Checks the response envelopes and chat message ordering, using the app's JsonUtils for the JSON.
 * The Response and PageResponse factories set codes, and isSuccess and isNetErr follow from those
 * codes. Response.protocol sets a protocol value that is neither read from nor written to JSON.
 */
package tech.telbebex.livechat.app.api

import app.nav.JsonUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import tech.telbebex.livechat.app.api.chat.Message
import java.util.Date

class ResponseTest {
    @Test
    fun envelopeCodesTellSuccessAndNetworkErrors() {
        assertTrue(Response.data("x").isSuccess)
        // A protocol envelope counts as a success, just as a data one does.
        assertTrue(Response.protocol(7, 1L).isSuccess)
        assertFalse(Response.error<Any>().isSuccess)
        assertEquals(Response.CODE_ERR, Response.error<Any>().code)
        // An API error such as a timeout counts as a network error; the exception code does not.
        assertTrue(Response.error<Any>(Response.CODE_ERR_API, "timeout").isNetErr)
        assertFalse(Response.error<Any>(Response.CODE_ERR_EXCEPTION).isNetErr)
        assertFalse(PageResponse.error<Any>().isSuccess)
        assertTrue(PageResponse.data(listOf(1), hasNext = true).hasNext)
    }

    @Test
    fun messagesSortByCreationTimeThenById() {
        val message = { at: Long, id: Long -> Message<Any>(1, "m$id").apply { createdAt = Date(at); this.id = id } }
        val (early, late) = message(1_000, 9) to message(2_000, 5)
        // Creation time decides first: the early message sorts ahead even though its id, 9, is
        // larger.
        assertEquals(listOf(early, late), listOf(late, early).sorted())
        // At equal times, ids compare as whole Long values, so (1 shl 32) + 1, whose low 32 bits
        // equal 1, still sorts after 1.
        assertTrue(message(1_000, (1L shl 32) + 1) > message(1_000, 1))
    }

    @Test
    fun serverEnvelopeParsesAndProtocolStaysLocal() {
        val resp = JsonUtils.fromJsonString(
            """{"code":5,"message":"未注册","data":null,"protocol":9}""", Response::class.java
        )
        // Code 5 maps to CODE_UN_SIGNUP, while the protocol value 9 in the JSON is ignored and
        // stays 0.
        assertEquals(Response.CODE_UN_SIGNUP, resp.code)
        assertEquals("未注册", resp.message)
        assertEquals(0, resp.protocol)
        // Serialising leaves protocol out; a JSON null parses to null, and null serialises as
        // "null".
        assertFalse(JsonUtils.toJson(Response.protocol(7, 1)).contains("protocol"))
        assertNull(JsonUtils.fromJsonString("null", Response::class.java))
        assertEquals("null", JsonUtils.toJson(null))
    }
}
