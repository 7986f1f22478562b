/*
 * Feeds FCM messages to SSPushService_FCM and checks the notifications that result. The
 * sspush_json payload provides the title, a text with its color markup stripped, the badge count,
 * the linked popup prefix and an optional image URL, while the other data keys become extras on
 * the tap intent. Messages are suppressed while the game is in the foreground unless
 * mShowPushOnForeground is set; repeated ids, campaigns over their show limit, unparsable JSON and
 * paused notifications are dropped. setBadgeCnt broadcasts the count along with the launcher
 * package and class.
 */
package kr.co.sysavan.sspush

import android.app.Notification
import android.graphics.Bitmap
import androidx.core.app.NotificationCompat
import host.Start
import host.StandInServer
import kr.co.sysavan.SSGamePush
import kr.co.sysavan.sspatcher.SSAppProperty
import kr.co.sysavan.wordpower_android.AppActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class PushMessageTest {
    /**
     * A newly created service for each message.
     */
    private fun service() = Robolectric.buildService(SSPushService_FCM::class.java).create().get()

    /**
     * Every campaign message shares campaign c1 with max_show_cnt 1; extra is spliced into the
     * JSON before its closing brace.
     */
    private fun campaign(id: String, title: String, extra: String = "") = pushMessage(id, mapOf(
        "sspush_json" to """{"title":"$title","msg":"m","campaign_id":"c1","max_show_cnt":1$extra}"""))

    @Test
    fun messageShowsANotificationWithItsData() {
        Start.launch()
        // "#colortxt#" and the [ff0000]…[-] markup are stripped, leaving "Now 50% off".
        val json = """{"title":"Sale","msg":"#colortxt#Now [ff0000]50%[-] off","badge_cnt":3,"linked_popup_event_id_prefix":"ev_"}"""
        val data = mapOf("sspush_json" to json, "screen" to "shop")
        service().onMessageReceived(pushMessage("m1", data))
        assertTrue("the game is in the foreground", notifications().isEmpty())

        SSPush.mShowPushOnForeground = true
        service().onMessageReceived(pushMessage("m2", data))
        val n = notifications().single()
        assertEquals("sspush_default", n.channelId)
        assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Now 50% off", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("Now 50% off", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        // The tap opens AppActivity with the message's data keys as extras.
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(AppActivity::class.java.name, tap.component!!.className)
        assertEquals("shop", tap.getStringExtra("screen"))
        val badge = shadowOf(app()).broadcastIntents.last { it.action == SSPush.ACTION_BADGE_COUNT_UPDATE }
        assertEquals(3, badge.getIntExtra("badge_count", 0))
        // The linked popup prefix is saved as an app property.
        assertEquals("ev_", SSAppProperty.getAppProperty(app(), "sspatcher_linked_popup_event_id_prefix"))
    }

    @Test
    fun httpImageMakesABigPicture() {
        val server = StandInServer()
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        server.put("/img/a.png", png)
        Start.launch()
        SSPush.mShowPushOnForeground = true
        service().onMessageReceived(pushMessage("p1", mapOf(
            "sspush_json" to """{"msg":"look","img_url":"${server.url()}/img/a.png"}""")))
        // The image is fetched over HTTP before posting, so the test pumps until the notification
        // appears.
        assertTrue(pumpUntil { notifications().isNotEmpty() })
        val n = notifications().single()
        // An image URL turns the notification into BigPictureStyle.
        assertEquals(NotificationCompat.BigPictureStyle::class.java.name, n.extras.getString(NotificationCompat.EXTRA_COMPAT_TEMPLATE))
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE))
        server.stop()
    }

    @Test
    fun repeatsAndCampaignsOverTheLimitAreDropped() {
        Start.launch()
        SSPush.mShowPushOnForeground = true
        service().onMessageReceived(campaign("c-1", "first"))
        // A repeated message id is dropped, and a second message from campaign c1 goes over
        // max_show_cnt 1.
        service().onMessageReceived(campaign("c-1", "same message"))
        service().onMessageReceived(campaign("c-2", "same campaign"))
        assertEquals(listOf("first"), notifications().map { it.extras.getString(Notification.EXTRA_TITLE) })

        // Neither unparsable JSON nor a message received while paused adds a notification.
        service().onMessageReceived(pushMessage("x-1", mapOf("sspush_json" to "not json")))
        SSPush.setPushNotiPaused(app(), true)
        service().onMessageReceived(pushMessage("x-2", mapOf("sspush_json" to """{"msg":"paused"}""")))
        assertEquals(1, notifications().size)
    }

    @Test
    fun badgeCountIsBroadcastToTheLauncher() {
        Start.launch()
        SSGamePush.setBadgeCnt(5)
        val badge = shadowOf(app()).broadcastIntents.last { it.action == SSPush.ACTION_BADGE_COUNT_UPDATE }
        assertEquals(5, badge.getIntExtra("badge_count", 0))
        // The broadcast names the package and launcher class the badge belongs to.
        assertEquals(app().packageName, badge.getStringExtra("badge_count_package_name"))
        assertEquals(AppActivity::class.java.name, badge.getStringExtra("badge_count_class_name"))
    }
}
