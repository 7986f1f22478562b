package kr.co.sysavan.sspush

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/** A push or a local push's alarm that starts the process: no activity, nothing initialized (own JVM, fresh statics). */
@RunWith(RobolectricTestRunner::class)
class ColdStartPushTest {
    @Test
    fun messageInAColdProcessIsShown() {
        val service = Robolectric.buildService(SSPushService_FCM::class.java).create().get()
        service.onMessageReceived(pushMessage("cold-1", mapOf("sspush_json" to """{"title":"Hello","msg":"from cold"}""")))
        val n = notifications().single()
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("sspush_default", n.channelId)
        assertNotNull((app().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotificationChannel("sspush_default"))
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
