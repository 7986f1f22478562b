package kr.co.sysavan.patcher

import android.app.AlertDialog
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Idles the main looper until an alert dialog other than `previous` shows; null when none does in time. */
fun awaitDialog(previous: AlertDialog?, timeoutMs: Long = 30_000): AlertDialog? {
    // counted in steps: in instrumented code System.currentTimeMillis() is Robolectric's clock
    repeat((timeoutMs / 20).toInt()) {
        shadowOf(Looper.getMainLooper()).idle()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        if (d != null && d !== previous && d.isShowing) return d
        Thread.sleep(20)
    }
    return null
}

fun message(d: AlertDialog): String = shadowOf(d).message.toString()
