/*
 * Tests push registration against a local server: each post goes to /<cms id>/subscribe/ with the
 * token, method, locale, time zone and status, and FCM topics plus the sspush_agreed analytics
 * property follow opt-in and opt-out. The setup fixes the locale to Korea and the zone to Seoul,
 * and it clears SSPatcher so that startWithCmsId can wait for initPatcher to hand the push module
 * its app id. Later tests check that a new token is registered and broadcast, that the paid_user
 * property toggles a topic, and that a locale change replaces the language and country topics.
 */
package kr.co.sysavan.sspush

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import host.PushServer
import host.Start
import host.StandInServer
import kr.co.sysavan.SSGamePatcher
import kr.co.sysavan.SSGamePush
import kr.co.sysavan.sspatcher.SSAppProperty
import kr.co.sysavan.sspatcher.SSPatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class PushRegistrationTest {
    private val server = StandInServer()
    /**
     * Records every registration post that reaches the server.
     */
    private val push = PushServer.on(server)
    private val pkg = "kr.co.sysavan.wordpower_android_googlemarket"
    private val topics get() = FirebaseMessaging.getInstance().topics
    /**
     * The analytics user property that tracks opt-in, as "true" or "false".
     */
    private val agreed get() = FirebaseAnalytics.getInstance(app()).getUserProperty("sspush_agreed")

    @Before
    fun setUp() {
        // Seoul is UTC+9, which gives timezone 32400 (9 × 3600 s) and topic ss_tz_9, and the
        // locale gives "ko" and "kr".
        Locale.setDefault(Locale.KOREA)
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"))
        SSPush.setUrl(server.url() + PushServer.BASE)
        SSPatcher.instance = null // a fresh process has no CMS id until initPatcher
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Waits until the push module reports the CMS id that initPatcher was given.
     */
    private fun startWithCmsId(cmsId: String) {
        Start.launch()
        SSGamePatcher.initPatcher(cmsId, "1")
        assertTrue(pumpUntil { SSPush.getAppId(app()) == cmsId })
    }

    @Test
    fun optOutAndInPostTheRegistration() {
        FirebaseInstanceId.setToken("token-a")
        startWithCmsId("71")
        SSGamePush.registerPush()
        assertTrue(pumpUntil { push.registrations().any { it["status"] == "active" } })
        // Waits for a task queued on the push executor to run, so the registration answer is
        // handled before the opt-out.
        CountDownLatch(1).also { l -> SSPush.sPushThreadExecutor.execute { l.countDown() } }.await() // answer handled

        SSGamePush.unregisterPush()
        assertTrue(pumpUntil { push.registrations().any { it["status"] == "uninstalled" } })
        val out = push.registrations().last()
        assertEquals("/71/subscribe/", out["path"])
        assertEquals("token-a", out["devicetoken"])
        assertEquals("fcm", out["method"])
        assertEquals("ko", out["language"])
        assertEquals("kr", out["country"])
        assertEquals("32400", out["timezone"])
        assertEquals("14", out["appversion"])
        // Opting out clears the stored device token.
        assertTrue(pumpUntil { SSPushPref.getPref(app(), "fcm_device_token").isEmpty() })
        assertFalse(topics.contains("ss_appid_$pkg"))
        // Opting out also removes the app topic and sets the analytics property to "false".
        assertEquals("false", agreed)

        SSGamePush.registerPush()
        // Waits for a third registration post and then checks that it is the active one.
        assertTrue(pumpUntil { push.registrations().size == 3 })
        assertEquals("active", push.registrations().last()["status"])
        assertEquals("token-a", push.registrations().last()["devicetoken"])
        assertTrue(topics.contains("ss_appid_$pkg"))
        assertEquals("true", agreed)
    }

    @Test
    fun startRegistersAndPaidUserChangeFollowsInTopics() {
        startWithCmsId("72")
        // The start subscribed before the patcher had the app id; the registration goes out once it has.
        assertTrue(topics.containsAll(listOf("ss_appid_$pkg", "ss_lang_ko", "ss_lang_cjk", "ss_country_KR", "ss_tz_9")))
        assertEquals("true", agreed)
        assertTrue(pumpUntil { push.registrations().isNotEmpty() })
        assertEquals("/72/subscribe/", push.registrations()[0]["path"])
        assertEquals("active", push.registrations()[0]["status"])

        // The paid_user property decides the ss_paid_user topic in both directions.
        SSAppProperty.setAppProperty(app(), "paid_user", "paid")
        assertTrue(pumpUntil { topics.contains("ss_paid_user") })

        SSAppProperty.setAppProperty(app(), "paid_user", "free")
        assertTrue(pumpUntil { !topics.contains("ss_paid_user") })
    }

    @Test
    fun newTokenIsRegisteredAndBroadcast() {
        FirebaseInstanceId.setToken("token-old")
        startWithCmsId("73")
        val changed = ArrayList<Intent>()
        LocalBroadcastManager.getInstance(app()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { changed.add(i) }
        }, IntentFilter(SSPush_FCM.ACTION_BROADCAST_FCM_TOKEN_CHANGED))

        FirebaseInstanceId.setToken("token-new")
        // The new token arrives as a service callback.
        Robolectric.buildService(SSPushService_FCM::class.java).create().get().onNewToken("token-new")
        assertTrue(pumpUntil { push.registrations().any { it["devicetoken"] == "token-new" } })
        // The change goes out as exactly one local broadcast.
        assertEquals(1, changed.size)
        assertEquals("token-new", SSPushPref.getPref(app(), "fcm_device_token"))
    }

    @Test
    fun topicsFollowTheLocale() {
        // "iw" is Java's legacy code for Hebrew; the topics still use "he" together with the
        // catch-all "etc" groups.
        Locale.setDefault(Locale("iw", "IL"))
        startWithCmsId("74")
        val hebrew = listOf("ss_lang_he", "ss_lang_etc", "ss_country_IL", "ss_country_etc")
        assertTrue(pumpUntil { topics.containsAll(hebrew) })

        Locale.setDefault(Locale.TAIWAN)
        SSGamePush.registerPush()
        assertTrue(pumpUntil {
            topics.containsAll(listOf("ss_lang_zh", "ss_lang_cjk", "ss_lang_zh-TW", "ss_lang_zh-Hant", "ss_country_TW"))
        })
        // Registering again under the Taiwan locale removes the Hebrew topics and adds no
        // Simplified script topic.
        assertTrue(hebrew.none { topics.contains(it) })
        assertFalse(topics.contains("ss_lang_zh-Hans"))
    }
}
