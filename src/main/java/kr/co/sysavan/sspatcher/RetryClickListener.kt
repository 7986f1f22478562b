/*
 * The fatal dialog's retry button restarts the whole patch flow through startPatch.
 */
package kr.co.sysavan.sspatcher

import android.content.DialogInterface

internal class RetryClickListener(private val checker: PatchCheckRunnable) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        checker.patcher.startPatch()
    }
}
