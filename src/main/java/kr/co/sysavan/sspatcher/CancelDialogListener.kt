/*
 * Logs the same patcher update cancel event when the dialog is cancelled without a button.
 */
package kr.co.sysavan.sspatcher

import android.content.DialogInterface

internal object CancelDialogListener : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        SSWebLog.inst().addEventLog("patcher_update", "button", "cancel")
    }
}
