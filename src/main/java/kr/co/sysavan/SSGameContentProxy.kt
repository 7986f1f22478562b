/*
 * Starts, cancels and inspects file downloads for native game code, and reports each download's
 * progress and outcome back to it through onSSGameContentProxyDownloadState. download maps a URL
 * to a local path, skips the fetch when a usable file is already there, and otherwise starts an
 * SSDownloadTask whose status callbacks are turned into a DownloadState ordinal. Each report is
 * posted through commonQueueMessage rather than called directly, and url2LastReceivedSize lets the
 * queued reports drop stale progress. setApplication and setQueueMessage must be called before
 * download, because the root folder and every report depend on them.
 */
package kr.co.sysavan

import android.app.Application
import android.os.Environment

import java.io.File
import java.util.HashMap
import java.util.Hashtable

import kotlin.jvm.JvmStatic

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage
import kr.co.sysavan.ssgamelib.SSDownloadTask
import kr.co.sysavan.ssgamelib.SSDownloadTask.DownloadResult
import kr.co.sysavan.ssgamelib.SSDownloadTask.DownloadStatus
import kr.co.sysavan.sspatcher.SSFileHelper
import kr.co.sysavan.sspatcher.SSPatcher

object SSGameContentProxy {

    // Constants ===========================================================================================================================================
    enum class DownloadState {
        /**
         * The native side receives ordinal(), so this order is part of the contract: None is 0,
         * AlreadyFinished is 3 and FinishedButInvalidChecksum is 6. Reordering the constants
         * changes what native code sees.
         */
        DownloadStateNone,
        DownloadStateDownloading,
        DownloadStateFinished,
        DownloadStateAlreadyFinished,
        DownloadStateCanceled,
        DownloadStateError,
        DownloadStateFinishedButInvalidChecksum,
    }

    // Public ===========================================================================================================================================
    @JvmStatic
    fun setApplication(app: Application) {
        this.app = app
    }

    @JvmStatic
    fun setQueueMessage(q: CommonGLQueueMessage) {
        commonQueueMessage = q
    }

    @JvmStatic
    fun makeKeyFromUrl(url: String): String {
        return SSGamePatcher.convertUrlToLocalPath(url)
    }

    @JvmStatic
    fun makeRootPath(): String {
        var app = app
        // Prefers the app's external Downloads folder and falls back to internal filesDir. The
        // result is an empty string when no Application was set or no folder is available.
        val folder = app?.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: app?.filesDir
        return if (folder != null) {
            val path = folder.absolutePath
            path ?: ""
        } else {
            ""
        }
    }

    @JvmStatic
    fun download(url: String, checksum: String, deleteLocalFileIfInvalid: Boolean): Boolean {
        val localPath = SSGamePatcher.convertUrlToLocalPath(url)

        val key = makeKeyFromUrl(url)

        val rootPath = makeRootPath()

        // Without a network, an Error state with sizes 1/1 is queued and no task is created. Every
        // path through download returns true, so callers learn the outcome only from the reported
        // state.
        if (SSPatcher.inst().isNetworkAvailable() == false) {
            commonQueueMessage?.run(Runnable {
                onSSGameContentProxyDownloadState(url, 1L, 1L, DownloadState.DownloadStateError.ordinal)
            })
            return true
        }

        // 널체크
        val app = app ?: return true

        val ctx = app.applicationContext

        // This point is reached only when an Application was set. Without one, the call has
        // already returned true without reporting any state.
        val dldr = SSDownloadTask(
            ctx,
            key,
            url,
            localPath,
            checksum
        )
        dldr.setRootPath(rootPath)
        dldr.setProgressMax(callbackFrequency)

        // 다운로드 되어있는지 확인 여부, 다운로드가 되어있는지만 확인할 것인지? 혹은 체크섬까지 다 검사할 것인지 // 다운로드 되어 있으면 리턴
        var bAlready = false
        // With the flag set, a local file counts as present only if it passes the checksum.
        // Without it, a completed file is enough.
        bAlready = if (deleteLocalFileIfInvalid) {
            dldr.checkValidFile()
        } else {
            dldr.isFileDownloadComplete()
        }
        if (bAlready) {
            commonQueueMessage?.run(Runnable {
                onSSGameContentProxyDownloadState(url, 1L, 1L, DownloadState.DownloadStateAlreadyFinished.ordinal)
            })
            return true
        }
        // A complete file that fails the checksum is fetched anew, not resumed from its end.
        if (deleteLocalFileIfInvalid && dldr.isFileDownloadComplete()) {
            deleteFile(url)
        }

        // 콜백 만들어줘야함
        dldr.setDownloadTaskReceiver(object : SSDownloadTask.IOnDownloadTaskReceiver {
            override fun onDownloadTaskStatus(task: SSDownloadTask, key: String, status: DownloadStatus, receivedSize: Long, totalSize: Long) {
                // A status that is missing from the table is reported as None.
                var downloadState = downloadStatus2DownloadState.get(status)
                if (downloadState == null) {
                    downloadState = DownloadState.DownloadStateNone
                }
                // Done with a result other than Ok becomes Error, so Finished always means a
                // successful transfer.
                if (DownloadStatus.Done == status) {
                    if (DownloadResult.Ok != task.getDownloadResult()) {
                        downloadState = DownloadState.DownloadStateError
                    }
                }
                if (downloadState == DownloadState.DownloadStateFinished) {
                    // The checksum is tested only when the flag is set, and validateCheckSum is
                    // then called with true.
                    if (deleteLocalFileIfInvalid && false == task.validateCheckSum(deleteLocalFileIfInvalid)) {
                        downloadState = DownloadState.DownloadStateFinishedButInvalidChecksum
                    }
                }
                val stateOrdinal = downloadState.ordinal
                // The receiver writes to this map and the queued runnable reads it, so both sides
                // lock it.
                synchronized(url2LastReceivedSize) {
                    when (status) {
                        // Getting the file size clears the remembered size, so a new run of the
                        // same URL is not compared with an older run's progress.
                        DownloadStatus.DoneGetfileSize -> url2LastReceivedSize.remove(url)
                        DownloadStatus.DownloadingNow -> url2LastReceivedSize.put(url, receivedSize)
                        else -> {
                        }
                    }
                }
                commonQueueMessage?.run(Runnable {
                    if (status == DownloadStatus.DownloadingNow) {
                        synchronized(url2LastReceivedSize) {
                            val lastReceivedSize = url2LastReceivedSize.get(url)
                            // The map holds the newest size stored, so an older report is dropped.
                            // Example: reports for 100 and 200 are stored in order, the map holds
                            // 200, and the queued runnable for 100 sees 100 < 200 and skips.
                            if (lastReceivedSize != null && receivedSize < lastReceivedSize) return@Runnable
                        }
                    } else if (status == DownloadStatus.Done || status == DownloadStatus.Canceled) {
                        synchronized(url2LastReceivedSize) {
                            // Finishing or cancelling forgets the URL, so later downloads of it
                            // start clean.
                            url2LastReceivedSize.remove(url)
                        }
                    }
                    onSSGameContentProxyDownloadState(url, receivedSize, totalSize, stateOrdinal)
                })
            }
        })
        dldr.exec()
        // A later download of the same URL replaces this entry, so cancelDownload reaches only the
        // newest task.
        mapDownloadTasks.put(key, dldr)
        return true
    }

    @JvmStatic
    fun deleteFile(url: String): Boolean {
        // Empty path parts are collapsed into one separator. Example: root "" and local "a/b" give
        // "/a/b". The method returns false when no file exists there.
        val filePath = "${makeRootPath()}/${SSGamePatcher.convertUrlToLocalPath(url)}".replace("//", "/")

        val file = File(filePath)
        if (file.exists()) {
            return file.delete()
        } else {
            return false
        }
    }

    @JvmStatic
    fun cancelDownload(url: String): Boolean {
        val key = makeKeyFromUrl(url)
        // A task that is already cancelled is left untouched.
        if (mapDownloadTasks.containsKey(key) == true) {
            val dldr = mapDownloadTasks.get(key)
            if (dldr != null && dldr.isCancelled() == false) {
                dldr.cancel()
            }
        }
        return false
    }

    @JvmStatic
    fun cancelAllDownloads(): Boolean {
        // Cancelled tasks stay in the map after cancel.
        for (dldr in mapDownloadTasks.values) {
            if (dldr != null && dldr.isCancelled() == false) {
                dldr.cancel()
            }
        }
        return false;
    }

    @JvmStatic
    fun getContentSize(url: String): Int {
        val filePath = getFilePathFromUrl(url)

        val file = File(filePath)
        // A directory or a missing path gives 0.
        if (file.isFile && file.exists()) {
            val size = file.length()
            return size.toInt()
        }

        return 0
    }

    @JvmStatic
    fun getFilePathFromUrl(url: String): String {
        return "${makeRootPath()}/${SSGamePatcher.convertUrlToLocalPath(url)}".replace("//", "/")
    }

    @JvmStatic
    fun getDonwloadedSize(url: String): Int {
        val filePath = getFilePathFromUrl(url)

        val file = File(filePath)
        // This reads the same local file as getContentSize, so it gives the same length.
        if (file.isFile && file.exists()) {
            val size = file.length()
            return size.toInt()
        }

        return 0
    }

    @JvmStatic
    fun setHandlerCallbackFrequency(freq: Int) {
        // Only tasks created after this call use the new value, because it is passed to
        // setProgressMax inside download.
        callbackFrequency = freq
    }

    @JvmStatic
    fun getFreeSpace(): Long {
        return SSFileHelper.getFreeUsableSpaceSize(File(makeRootPath()))
    }

    @JvmStatic
    fun checkFreeSpace(needSpace: Long): Boolean {
        val freeSpace = getFreeSpace()
        val remainedSpace = freeSpace - needSpace
        // Some space must remain after the need is met. Example: free 100 and need 100 leave 0,
        // which gives false.
        if (remainedSpace > 0) {
            return true
        }
        return false
    }

    // External ===========================================================================================================================================
    external fun onSSGameContentProxyDownloadState(url: String?, currFileSize: Long, totalFileSize: Long, downloadState: Int)

    // Fields ===========================================================================================================================================
    var commonQueueMessage: CommonGLQueueMessage? = null

    // Download 한 파일들에 대한 map값 DownloadStatus -> DownloadState
    private val downloadStatus2DownloadState = Hashtable<DownloadStatus, DownloadState>().apply {
        // Pending and DoneGetfileSize are both shown to native code as Downloading.
        put(DownloadStatus.None, DownloadState.DownloadStateNone)
        put(DownloadStatus.Pending, DownloadState.DownloadStateDownloading)
        put(DownloadStatus.DoneGetfileSize, DownloadState.DownloadStateDownloading)
        put(DownloadStatus.DownloadingNow, DownloadState.DownloadStateDownloading)
        put(DownloadStatus.Done, DownloadState.DownloadStateFinished)
        put(DownloadStatus.Canceled, DownloadState.DownloadStateCanceled)
    }

    /**
     * The default is 100, and it is handed to each new task's setProgressMax.
     */
    var callbackFrequency = 100
    var app: Application? = null
    /**
     * Keyed by makeKeyFromUrl, so it is the same key that cancelDownload computes.
     */
    var mapDownloadTasks = Hashtable<String, SSDownloadTask>()

    private val url2LastReceivedSize = HashMap<String, Long>()
    // url별로 마지막으로 전달된 download progress를 저장한다.
    // 예전에 put된 progress는 무시하기 위함

    public interface SSGameContentProxyQueueMessage : CommonGLQueueMessage

}
