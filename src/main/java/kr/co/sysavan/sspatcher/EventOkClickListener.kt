/*
 * Handles OK on an event popup. It tells the event first, hides the dialog when a parent was given
 * and reports the popup closed with true. It opens the URL with UTM values only when the patcher
 * has an application.
 */
package kr.co.sysavan.sspatcher

import android.view.View
import android.view.ViewGroup
import kr.co.sysavan.sspatcher.popup.ImagePopupView

internal class EventOkClickListener(private val url: String, private val patcher: SSPatcher, private val event: SSPatcher.Event, private val imagePopupView: ImagePopupView, private val parent: ViewGroup?):
        View.OnClickListener {

    override fun onClick(v: View?) {
        event.onClickOk()

        parent?.let { patcher.hideEventDialog(it) }
        patcher.eventPopupClosedListener?.onClosed(true)
        patcher.application?.let {
            val urlWithUTM = SSPatcher.urlWithUTMFromEvent(it, url, event)
            patcher.openUrlSafe(urlWithUTM)
        }
    }
}
