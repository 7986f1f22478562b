/*
 * Handles the end of one file download. A 200 answer with data is written to its private local
 * path and kept only if its MD5 matches the expected hash. Every completion, failed or not,
 * advances the shared count in patcher.downloadList and refreshes progress. Once the count reaches
 * the list size, patching ends, and in boost mode the executor is shut down.
 */
package kr.co.sysavan.sspatcher

import java.net.HttpURLConnection
import java.util.concurrent.ThreadPoolExecutor

class DownloadFileListener(private val patcher: SSPatcher, private val element: SSPatcher.DownloadElement,
                           private val downloadManager: LiteFileDownloadManager, private val useBoostMode: Boolean,
                           private val defExecutor: ThreadPoolExecutor)
    : LiteFileDownloadManager.OnDownloadCompleteListener {

    override fun onComplete(httpStatusCode: Int, downloaded: Boolean, timeout: Boolean) {
        val tmp = String.format("download file (%s,%s,%s)", element.url, element.localPath, element.hash)
        SSLog.d("sspatcher", "Result: $httpStatusCode $downloaded $timeout $tmp")
        // Paths with a ".." segment are never written, though they still count toward the total
        // below.
        if (downloaded && httpStatusCode == HttpURLConnection.HTTP_OK && isRelativeInside(element.localPath)) {

            val f = SSFileHelper.getPrivateLocalFile(element.localPath)
            SSFileHelper.writeBytesToFile(f, downloadManager.httpByte)

            // Hashes compare ignoring case, so an upper-case hex hash still matches.
            if(!SSFileHelper.getMD5(f).equals(element.hash, true)) {
                val tmp1 = String.format("download file but old. delete it (%s,%s,%s)", element.url, element.localPath, element.hash)
                SSLog.d("sspatcher", tmp1)
                f.delete()
            }
        }

        patcher.downloadList.downloadCnt++
        patcher.changeProgressBarStatus(patcher.downloadList.downloadCnt, patcher.downloadList.list.size)

        patcher.downloadStatusListener?.onDownloadStatus(patcher.downloadList.downloadCnt, patcher.downloadList.list.size)

        // For a list of 3, the third completion raises the count to 3 and ends patching.
        if (patcher.downloadList.downloadCnt >= patcher.downloadList.list.size) {

            SSSharedAppContext.runOnMainThreadQueue {
                if (useBoostMode) {
                    defExecutor.shutdown()
                }
            }

            SSLog.d("sspatcher", "download finish")
            patcher.commandDispatcher(SSPatcher.PatchState.StateEnd)
        }
    }

    private fun isRelativeInside(path: String): Boolean {
        return path.split('/', '\\').none { it == ".." }
    }

}
