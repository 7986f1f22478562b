/*
 * Logs a patcher update cancel event when the dialog's cancel button is clicked.
 */
package kr.co.sysavan.sspatcher

import android.content.DialogInterface

internal object CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        SSWebLog.inst().addEventLog("patcher_update", "button", "cancel")
    }
}
