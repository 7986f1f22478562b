/*
 * Loads the cached version config, or signals a first install when none is stored, then downloads
 * the current config from versionUrl. A good answer replaces the cache and picks the next patch
 * state from the app version. Any failure keeps the cached config and ends patching.
 */
package kr.co.sysavan.sspatcher

import java.net.HttpURLConnection

class VersionCheckTask(private val patcher: SSPatcher): Runnable {

    override fun run() {
        var verCfg = SSPatcher.VersionConfig()
        val str = SSFileHelper.readTextFromFile(SSFileHelper.getPrivateLocalFile(patcher.versionConfigLocalFileName)) ?: ""
        if(str.isNotEmpty()) {
            verCfg = patcher.getVersionInfoFromJSon(str)
        } else {
            patcher.firstTimeAppInstallListener?.onFirstTime()
        }

        // Set before the download so the cached config is in place while it runs.
        patcher.latestVerConfig = verCfg

        val dlm = LiteFileDownloadManager(patcher.versionUrl)
        SSLog.d("sspatcher", String.format("StateDownLoadVersion:%s", patcher.versionUrl))
        dlm.setOnDownloadCompleteListener(object : LiteFileDownloadManager.OnDownloadCompleteListener {
            override fun onComplete(httpStatusCode: Int, downloaded: Boolean, timeout: Boolean) {
                if(!timeout && downloaded && httpStatusCode == HttpURLConnection.HTTP_OK) {
                    val httpText = dlm.httpText

                    val latestVer = patcher.getVersionInfoFromJSon(httpText)
                    patcher.latestVerConfig = latestVer
                    var msg: SSPatcher.PatchState

                    // The new text is cached even when the version check below ends patching.
                    SSFileHelper.writeTextToFile(SSFileHelper.getPrivateLocalFile(patcher.versionConfigLocalFileName), httpText)

                    // versions are compared with a precision of 1/1000
                    if((patcher.localAppVersion * 1000).toInt() >= (latestVer.appInfoVer * 1000).toInt()) {
                        // Both sides are scaled and truncated: 2.5004 and 2.5 both become 2500, so
                        // they count as equal and the list download follows.
                        msg = SSPatcher.PatchState.StateDownloadList
                    } else {
                        msg = SSPatcher.PatchState.StateEnd
                    }

                    patcher.commandDispatcher(msg)
                } else {
                    // A timeout, failed download or answer other than 200 keeps the cached config,
                    // if any, and ends patching.
                    patcher.latestVerConfig = if (str.isNotEmpty()) verCfg else null
                    patcher.commandDispatcher(SSPatcher.PatchState.StateEnd)
                }
            }
        })
        dlm.startDownload()
    }

}
