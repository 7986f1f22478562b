/*
 * Decides which list data the patcher diffs against. It checks whether the list file named by the
 * latest version config is stored and, when checksums are on, whether it matches its hash. A good
 * local copy is parsed; otherwise the list is downloaded, parsed, saved and recorded. Both paths
 * set prevListConfig and latestListConfig, then dispatch StateDiffList, or StateEnd when the
 * download or its data fails.
 */
package kr.co.sysavan.sspatcher

import android.util.Log
import java.net.HttpURLConnection
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class ListCheckTask(private val patcher: SSPatcher): Runnable {

    override fun run() {
        // Without a version config the task stops and dispatches no state.
        val verConfig = patcher.latestVerConfig ?: return

        val latestListDataFile = verConfig.listDataLocalPath

        // Trims spaces and control characters and lowercases with a fixed locale, so the
        // comparison does not depend on the device language.
        val latestHash = verConfig.listDataHash.trim { it <= ' ' }.lowercase(Locale.US)

        val f = SSFileHelper.getPrivateLocalFile(latestListDataFile)

        var targetExist = false
        if(f.exists()) {
            // With checksums off, the file only has to exist.
            if(!patcher.checksumEnabled) {
                targetExist = true
            }  else {
                targetExist = latestHash.equals(SSFileHelper.getMD5(f), true)
            }
        }

        var result = false
        var list = SSPatcher.ListConfig()

        if(targetExist) {
            val str = patcher.readListDataFromFile(null)

            if(str.isNotEmpty()) {
                try {
                    // A missing "data" key yields an empty string, which still counts as success
                    // here; only text that is not a JSON object fails.
                    list.data = JSONObject(str).optString("data", "")
                    result = true
                } catch (e: JSONException) {
                    SSLog.d("sspatcher", e.toString())
                }
            }
        }

        // Both configs start as the same object, possibly empty. The local branch may later
        // replace prevListConfig with the older list. A list still to be downloaded leaves
        // latestListConfig unset until the download succeeds.
        patcher.prevListConfig = list
        patcher.latestListConfig = if (result || verConfig.listDataUrl.isEmpty()) list else null


        // Reached when the file is absent, its hash differs, or it held no usable JSON.
        if(!targetExist || !result) {
            if(verConfig.listDataUrl.isNotEmpty()) {
                val dlm = LiteFileDownloadManager(verConfig.listDataUrl)
                dlm.setRetryCount(3)
                dlm.setOnDownloadCompleteListener(object : LiteFileDownloadManager.OnDownloadCompleteListener {
                    override fun onComplete(httpStatusCode: Int, downloaded: Boolean, timeout: Boolean) {
                        if(!timeout && downloaded && httpStatusCode == HttpURLConnection.HTTP_OK) {
                            val sspList = SSPatcher.ListConfig()

                            val str = patcher.readListDataFromFile(dlm.httpByte)
                            var succeed = false;

                            try {
                                sspList.data = JSONObject(str).optString("data", "")
                                succeed = true
                            } catch(e:JSONException) {
                                SSLog.d("sspatcher", e.toString())
                            }

                            // Unparsable downloaded text ends patching and leaves latestListConfig
                            // null.
                            if(!succeed) {
                                Log.d("sspatcher", "Update files are not found.")
                                patcher.commandDispatcher(SSPatcher.PatchState.StateEnd)
                                return
                            }

                            // An empty data string or a local path with a ".." segment ends
                            // patching, and nothing is saved.
                            if(sspList.data.isNotEmpty() && isRelativeInside(verConfig.listDataLocalPath)) {
                                // The path is recorded and the config set before the file is
                                // written, and the diff state is dispatched only after the list is
                                // on disk.
                                patcher.setLatestListDataFile(verConfig.listDataLocalPath)

                                patcher.latestListConfig = sspList

                                SSFileHelper.writeTextToFile(SSFileHelper.getPrivateLocalFile(verConfig.listDataLocalPath), str)

                                patcher.commandDispatcher(SSPatcher.PatchState.StateDiffList)
                            } else {
                                patcher.commandDispatcher(SSPatcher.PatchState.StateEnd)
                            }
                        } else {
                            patcher.commandDispatcher(SSPatcher.PatchState.StateEnd)
                        }
                    }
                })
                dlm.startDownload()
            } else {
                // With no URL to fetch from, the diff runs on the list set above, which may be
                // empty.
                patcher.commandDispatcher(SSPatcher.PatchState.StateDiffList)
            }
        } else {
            // A stored name that differs from the new path, ignoring case, names the older list.
            // It becomes prevListConfig when it parses; otherwise prevListConfig stays the same
            // object as the latest list.
            val localFileName = patcher.getLatestListDataFile()

            if(localFileName.isNotEmpty() && !localFileName.equals(verConfig.listDataLocalPath, true )) {
                val prevList = SSPatcher.ListConfig()

                val str = patcher.readListDataFromLocalFile(localFileName)
                if(str.isNotEmpty()) {
                    try {
                        prevList.data = JSONObject(str).optString("data", "")
                        patcher.prevListConfig = prevList
                    } catch (e: JSONException) {
                        SSLog.d("sspatcher", e.toString())
                    }
                }
            }

            patcher.setLatestListDataFile(verConfig.listDataLocalPath)

            patcher.commandDispatcher(SSPatcher.PatchState.StateDiffList)
        }
    }

    /**
     * Rejects only a path with a segment exactly "..", splitting on either slash: "a/../b" fails,
     * "a/..b" passes.
     */
    private fun isRelativeInside(path: String): Boolean {
        return path.split('/', '\\').none { it == ".." }
    }
}
