/*
 * Finishes the patch check. Any version or list config that is still missing is filled in from
 * files cached in private storage. The update dialog is then closed, and the check either shows a
 * fatal dialog or logs app start and signals completion. In the fatal dialog, retry re-enters
 * startPatch, and exit or cancel kills the process. On completion, processDefaultOnPatchComplete
 * runs first when enabled, and its result can keep patchCompleteListener from being called.
 */
package kr.co.sysavan.sspatcher

import android.app.AlertDialog
import android.util.Log
import org.json.JSONException
import org.json.JSONObject

internal class PatchCheckRunnable(internal val patcher: SSPatcher) : Runnable {

    override fun run() {
        // Without a loaded version config, the cached version JSON is the fallback; a missing or
        // empty file leaves it null.
        if (null == patcher.latestVerConfig) {
            var data = SSFileHelper.readTextFromFile(SSFileHelper.getPrivateLocalFile(patcher.versionConfigLocalFileName))
            if (null == data) data = ""
            if (data.length > 0) patcher.latestVerConfig = patcher.getVersionInfoFromJSon(data)
        }

        // The list config is restored only when a version config exists. On a JSON parse error it
        // stays null, because the ListConfig is created only after parsing succeeds. Only the
        // "data" field is kept, defaulting to "".
        if (patcher.latestVerConfig != null && patcher.latestListConfig == null) {
            var listDataLocalPath = patcher.latestVerConfig!!.listDataLocalPath
            if (null == listDataLocalPath) listDataLocalPath = ""

            // 1. 로컬파일 확인
            var strListData: String? = null

            var data = SSFileHelper.readTextFromFile(SSFileHelper.getPrivateLocalFile(listDataLocalPath))
            if (null == data) data = ""

            if (data.length > 0) {
                strListData = data
                try {
                    val json_obj_top = JSONObject(strListData)
                    patcher.latestListConfig = SSPatcher.ListConfig()
                    if (patcher.latestListConfig != null) patcher.latestListConfig!!.data = json_obj_top.optString("data", "")
                } catch (e: JSONException) {
                    Log.d("sspatcher", e.toString())
                }

            }
        }

        if (patcher.updateDialog != null) {
            patcher.updateDialog!!.dismiss()
        }
        patcher.updateDialog = null

        val url = (if (null == patcher.latestVerConfig) "" else patcher.latestVerConfig!!.listDataUrl) ?: ""
        // Versions are compared as thousandths truncated to Int. Local 1.2 against remote 1.25
        // gives 1200 < 1250, so an update is needed. Remote 1.2004 gives 1200 < 1200, which is
        // false.
        val needsAppUpdate = patcher.latestVerConfig?.let { (patcher.localAppVersion * 1000).toInt() < (it.appInfoVer * 1000).toInt() } ?: false
        // Fatal when version info is required and either no version config exists or it names a
        // list URL with no list config loaded; an empty URL needs no list, an outdated app gets
        // the update dialog instead.
        if (!patcher.startableWithoutVersionInfo && (patcher.latestVerConfig == null || url.length > 0 && patcher.latestListConfig == null && !needsAppUpdate)) {
            val d = AlertDialog.Builder(patcher.parentActivity!!)
            d.setMessage(R.string.sspatcher_fatal_failed_to_connect_to_server)
            d.setTitle(R.string.sspatcher_fatal_dlg_title)
            d.setPositiveButton(R.string.sspatcher_dlg_retry, RetryClickListener(this))
            d.setNegativeButton(R.string.sspatcher_dlg_exit, ExitClickListener(this))
            d.setOnCancelListener(ExitCancelListener(this))
            SSWebLog.inst().addEventLog("patcher_error", "msg", "first_connection_failed")
            d.show()
        } else {
            // Without an application, the paid-user flag is logged as "n".
            val isPU = patcher.application?.let { SSAppProperty.isPaidUser(it) } ?: false
            SSWebLog.inst().addEventLog("start_app", "pu", if (isPU) "y" else "n")
            SSWebLog.inst().sendUBID()
            SSWebLog.inst().setActionLogCntPerOnce(1)

            var cont = true
            // When default processing is off or there is no parent activity, cont stays true and
            // the listener is called directly.
            if (patcher.processDefaultOnPatchComplete && null != patcher.parentActivity) cont = patcher.processDefaultOnPatchComplete(patcher.parentActivity!!)
            if (null != patcher.patchCompleteListener && cont) {
                val l = patcher.patchCompleteListener
                l?.onComplete()
            }
        }
    }
}
