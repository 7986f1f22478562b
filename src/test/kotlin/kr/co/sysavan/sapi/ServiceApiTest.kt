package kr.co.sysavan.sapi

import android.net.ConnectivityManager
import host.NativeRecorder
import host.ServiceApiStandIn
import host.StandInServer
import host.Start
import kr.co.sysavan.SSGameIServiceAPI
import kr.co.sysavan.sspatcher.SSApi
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.TimeZone

/** SSGameIServiceAPI's jobs, started as the game does, against the service-API stand-in. */
@RunWith(RobolectricTestRunner::class)
class ServiceApiTest {
    private lateinit var server: StandInServer
    private lateinit var api: ServiceApiStandIn
    private val sapi = SSGameIServiceAPI

    @Before
    fun start() {
        Start.launch()
        server = StandInServer()
        api = ServiceApiStandIn.on(server)
        SSApi.inst().setUrl(server.url())
    }

    @After
    fun stop() = server.stop()

    /** Makes the call and returns the values of the native callback `name` that answers it. */
    private fun answer(name: String, call: () -> Unit): List<Any?> {
        NativeRecorder.clear()
        call()
        val c = NativeRecorder.await(name, 10_000)!!
        // Each callback is expected on the thread named "GLThread".
        assertEquals("GLThread", c.thread)
        return c.args
    }

    @Test
    fun registrationIsCachedUntilLogout() {
        // The arguments are (succ, isNew); the first registration in the realm is new.
        assertEquals(listOf(true, true), answer("onPlayerRegisterToRealm") { sapi.playerRegisterToRealm("word") })
        assertTrue(sapi.isLoggedIn())
        assertEquals("player1", sapi.getPlayerName())
        // the stored registration answers without a request
        assertEquals(listOf(true, false), answer("onPlayerRegisterToRealm") { sapi.playerRegisterToRealm("word") })
        // Two calls but one request: the second was answered from the stored registration, with
        // isNew false.
        assertEquals(1, server.requests("/player/register/").size)

        // The Facebook registration makes a second player, player2, and the player name follows
        // it.
        assertEquals(listOf(true, true), answer("onPlayerRegisterToFacebook") { sapi.playerRegisterToFacebook("word", "f1", "tok", "fbapp") })
        assertEquals("player2", sapi.getPlayerName())
        assertEquals(listOf(true, true), answer("onPlayerRegisterToKakao") { sapi.playerRegisterToKakao("word", "k1", "tok", "kapp", "1.9") })
        // sdkver carries the "1.9" argument of the Kakao call.
        assertTrue(server.requests("/player/connect/kakao/register/")[0].body.contains("sdkver=1.9"))

        // Logout clears the login state and empties the name.
        sapi.playerLogout()
        assertFalse(sapi.isLoggedIn())
        assertEquals("", sapi.getPlayerName())
        // the device id outlives the logout, so the server finds the first player again
        assertEquals(listOf(true, false), answer("onPlayerRegisterToRealm") { sapi.playerRegisterToRealm("word") })
        assertEquals("player1", sapi.getPlayerName())
    }

    @Test
    fun connectedRegisterIsCachedAndItsMetaFoundById() {
        answer("onPlayerRegisterToFacebook") { sapi.playerRegisterToFacebook("word", "f1", "tok", "fbapp") }
        assertEquals(listOf(true, false), answer("onPlayerRegisterToFacebook") { sapi.playerRegisterToFacebook("word", "f1", "tok", "fbapp") })
        answer("onPlayerSetMetaByKey") { sapi.playerSetMetaByKey("level", "3") }
        // The arguments are (succ, meta JSON text, tag), with the caller's tag "t1" echoed back.
        val byFacebook = answer("onPlayerGetMetaByFacebookId") { sapi.playerGetMetaByFacebookId("f1", "fbapp", "level", "t1") }
        assertEquals(listOf(true, 3, "t1"), listOf(byFacebook[0], JSONObject(byFacebook[1] as String).getInt("level"), byFacebook[2]))

        answer("onPlayerRegisterToKakao") { sapi.playerRegisterToKakao("word", "k1", "tok", "kapp", "1.9") }
        assertEquals(listOf(true, false), answer("onPlayerRegisterToKakao") { sapi.playerRegisterToKakao("word", "k1", "tok", "kapp", "1.9") })
        // The Kakao registration links to the same player2 as the Facebook one.
        assertEquals("player2", sapi.getPlayerName())
        assertEquals(1, server.requests("/player/connect/facebook/register/").size)
        assertEquals(1, server.requests("/player/connect/kakao/register/").size)
    }

    @Test
    fun incompleteRegisterAnswerFails() {
        // This answer carries only public_key, private_key, realm and new. The client reports it
        // as (false, false) and leaves the name empty.
        server.handle("/player/register/") { StandInServer.send(it, 200, """{"public_key":"a","private_key":"b","realm":"word","new":true}""") }
        assertEquals(listOf(false, false), answer("onPlayerRegisterToRealm") { sapi.playerRegisterToRealm("word") })
        assertEquals("", sapi.getPlayerName())
        // nothing was stored, so the next call asks the server again
        answer("onPlayerRegisterToRealm") { sapi.playerRegisterToRealm("word") }
        // Two requests show the incomplete answer was not cached.
        assertEquals(2, server.requests("/player/register/").size)
    }

    @Test
    fun aRestartedGameSendsTheStoredKeys() {
        answer("onPlayerRegisterToRealm") { sapi.playerRegisterToRealm("word") }
        answer("onPlayerSetMetaByKey") { sapi.playerSetMetaByKey("level", "3") }
        // Blanking all four in-memory values and relaunching leaves only what the client stored.
        // The get below still succeeds, so the stored keys were sent.
        SSApi.inst().setPlayer("", "", "", "") // a new process holds no keys in memory
        Start.launch()
        assertEquals(listOf(true, """{"level":3}"""), answer("onPlayerGetMetaByKey") { sapi.playerGetMetaByKey("level") })
    }

    @Test
    fun metaIsKeptPerPlayerAndCachedLocally() {
        answer("onPlayerRegisterToKakao") { sapi.playerRegisterToKakao("word", "k1", "tok", "kapp", "1.9") }
        assertEquals(listOf(true), answer("onPlayerSetMetaByKey") { sapi.playerSetMetaByKey("level", "3") })
        assertEquals(listOf(true, """{"level":3}"""), answer("onPlayerGetMetaByKey") { sapi.playerGetMetaByKey("level") })
        // The local read returns the same JSON at once, with no callback or request.
        assertEquals("""{"level":3}""", sapi.playerGetLocalMetaByKey("level"))

        // a blank getKey reads back the key itself, and the local cache holds it under key
        val ext = answer("onPlayerSetMetaExtensionByKey") { sapi.playerSetMetaExtensionByKey("score", """{"best":9}""", "t1", "", "") }
        // The result holds "score" as an object, with the tag "t1" echoed.
        assertEquals(listOf(true, """{"score":{"best":9}}""", "t1"), ext)
        assertEquals("""{"score":{"best":9}}""", sapi.playerGetLocalMetaByKey("score"))

        val byKakao = answer("onPlayerGetMetaByKakaoId") { sapi.playerGetMetaByKakaoId("k1", "kapp", "level", "t2") }
        assertEquals(listOf(true, 3, "t2"), listOf(byKakao[0], JSONObject(byKakao[1] as String).getInt("level"), byKakao[2]))
        // The unknown Facebook id "f9" fails with "{}", but the tag "t3" still comes back.
        assertEquals(listOf(false, "{}", "t3"), answer("onPlayerGetMetaByFacebookId") { sapi.playerGetMetaByFacebookId("f9", "fbapp", "level", "t3") })

        assertEquals(listOf(true, "t4"), answer("onPlayerClearMetaByKey") { sapi.playerClearMetaByKey("level", "t4") })
        // After the clear, level reads null from the server.
        assertEquals(listOf(true, """{"level":null}"""), answer("onPlayerGetMetaByKey") { sapi.playerGetMetaByKey("level") })
        // the server refuses a logged-out player's clear, and the game hears of it
        sapi.playerLogout()
        assertEquals(listOf(false, "t5"), answer("onPlayerClearMetaByKey") { sapi.playerClearMetaByKey("score", "t5") })

        // an answer without "_tag" still reaches the game with the caller's tag
        server.handle("/player/set_meta/") { StandInServer.send(it, 200, """{"success":true,"score":{"best":9}}""") }
        // The value sent is "1", yet the game gets {"best":9}. The callback carries what the
        // answer holds under the key, not the value that was sent.
        assertEquals(listOf(true, """{"best":9}""", "t6"), answer("onPlayerSetMetaExtensionByKey") { sapi.playerSetMetaExtensionByKey("score", "1", "t6", "", "") })
    }

    @Test
    fun counterCountsOnTheServer() {
        // Passing true adds one, giving 1 and then 2. Passing false only reads, so the count stays
        // at 2.
        assertEquals(listOf(true, "visits", 1), answer("onCounter") { sapi.counter("visits", true) })
        assertEquals(listOf(true, "visits", 2), answer("onCounter") { sapi.counter("visits", true) })
        assertEquals(listOf(true, "visits", 2), answer("onCounter") { sapi.counter("visits", false) })
    }

    @Test
    fun eventsListOnlyWhatCanStillBeApplied() {
        // The default time zone is JVM-wide, so it is saved here and restored in finally for later
        // tests.
        val tz = TimeZone.getDefault()
        // west of UTC, the offset goes out as -18000
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            answer("onPlayerRegisterToRealm") { sapi.playerRegisterToRealm("word") }
            api.addEvent(1, false)
            api.addEvent(2, true)
            // The arguments are (succ, event id, count). Event 1 allows one apply, so its second
            // apply fails with count 0. Event 2 allows repeats, so its counts go 1 and then 2.
            assertEquals(listOf(true, 1, 1), answer("onEventApply") { sapi.eventApply(1) })
            assertEquals(listOf(false, 1, 0), answer("onEventApply") { sapi.eventApply(1) })
            assertEquals(listOf(true, 2, 1), answer("onEventApply") { sapi.eventApply(2) })
            assertEquals(listOf(true, 2, 2), answer("onEventApply") { sapi.eventApply(2) })

            // Event 1 is used up, so eventList(true) returns only event 2.
            val list = answer("onEventList") { sapi.eventList(true) }
            assertEquals(true, list[0])
            val events = JSONArray(list[1] as String)
            assertEquals(1, events.length())
            assertEquals(2, events.getJSONObject(0).getInt("id"))
            // -18000 seconds is -5 × 3600, five hours west of UTC, and every event request must
            // carry it.
            assertTrue(server.requests("/event/").all { it.query.contains("tz_offset=-18000") })
        } finally {
            TimeZone.setDefault(tz)
        }
    }

    @Test
    fun kakaoPaymentIsReportedForAKakaoPlayer() {
        answer("onPlayerRegisterToKakao") { sapi.playerRegisterToKakao("word", "k1", "tok", "kapp", "1.9") }
        assertEquals(listOf(true), answer("onSendPaymentToKakao") { sapi.sendPaymentToKakao("k1", "kapp", "google", "android", "1100", "KRW", "kr") })
        // "k2" was never registered, so its payment is refused.
        assertEquals(listOf(false), answer("onSendPaymentToKakao") { sapi.sendPaymentToKakao("k2", "kapp", "google", "android", "1100", "KRW", "kr") })
        assertEquals("1100", api.payments[0]["price"])
    }

    @Test
    fun offlineEveryCallFailsAtOnce() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // With no active network, every call below must fail on the spot, without a request.
        shadowOf(cm).setActiveNetworkInfo(null)
        NativeRecorder.clear()
        sapi.playerRegisterToRealm("word")
        sapi.playerGetMetaByKey("level")
        sapi.playerSetMetaByKey("level", "1")
        sapi.playerSetMetaExtensionByKey("score", "{}", "t", "", "")
        sapi.playerClearMetaByKey("level", "t")
        sapi.playerGetMetaByKakaoId("k1", "kapp", "level", "t")
        sapi.playerGetMetaByFacebookId("f1", "fbapp", "level", "t")
        sapi.counter("visits", true)
        sapi.eventList(false)
        sapi.eventApply(1)
        sapi.sendPaymentToKakao("k1", "kapp", "google", "android", "1100", "KRW", "kr")
        // Waits for the last call's callback, then expects 11 callbacks, one per call. All must
        // have false first, and the server must have seen no request.
        NativeRecorder.await("onSendPaymentToKakao", 5_000)
        val calls = NativeRecorder.calls()
        assertEquals(11, calls.size)
        assertTrue(calls.toString(), calls.all { it.args[0] == false })
        assertTrue(server.requests().isEmpty())
    }
}
