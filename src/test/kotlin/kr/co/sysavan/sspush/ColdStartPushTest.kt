package kr.co.sysavan.sspush

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import kr.co.sysavan.sspatcher.SSAppProperty
import kr.co.sysavan.wordpower_android.AppActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Calendar

/**
 * A push or a local push's alarm that starts the process: no activity, nothing initialized (own
 * JVM, fresh statics). The test that starts the game runs last.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ColdStartPushTest {
    @Test
    fun messageInAColdProcessIsShownAndItsTapStartsTheGameWithItsLink() {
        val service = Robolectric.buildService(SSPushService_FCM::class.java).create().get()
        service.onMessageReceived(pushMessage("cold-1", mapOf("sspush_json" to """{"title":"Hello","msg":"from cold","linked_popup_event_id_prefix":"ev_"}""")))
        val n = notifications().single()
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("sspush_default", n.channelId)
        assertNotNull((app().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotificationChannel("sspush_default"))

        // tapped 36 h later: the game starts on the tap's intent and the link gets a fresh 24 h
        val expiry = { SSAppProperty.getAppProperty(app(), "sspatcher_linked_popup_expired_time").toLong() }
        val atArrival = expiry()
        SSAppProperty.setAppProperty(app(), "sspatcher_linked_popup_event_id_prefix", "")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(36))
        val game = Robolectric.buildActivity(AppActivity::class.java, shadowOf(n.contentIntent).savedIntent).setup().get()
        assertEquals("ev_", SSAppProperty.getAppProperty(app(), "sspatcher_linked_popup_event_id_prefix"))
        assertTrue(expiry() >= atArrival + 36 * 3600_000L)
        assertTrue(game.intent.getBooleanExtra("SSPushHandled", false))
    }

    @Test
    fun localPushAlarmInAColdProcessIsShown() {
        // what an earlier run of the game stored and armed; the alarm then starts the process
        val at = Calendar.getInstance().apply { add(Calendar.HOUR, 1) }
        SSLocalPush.registerLocalPush(app(), SSLocalPushItem(7, at, "Come back", "{}", "", false))
        val alarms = shadowOf(app().getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        assertTrue(pumpUntil { notifications().isNotEmpty() })
        assertEquals("Come back", notifications().single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertTrue(SSLocalPush.getRegisteredLocalPushes(app()).isEmpty())
    }
}
