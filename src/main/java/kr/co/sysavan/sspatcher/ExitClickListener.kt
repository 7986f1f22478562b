/*
 * The fatal dialog's exit button asks the patcher to kill the process; nothing happens when no
 * parent activity is set.
 */
package kr.co.sysavan.sspatcher

import android.content.DialogInterface

internal class ExitClickListener(private val checker: PatchCheckRunnable) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (null != checker.patcher.parentActivity)
            checker.patcher.requestKillProcess(checker.patcher.parentActivity!!)
    }
}
