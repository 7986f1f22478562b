/*
 * Runs one patch download pass. It first deletes the files listed for removal and reports zero
 * progress. It then walks the download list: each entry whose local MD5 already matches its hash
 * is counted as done and reported, and every other entry starts an asynchronous download through
 * its own LiteFileDownloadManager and DownloadFileListener. If every entry was already present,
 * the pass ends the patch itself by dispatching StateEnd.
 */
package kr.co.sysavan.sspatcher

import java.util.Locale

internal class DownloadRunnable(private val patcher: SSPatcher) : Runnable {

    override fun run() {
        val msg = String.format(Locale.US, "download list cnt(%d)", patcher.downloadList.list.size)
        SSLog.d("sspatcher", msg)

        for (df in patcher.downloadList.listDelete) {
            val msg2 = String.format("remove file(%s)", df)
            SSLog.d("sspatcher", msg2)

            SSFileHelper.getPrivateLocalFile(df).delete()
        }

        patcher.changeProgressBarStatus(0, patcher.downloadList.list.size)
        if (null != patcher.downloadStatusListener) {
            val l = patcher.downloadStatusListener
            if (null != l) {
                l.onDownloadStatus(0, patcher.downloadList.list.size)
            }
        }

        // In boost mode each pass gets a fresh SSThreadExecutor instead of the shared network
        // executor, and the chosen executor is handed to every DownloadFileListener built in this
        // pass.
        val addThreadEnabled = patcher.boostDownloadMode
        val downloadExecutor = if (addThreadEnabled)
            SSThreadExecutor()
        else
            SSNetworkThreadExecutor.inst()

        val dlist = patcher.downloadList.list
        for (df in dlist) {
            // a file without a local copy is always downloaded
            var needDownload = true
            val localLocation = SSFileHelper.getPrivateLocalFile(df.localPath)
            val md5 = SSFileHelper.getMD5(localLocation)

            // An empty MD5 string skips both the match check and the deletion, so the entry is
            // downloaded.
            if (md5.length > 0) {
                // The hash comparison ignores case, so upper- and lower-case hex digests both
                // match.
                if (md5.equals(df.hash, true)) {
                    val msg2 = String.format("already downloaded(%s,%s,%s)", df.url, df.localPath, df.hash)
                    SSLog.d("sspatcher", msg2)

                    // Skipped entries advance the same downloadCnt that the end-of-pass check
                    // below compares against the list size.
                    patcher.downloadList.downloadCnt = patcher.downloadList.downloadCnt + 1
                    patcher.changeProgressBarStatus(patcher.downloadList.downloadCnt, patcher.downloadList.list.size)
                    if (null != patcher.downloadStatusListener) {
                        val l = patcher.downloadStatusListener
                        if (null != l) {
                            l.onDownloadStatus(patcher.downloadList.downloadCnt, patcher.downloadList.list.size)
                        }
                    }

                    needDownload = false
                } else {
                    // A mismatched file is deleted only when the entry asks for it; otherwise it
                    // stays in place and the download still starts.
                    if (df.deleteLocalFileIfInvalid) {
                        val msg2 = String.format("old file. delete(%s,%s,%s)", df.url, df.localPath, df.hash)
                        SSLog.d("sspatcher", msg2)
                        localLocation.delete()
                    }
                }
            }

            if (!needDownload)
                continue

            val fileDownloadManager = LiteFileDownloadManager(df.url)
            val dl = DownloadFileListener(patcher, df, fileDownloadManager, addThreadEnabled, downloadExecutor)

            fileDownloadManager.setOnDownloadCompleteListener(dl)

            fileDownloadManager.startDownload()
        }

        // With 3 entries that all match locally, downloadCnt is 3 here and StateEnd is dispatched
        // at once; an empty list also passes, since 0 >= 0.
        if (patcher.downloadList.downloadCnt >= patcher.downloadList.list.size) {
            SSLog.d("sspatcher", "download finish")
            patcher.commandDispatcher(SSPatcher.PatchState.StateEnd)
        }
    }
}
