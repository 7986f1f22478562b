package kr.co.sysavan.sapi

import host.ServiceApiStandIn
import host.StandInServer
import host.Start
import kr.co.sysavan.ssserviceapi.JSONVar
import kr.co.sysavan.ssserviceapi.SSSApiCounter
import kr.co.sysavan.ssserviceapi.SSSApiEvent
import kr.co.sysavan.ssserviceapi.SSSApiPlayer
import kr.co.sysavan.ssserviceapi.SSSApiVid
import kr.co.sysavan.ssserviceapi.SSServiceApi
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The per-realm ssserviceapi calls against the service-API stand-in. */
@RunWith(RobolectricTestRunner::class)
class SSServiceApiTest {
    private lateinit var server: StandInServer
    private lateinit var api: ServiceApiStandIn

    @Before
    fun start() {
        Start.launch()
        server = StandInServer()
        api = ServiceApiStandIn.on(server)
        // SSServiceApi is initialized with the application before any instance is fetched or given
        // a URL.
        SSServiceApi.initialize(RuntimeEnvironment.getApplication())
        SSServiceApi.counterInstance().setUrl(server.url())
        SSServiceApi.eventInstance().setUrl(server.url())
        SSServiceApi.vidInstance().setUrl(server.url())
    }

    @After
    fun stop() = server.stop()

    /**
     * The "/player" suffix is why register requests are looked up under "/player/register/".
     */
    private fun player(realm: String) = SSServiceApi.playerInstance(realm).apply { setUrl(server.url() + "/player") }

    /**
     * The caller hands the future to a listener. get() throws a TimeoutException after 10 seconds
     * if the handler never completes it, which fails the test.
     */
    private fun <T> answer(call: (CompletableFuture<T>) -> Unit): T {
        val f = CompletableFuture<T>()
        call(f)
        return f.get(10, TimeUnit.SECONDS)
    }

    /**
     * Turns a register callback into the pair (succ, isNew).
     */
    private fun registered(call: (SSSApiPlayer.OnSSSApiPlayerRegisterListener) -> Unit) = answer<Pair<Boolean, Boolean>> { f ->
        call(object : SSSApiPlayer.OnSSSApiPlayerRegisterListener {
            override fun onSSSApiPlayerRegistered(succ: Boolean, isNew: Boolean) { f.complete(succ to isNew) }
        })
    }

    @Test
    fun eachRequestReachesTheServerAndItsAnswerTheHandler() {
        val player = player(" Word ")
        // true to true means the registration worked and the player is new.
        assertEquals(true to true, registered { player.playerRegister(it) })
        assertTrue(server.requests("/player/register/")[0].body.contains("realm=word"))

        // the handler gets the object stored under the key, not the key's name
        assertEquals(Triple(true, """{"score":{"best":5}}""", "t"), answer { f ->
            player.playerSetMetaExtension("score", JSONVar.parse("""{"best":5}"""), "t", "", "", object : SSSApiPlayer.OnSSSApiPlayerSetMetaExtensionListener {
                override fun onSSSApiPlayerSetMetaExtension(succ: Boolean, json: JSONVar?, tag: String?) { f.complete(Triple(succ, json.toString(), tag)) }
            })
        })
        // getMeta hands back a JSON object holding "score", so the value set through the extension
        // call reads back as {"best":5} under that key.
        assertEquals(5, answer<JSONObject> { f ->
            player.playerGetMeta("score", object : SSSApiPlayer.OnSSSApiPlayerGetMetaListener {
                override fun onSSSApiPlayerGetMeta(succ: Boolean, json: JSONVar?) { f.complete(json!!.jsonObject) }
            })
        }.getJSONObject("score").getInt("best"))

        // counterDetailSet with 2 answers with the counter's JSON, whose "value" is 2.
        assertEquals(2, answer<JSONObject?> { f ->
            SSServiceApi.counterInstance().counterDetailSet("visits", 2, "", "", object : SSSApiCounter.OnSSSApiCounterDetailSetListener {
                override fun onSSSApiCounterDetailSet(succ: Boolean, key: String, json: JSONObject?) { f.complete(json) }
            })
        }!!.getInt("value"))

        // Per the later tests, an event added with false can be applied only once, and one added
        // with true can be applied again.
        api.addEvent(7, false)
        // Applying event 7 gives count 1, and eventCheck then reports that same count.
        assertEquals(true to 1, answer { f ->
            SSServiceApi.eventInstance().eventApplyByEventId(player, 7, object : SSSApiEvent.OnSSSApiEventApplyListener {
                override fun onSSSApiEventApplied(succ: Boolean, count: Int) { f.complete(succ to count) }
            })
        })
        assertEquals(true to 1, answer { f ->
            SSServiceApi.eventInstance().eventCheck(player, 7, object : SSSApiEvent.OnSSSApiEventCheckListener {
                override fun onSSSApiEventCheck(succ: Boolean, count: Int) { f.complete(succ to count) }
            })
        })

        val urls = answer<ArrayList<SSSApiVid.SignedUrlInfo>?> { f ->
            SSServiceApi.vidInstance().vidSignedUrl("ep1", object : SSSApiVid.OnSSSApiVidSignedUrlListener {
                override fun onSSSApiVidSignedUrl(signedUrls: ArrayList<SSSApiVid.SignedUrlInfo>?) { f.complete(signedUrls) }
            })
        }!!
        // The first signed URL for id "ep1" ends in "/video/ep1.mp4" and is marked as the default.
        assertTrue(urls[0].url.endsWith("/video/ep1.mp4") && urls[0].isDefault)
        // The expected geo answer is the loopback address with an empty country.
        assertEquals(Triple(true, "127.0.0.1", ""), answer { f ->
            SSServiceApi.vidInstance().vidRequestGeoIp(object : SSSApiVid.OnSSSApiVidGeoIpListener {
                override fun onSSSApiVidGeoIp(succ: Boolean, ip: String, country: String) { f.complete(Triple(succ, ip, country)) }
            })
        })
    }

    @Test
    fun connectedPlayersKeepMetaAndReportPayments() {
        // The players are in realms "kakao" and "fb", and each registers through its own connect
        // call.
        val kakao = player("kakao")
        val facebook = player("fb")
        assertEquals(true to true, registered { kakao.playerRegisterToKakao("k1", "tok", "kapp", "1.9", it) })
        assertEquals(true to true, registered { facebook.playerRegisterToFacebook("f1", "tok", "fbapp", it) })
        // Packs a by-id lookup as (succ, json text, tag).
        fun byId(call: (SSSApiPlayer.OnSSSApiPlayerGetMetaByConnectIdListener) -> Unit) = answer<List<Any?>> { f ->
            call(object : SSSApiPlayer.OnSSSApiPlayerGetMetaByConnectIdListener {
                override fun onSSSApiPlayerGetMetaByConnectId(succ: Boolean, json: JSONVar?, tag: String?) { f.complete(listOf(succ, json.toString(), tag)) }
            })
        }
        assertTrue(answer { f ->
            kakao.playerSetMeta("level", JSONVar.valueOf(3)!!, object : SSSApiPlayer.OnSSSApiPlayerSetMetaListener {
                override fun onSSSApiPlayerSetMeta(succ: Boolean) { f.complete(succ) }
            })
        })
        // The Kakao lookup returns the level and echoes tag "t1", both as the "_tag" field in the
        // JSON and as the tag argument.
        assertEquals(listOf(true, """{"level":3,"_tag":"t1"}""", "t1"), byId { kakao.playerGetMetaByKakaoId("k1", "kapp", "level", "t1", it) })
        // The Facebook player never set a level, so it reads null. With an empty tag, the JSON has
        // no "_tag" and the tag comes back empty.
        assertEquals(listOf(true, """{"level":null}""", ""), byId { facebook.playerGetMetaByFacebookId("f1", "fbapp", "level", "", it) })
        assertEquals(true to "t2", answer { f ->
            kakao.playerClearMeta("level", "t2", object : SSSApiPlayer.OnSSSApiPlayerClearMetaListener {
                override fun onSSSApiPlayerClearMeta(succ: Boolean, tag: String?) { f.complete(succ to tag) }
            })
        })
        // After the clear, level reads null through the Kakao id as well.
        assertEquals("""{"level":null}""", byId { kakao.playerGetMetaByKakaoId("k1", "kapp", "level", "", it) }[1])

        // only a Kakao player's payment is taken
        assertEquals(listOf(true, false), listOf("k1", "f1").map { id ->
            answer<Boolean> { f ->
                kakao.connectKakaoSendPayment(id, "kapp", "google", "android", "1100", "KRW", "kr", object : SSSApiPlayer.OnSSSApiConnectKakaoSendPaymentListener {
                    override fun onSSSApiConnectkakaoSendPayment(succ: Boolean) { f.complete(succ) }
                })
            }
        })
        assertEquals("kr", api.payments[0]["country_iso"])
    }

    @Test
    fun emailLoginInfoLogoutAndUnregister() {
        val p = player("acct")
        registered { p.playerRegister(it) }
        // Logs in with a fixed email and the given password; the answer is the listener's succ.
        fun login(pw: String) = answer<Boolean> { f ->
            p.playerLogin("a@b.example", pw, object : SSSApiPlayer.OnSSSApiPlayerLoginListener {
                override fun onSSSApiPlayerLoggedin(succ: Boolean) { f.complete(succ) }
            })
        }
        fun info() = answer<String?> { f ->
            p.playerGetInfo(object : SSSApiPlayer.OnSSSApiPlayerGetInfoListener {
                override fun onSSSApiPlayerGetInfo(succ: Boolean, json: JSONVar?) { f.complete(json?.toString()) }
            })
        }
        // Setting an email and password succeeds with a null failMessage. These are the
        // credentials the logins below use.
        assertEquals(true to null, answer<Pair<Boolean, String?>> { f ->
            p.playerSetInfo("", "a@b.example", "pw", "", object : SSSApiPlayer.OnSSSApiPlayerSetInfoListener {
                override fun onSSSApiPlayerSetInfo(succ: Boolean, failMessage: String?) { f.complete(succ to failMessage) }
            })
        })
        // Logout empties publicKey and playerName, and getInfo then gives no JSON.
        p.playerLogout()
        assertEquals(listOf("", "", null), listOf(p.publicKey, p.playerName, info()))
        // A wrong password fails, while the right one logs back in and restores the info.
        assertEquals(false, login("wrong"))
        assertEquals(true, login("pw"))
        assertEquals("""{"name":"player1","email":"a@b.example"}""", info())
        assertTrue(answer { f ->
            p.playerUnRegister(object : SSSApiPlayer.OnSSSApiPlayerUnRegisterListener {
                override fun onSSSApiPlayerUnRegistered(succ: Boolean) { f.complete(succ) }
            })
        })
        // After unregistering, the same credentials no longer log in.
        assertEquals(false, login("pw"))
    }

    @Test
    fun counterAndEventsReadBackWhatWasApplied() {
        val counters = SSServiceApi.counterInstance()
        // Sets visits to 2 so the detail get reads back the key with that value.
        answer<Boolean> { f ->
            counters.counterDetailSet("visits", 2, "", "", object : SSSApiCounter.OnSSSApiCounterDetailSetListener {
                override fun onSSSApiCounterDetailSet(succ: Boolean, key: String, json: JSONObject?) { f.complete(succ) }
            })
        }
        assertEquals("visits" to 2, answer<Pair<String, Int>> { f ->
            counters.counterDetailGet("visits", object : SSSApiCounter.OnSSSApiCounterDetailGetListener {
                override fun onSSSApiCounterDetailGet(succ: Boolean, key: String, json: JSONObject?) { f.complete(key to json!!.getInt("value")) }
            })
        })

        val p = player("events")
        registered { p.playerRegister(it) }
        // Event 1 allows one apply; event 2 allows repeats.
        api.addEvent(1, false)
        api.addEvent(2, true)
        fun apply() = answer<Pair<Boolean, Int>> { f ->
            SSServiceApi.eventInstance().recommendEventApply(p, 1, null, null, object : SSSApiEvent.OnSSSApiEventApplyListener {
                override fun onSSSApiEventApplied(succ: Boolean, count: Int) { f.complete(succ to count) }
            })
        }
        // The first apply succeeds with count 1. The second is refused with count 0, since event 1
        // allows only one.
        assertEquals(true to 1, apply())
        assertEquals(false to 0, apply())
        // what was applied once and allows no more is left out
        assertEquals("[2]", answer<JSONArray?> { f ->
            SSServiceApi.eventInstance().eventList(p, true, object : SSSApiEvent.OnSSSApiEventListListener {
                override fun onSSSApiEventList(succ: Boolean, jarr: JSONArray?) { f.complete(jarr) }
            })
        }!!.let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt("id") }.toString() })
    }
}
