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
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The per-realm ssserviceapi calls against the service-API stand-in. */
@RunWith(RobolectricTestRunner::class)
class SSServiceApiTest {
    private fun <T> answer(call: (CompletableFuture<T>) -> Unit): T {
        val f = CompletableFuture<T>()
        call(f)
        return f.get(10, TimeUnit.SECONDS)
    }

    @Test
    fun eachRequestReachesTheServerAndItsAnswerTheHandler() {
        Start.launch()
        val server = StandInServer()
        val api = ServiceApiStandIn.on(server)
        SSServiceApi.initialize(RuntimeEnvironment.getApplication())
        val player = SSServiceApi.playerInstance(" Word ")
        player.setUrl(server.url() + "/player")
        SSServiceApi.counterInstance().setUrl(server.url())
        SSServiceApi.eventInstance().setUrl(server.url())
        SSServiceApi.vidInstance().setUrl(server.url())

        assertEquals(true to true, answer { f ->
            player.playerRegister(object : SSSApiPlayer.OnSSSApiPlayerRegisterListener {
                override fun onSSSApiPlayerRegistered(succ: Boolean, isNew: Boolean) { f.complete(succ to isNew) }
            })
        })
        assertTrue(server.requests("/player/register/")[0].body.contains("realm=word"))

        // the handler gets the object stored under the key, not the key's name
        assertEquals(Triple(true, """{"score":{"best":5}}""", "t"), answer { f ->
            player.playerSetMetaExtension("score", JSONVar.parse("""{"best":5}"""), "t", "", "", object : SSSApiPlayer.OnSSSApiPlayerSetMetaExtensionListener {
                override fun onSSSApiPlayerSetMetaExtension(succ: Boolean, json: JSONVar?, tag: String?) { f.complete(Triple(succ, json.toString(), tag)) }
            })
        })
        assertEquals(5, answer<JSONObject> { f ->
            player.playerGetMeta("score", object : SSSApiPlayer.OnSSSApiPlayerGetMetaListener {
                override fun onSSSApiPlayerGetMeta(succ: Boolean, json: JSONVar?) { f.complete(json!!.jsonObject) }
            })
        }.getJSONObject("score").getInt("best"))

        assertEquals(2, answer<JSONObject?> { f ->
            SSServiceApi.counterInstance().counterDetailSet("visits", 2, "", "", object : SSSApiCounter.OnSSSApiCounterDetailSetListener {
                override fun onSSSApiCounterDetailSet(succ: Boolean, key: String, json: JSONObject?) { f.complete(json) }
            })
        }!!.getInt("value"))

        api.addEvent(7, false)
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
        assertTrue(urls[0].url.endsWith("/video/ep1.mp4") && urls[0].isDefault)
        assertEquals(Triple(true, "127.0.0.1", ""), answer { f ->
            SSServiceApi.vidInstance().vidRequestGeoIp(object : SSSApiVid.OnSSSApiVidGeoIpListener {
                override fun onSSSApiVidGeoIp(succ: Boolean, ip: String, country: String) { f.complete(Triple(succ, ip, country)) }
            })
        })
    }
}
