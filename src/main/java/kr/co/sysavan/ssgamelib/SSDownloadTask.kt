/*
 * Downloads one file over HTTP into a root directory, resuming from the bytes already on disk, and
 * checks the result against an expected MD5 checksum. exec starts a download coroutine that fills
 * downloadedVal, totalFileSize, downloadResult and downloadStatus, plus a second coroutine that
 * waits for it and reports the final status to the receiver. The expected total size is kept in
 * shared preferences under the file's path, so isFileDownloadComplete can judge a file without
 * downloading it. setRootPath should be called before the path-based checks or exec, because each
 * rebuilds realFilePath from rootPath and fileName.
 */
package kr.co.sysavan.ssgamelib

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.math.BigInteger
import java.net.HttpURLConnection
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kr.co.sysavan.sspatcher.SSFileHelper
import kr.co.sysavan.sspatcher.SSLog
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

class SSDownloadTask(
    private val context: Context,
    private val key: String,
    private val url: String,
    private val fileName: String,
    val checksum: String
) {
    enum class DownloadResult {
        NotFinished,
        ConnectionFailed,
        StorageFailed,
        UnknownFailed,
        Canceled,
        Ok
    }

    enum class DownloadStatus {
        None,
        Pending,
        DoneGetfileSize,
        DownloadingNow,
        Done,
        Canceled
    }

    /**
     * Receives every status change: the size once known, each change in progress step, the final
     * Done and Canceled.
     */
    interface IOnDownloadTaskReceiver {
        fun onDownloadTaskStatus (task: SSDownloadTask, key: String, status: DownloadStatus, receivedSize: Long, totalSize: Long)
    }

    companion object {
        const val LOGTAG = "SSDownloadTask"
        const val ConnectionFailed = 0
        const val StorageFailed = 1
        const val BUFFER_SIZE = 8192

        /**
         * Shared by every task, and replaceable, so all later calls use the new client.
         */
        var httpClient = OkHttpClient()
    }

    /**
     * Maps each file path to its expected total size in bytes, written as soon as a response's
     * length is known.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences("SSDownloadTaskFile", Context.MODE_PRIVATE)

    private var downloadJob: Job? = null
    private var downloadTaskReceiver: IOnDownloadTaskReceiver? = null

    private var rootPath = ""

    /**
     * Starts as Ok, so validateCheckSum works on a file already on disk before exec has ever run.
     */
    private var downloadResult = DownloadResult.Ok
    var downloadStatus = DownloadStatus.Pending
        private set
    private var realFilePath = ""
    /**
     * Volatile because the download coroutine writes these on an IO thread while the reporting
     * coroutine and callers read them.
     */
    @Volatile private var downloadedVal:Long = 0
    @Volatile private var totalFileSize:Long = 0

    /**
     * Number of progress steps across the whole file: with 1000, a receiver is told at most about
     * once per 0.1 percent.
     */
    private var progressMax = 1000

    fun setProgressMax(maxValue: Int) {
        progressMax = maxValue
    }

    fun setRootPath(rootPath: String) {
        this.rootPath = rootPath
    }

    fun setDownloadTaskReceiver(receiver: IOnDownloadTaskReceiver) {
        downloadTaskReceiver = receiver
    }

    fun isFileExist(): Boolean {
        makeFilePath()
        val file = File(realFilePath)
        return file.exists()
    }

    /**
     * Returns false when the task was cancelled, the last download did not end Ok, the checksum
     * differs or anything throws; only a mismatch can delete the file, and only when
     * deleteIfInvalid is set.
     */
    fun validateCheckSum(deleteIfInvalid: Boolean): Boolean {
        var result = false
        try {
            if (!isCancelled() && downloadResult == DownloadResult.Ok) {
                if (!checkValidFile()) {
                    if (deleteIfInvalid) {
                        val file = File(realFilePath)
                        if (file.exists()) {
                            file.delete()
                        }
                    }
                }
                else {
                    result = true
                }
            }
        } catch (ex: Exception) { }

        return result
    }

    private fun makeFilePath() {
        // Joins and collapses a doubled slash, e.g. "/data/x/" and "a.bin" give "/data/x//a.bin",
        // then "/data/x/a.bin"; an empty root gives "/a.bin".
        var str = rootPath + "/" + fileName
        str = str.replace("//", "/")
        realFilePath = str
    }

    fun isFileDownloadComplete(): Boolean {
        makeFilePath()

        val file = File(realFilePath)
        // The stored default of -1 never equals a file length, so a file whose size was never
        // recorded never counts as complete.
        return (file.exists() && file.length() == preferences.getLong(realFilePath, -1L))
    }

    fun checkValidFile(): Boolean {
        makeFilePath()

        val fileChecksum = getFileChecksum()
        // An empty local or expected checksum never counts as a match; hex digits are compared
        // ignoring case.
        return (fileChecksum.isNotEmpty() && checksum.isNotEmpty() && fileChecksum.equals(checksum, true))
    }

    private fun getFileChecksum(): String {
        var result = ""
        if (realFilePath.isNotEmpty() && File(realFilePath).exists()) {
            try {
                val inputStream = FileInputStream(realFilePath)
                val digest = MessageDigest.getInstance("MD5")
                val digestIn = DigestInputStream(inputStream, digest)
                val buffer = ByteArray(BUFFER_SIZE)
                // Reading to the end is all that is needed: DigestInputStream feeds every byte
                // read into the MD5 digest.
                while (digestIn.read(buffer) != -1) {
                }
                inputStream.close()

                // BigInteger drops leading zero bytes, so the 32-digit zero padding keeps the hex
                // string the full 128-bit length.
                result = String.format("%032x", BigInteger(1, digest.digest()))
            } catch (e: Exception) {
                SSLog.e(LOGTAG, "", e)
            }
        }
        return result
    }

    fun exec() {
        // Runs the whole transfer on an IO thread; failures become a DownloadResult rather than
        // escaping the coroutine.
        val job = CoroutineScope(Dispatchers.IO).launch {
            var randomAccessFile: RandomAccessFile? = null
            var inputStream: InputStream? = null
            var responseBody: ResponseBody? = null

            downloadResult = DownloadResult.Ok

            if (isCancelled()) {
                downloadResult = DownloadResult.Canceled
            }
            else {
                try {
                    makeFilePath()
                    randomAccessFile = RandomAccessFile(realFilePath, "rw")
                    // Bytes already in the file are treated as a finished prefix and become the
                    // resume offset.
                    downloadedVal = randomAccessFile.length()

                    val requestBuilder = Request.Builder()
                        .url(url)
                        .cacheControl(CacheControl.FORCE_NETWORK)
                    if (downloadedVal > 0) {
                        // resume after the bytes already on disk
                        randomAccessFile.seek(downloadedVal)
                        val range = String.format(Locale.US, "bytes=%d-", downloadedVal)
                        requestBuilder.header("Range", range)
                    }
                    else {
                        // Asks for an uncompressed body on a fresh download, so the reported
                        // length matches the bytes written to the file.
                        requestBuilder.header(
                            "Accept-Encoding",
                            "identity"
                        )
                    }

                    val response = httpClient.newCall(requestBuilder.build()).execute()
                    responseBody = response.body
                    if (!response.isSuccessful) throw IOException("Unexpected code $response")
                    // A 200 answer to a range request is the whole file: it replaces the old bytes.
                    if (downloadedVal > 0 && response.code != HttpURLConnection.HTTP_PARTIAL) {
                        downloadedVal = 0
                        randomAccessFile.setLength(0)
                    }

                    responseBody?.let {
                        // Length of this response only; after a resume from 500 bytes with a 206
                        // body of 1500, the stored total is 2000.
                        val fileSize = it.contentLength()
                        // A body of unknown length is thrown as an IOException, so it ends as
                        // ConnectionFailed.
                        if (fileSize == -1L) {
                            throw IOException("content length is -1 $response")
                        } else {
                            totalFileSize = downloadedVal + fileSize
                            val editor: SharedPreferences.Editor = preferences.edit()
                            editor.putLong(realFilePath, totalFileSize)
                            editor.apply()

                            downloadStatus = DownloadStatus.DoneGetfileSize
                            notifyStatus(downloadStatus, downloadedVal, totalFileSize)

                            // Only the bytes still to come are compared with the free space under
                            // rootPath; too little space skips the copy loop.
                            if (fileSize > SSFileHelper.getFreeUsableSpaceSize(File(rootPath))) {
                                downloadResult = DownloadResult.StorageFailed
                            }
                        }
                    }
                }
                catch(e: IOException) {
                    downloadResult = DownloadResult.ConnectionFailed
                }
                catch (e: Exception) {
                    downloadResult = DownloadResult.UnknownFailed
                }

                if (downloadResult != DownloadResult.ConnectionFailed && downloadResult != DownloadResult.UnknownFailed) {
                }
            }

            if (downloadResult == DownloadResult.Ok && isActive && responseBody != null) {
                val buffer = ByteArray(BUFFER_SIZE)
                var progress = -1
                try {
                    inputStream = responseBody.byteStream()
                    var count = 0
                    while (isActive) {
                        // The loop checks isActive on each pass, so cancel stops the copy after
                        // the current buffer at most.
                        count = inputStream.read(buffer, 0, buffer.size)
                        if (count == -1) break
                        randomAccessFile!!.write(buffer, 0, count)
                        downloadedVal += count

                        // Multiply before dividing to keep the step in integers: with progressMax
                        // 1000, 8192 of 2,000,000 bytes gives step 4; receivers hear only when the
                        // step changes.
                        val progressNow = (downloadedVal * progressMax / totalFileSize).toInt()
                        if (progressNow != progress) {
                            progress = progressNow
                            downloadStatus = DownloadStatus.DownloadingNow
                            notifyStatus(downloadStatus, downloadedVal, totalFileSize)
                        }
                    }
                } catch (e: IOException) {
                    downloadResult = DownloadResult.ConnectionFailed
                } catch (e: Exception) {
                    downloadResult = DownloadResult.UnknownFailed
                } finally {
                    try {
                        inputStream?.close()
                    } catch (e: Exception) { }
                }
            }

            try {
                responseBody?.close()
            } catch (e: Exception) {
                SSLog.e(LOGTAG, "", e)
            }

            try {
                randomAccessFile?.close()
            } catch (e: Exception) {
                SSLog.e(LOGTAG, "", e)
            }

            // A cancelled coroutine overrides any other outcome; a copy that ended early without
            // an error still fails the size check.
            if (!isActive)
                downloadResult = DownloadResult.Canceled
            else if (downloadResult == DownloadResult.Ok && downloadedVal != totalFileSize)
                downloadResult = DownloadResult.UnknownFailed

            // Done is set even on failure or cancel; the reporting coroutine decides whether Done
            // or Canceled is sent.
            downloadStatus = DownloadStatus.Done
        }

        downloadJob = job

        // wait for the download job and report its final status
        CoroutineScope(Dispatchers.IO).launch{
            if (!job.isActive)
                job.start()

            job.join()

            // A cancelled job is completed too, so cancellation is checked first.
            if (job.isCancelled) {
                onCancelled()
            }
            else if (job.isCompleted) {
                if (downloadStatus == DownloadStatus.Done)
                    notifyStatus(downloadStatus, downloadedVal, totalFileSize)
            }
        }
    }

    fun isCancelled(): Boolean {
        // False until exec has created a job, and after a job ends without being cancelled.
        return downloadJob?.isCancelled ?: false
    }

    fun cancel() {
        // Cancels cooperatively: the download coroutine sees it at its next isActive check and
        // then closes its streams.
        downloadJob?.cancel()
    }

    private fun onPostExecute() {
        if (downloadStatus == DownloadStatus.Done) {
            notifyStatus(downloadStatus, downloadedVal, totalFileSize)
        }
    }

    /**
     * Sends Canceled with the byte counts reached so far, so a receiver can see how far the file
     * got.
     */
    fun onCancelled() {
        downloadStatus = DownloadStatus.Canceled
        notifyStatus(downloadStatus, downloadedVal, totalFileSize)
    }

    fun notifyStatus(status: DownloadStatus, receivedSize: Long, totalSize: Long) {
        downloadTaskReceiver?.let {
            it.onDownloadTaskStatus(this, key, status, receivedSize, totalSize)
        }
    }

    fun onProgressUpdate(vararg values: Long) {
        downloadTaskReceiver?.let {
            // values holds a DownloadStatus ordinal, the received size and the total size, in that
            // order.
            it.onDownloadTaskStatus(this, key, DownloadStatus.values()[values[0].toInt()], values[1], values[2])
        }
    }

    /**
     * Returns the outcome of the last exec, or Ok if none has run; while a download runs it may
     * still show Ok.
     */
    fun getDownloadResult(): DownloadResult {
        try {
            return downloadResult
        } catch (e: CancellationException) {
            return DownloadResult.Canceled
        } catch (e: Exception) { }
        return DownloadResult.NotFinished
    }
}
