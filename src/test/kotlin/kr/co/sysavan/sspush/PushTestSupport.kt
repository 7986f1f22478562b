/*
 * Test helpers for push tests under Robolectric. pumpUntil idles the main looper in 150 ms steps
 * until a condition holds or the timeout passes. The other functions return the test application,
 * list every notification posted to the shadowed NotificationManager, and build a RemoteMessage
 * from an id and a data map.
 */
package kr.co.sysavan.sspush

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.google.firebase.messaging.RemoteMessage
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Idles the main looper (debounce, task listeners, Dispatchers.Main) until done() holds. */
fun pumpUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        // done() is checked before each idle, so a condition that already holds returns true
        // without idling. A false result means the deadline passed while done() was still false.
        if (System.currentTimeMillis() > end) return false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        Thread.sleep(20)
    }
    return true
}

fun app(): Application = RuntimeEnvironment.getApplication()

fun notifications(): List<Notification> =
    shadowOf(app().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

fun pushMessage(id: String, data: Map<String, String>) = RemoteMessage(id, data, null)
