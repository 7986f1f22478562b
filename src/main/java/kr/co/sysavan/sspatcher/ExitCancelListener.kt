/*
 * Cancelling the fatal connection dialog asks the patcher to kill the process, if a parent
 * activity is set.
 */
package kr.co.sysavan.sspatcher

import android.content.DialogInterface

internal class ExitCancelListener(private val checker: PatchCheckRunnable) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        if (null != checker.patcher.parentActivity)
            checker.patcher.requestKillProcess(checker.patcher.parentActivity!!)
    }
}
