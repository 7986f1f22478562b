/*
 * Tests local pushes scheduled through SSGameLocalPush, each of which is stored and armed as an
 * AlarmManager alarm. Firing the alarm shows the notification along with its picture and badge
 * broadcast, and the push then leaves the store. Removing a push cancels its alarm, and a past or
 * unparsable time for an existing key is dropped while the old push is kept.
 */
package kr.co.sysavan.sspush

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import host.Start
import kr.co.sysavan.SSGameLocalPush
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class LocalPushTest {
    /**
     * Read anew on every access, so it always reflects the alarms scheduled right now.
     */
    private val alarms get() = shadowOf(app().getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    /**
     * The time format that addLocalPush accepts.
     */
    private val fmt = SimpleDateFormat("yyyyMMddHHmmss")
    /**
     * Seconds are the smallest unit kept: inHours(2) formats now + 7,200,000 ms and drops the
     * milliseconds.
     */
    private fun inHours(h: Int) = fmt.format(Date(System.currentTimeMillis() + h * 3_600_000L))
    /**
     * Stored messages, sorted so that comparisons don't depend on storage order.
     */
    private fun stored() = SSLocalPush.getRegisteredLocalPushes(app()).map { it.msg }.sorted()

    @Test
    fun localPushIsShownAtItsTime() {
        Start.launch()
        // Without this the notification would not be shown while the game is in the foreground.
        SSPush.mShowPushOnForeground = true
        val picture = File(app().filesDir, "daily.png")
        picture.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val at = inHours(2)
        // The 2 is the badge count that the later broadcast carries.
        SSGameLocalPush.addLocalPush("daily", at, "Come back", 2, picture.absolutePath)

        val alarm = alarms.scheduledAlarms.single()
        // Because the format drops milliseconds, the trigger time matches the parsed string rather
        // than now + 2 h.
        assertEquals(fmt.parse(at)!!.time, alarm.triggerAtMs)
        alarms.fireAlarm(alarm)
        // The notification is posted asynchronously after the alarm, so the test pumps until it
        // appears.
        assertTrue(pumpUntil { notifications().isNotEmpty() })
        val n = notifications().single()
        assertEquals("Come back", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE))
        // The notification id is the push key's hashCode.
        assertNotNull(shadowOf(app().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification("daily".hashCode()))
        val badge = shadowOf(app()).broadcastIntents.last { it.action == SSPush.ACTION_BADGE_COUNT_UPDATE }
        assertEquals(2, badge.getIntExtra("badge_count", 0))
        // A fired push is removed from the store.
        assertTrue(stored().isEmpty())
    }

    @Test
    fun removedPushesCancelTheirAlarms() {
        Start.launch()
        SSGameLocalPush.addLocalPush("a", inHours(1), "a", 0, "")
        SSGameLocalPush.addLocalPush("b", inHours(3), "b", 0, "")
        SSGameLocalPush.removeLocalPush("a")
        assertEquals(listOf("b"), stored())
        // Only b's alarm is left.
        assertEquals(1, alarms.scheduledAlarms.size)

        SSGameLocalPush.removeAllLocalPushes()
        assertTrue(stored().isEmpty())
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun pastOrUnparsableDatesAreDroppedAndKeepTheOldPush() {
        Start.launch()
        SSGameLocalPush.addLocalPush("k", inHours(1), "kept", 0, "")
        // A past time and an unparsable one for the same key are both rejected, and "kept" stays
        // with its alarm.
        SSGameLocalPush.addLocalPush("k", inHours(-1), "past", 0, "")
        SSGameLocalPush.addLocalPush("k", "tomorrow", "unparsable", 0, "")
        assertEquals(listOf("kept"), stored())
        assertEquals(1, alarms.scheduledAlarms.size)
    }
}
