package kr.co.sysavan.sspush

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A push that starts the process: no activity, nothing initialized (own JVM, fresh statics). */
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
}
