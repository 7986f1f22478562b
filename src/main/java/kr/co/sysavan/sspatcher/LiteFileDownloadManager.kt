/*
 * Downloads one URL over HTTP with OkHttp, retrying failed attempts, and keeps the last attempt's
 * bytes, status code, timeout flag and timings in instance fields. Callers configure it through
 * the constructor or setConfig, optionally set a retry count and a listener, then call
 * startDownload. The transfer runs in a coroutine on the IO dispatcher. When it finishes, the
 * listener is invoked on the Main dispatcher and the body can then be read through httpByte or
 * httpText. These fields are shared mutable state written from the background coroutine, so they
 * are meaningful only after the callback fires.
 */
package kr.co.sysavan.sspatcher

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import kotlin.text.Charsets

class LiteFileDownloadManager() {
    /**
     * Receives the status code of the last attempt (-1 if no response arrived), whether the body
     * was read, and whether that attempt ended in a socket timeout.
     */
    interface OnDownloadCompleteListener {
        fun onComplete(httpStatusCode: Int, downloaded: Boolean, timeout: Boolean)
    }

    /**
     * responseTime covers building the request and waiting for the response headers. downloadTime
     * covers reading the body.
     */
    class TimingInfo {
        var responseTime: Long = 0
        var downloadTime: Long = 0
    }

    // 정보들.
    private val timingInfo = TimingInfo()

    // 다운받을 대상 url.
    private var url = ""

    // 접속 타임 아웃 시간.
    private var connectTimeoutInMS = TimeOutConnect

    // 읽기 타임아웃 시간.
    private var readTimeoutInMS = TimeOutRead

    // 결과 반환.
    private var responseCode = -1
    /**
     * Assigned only when an attempt succeeds, so a failed run leaves the previous content in
     * place, or an empty array.
     */
    private var readByte = ByteArray(0)

    // 다 했는지 여부.
    private var downloaded = false

    // TimeOut 에러가 발생했는지 여부 체크
    private var timeout = false

    // 시도할 최대 회수.
    private var maxRetryCount = DefaultRetryCount

    // 현재 시도 회수.
    private var currentRetryCount = 0
    private var useGzipRequest = false

    // 다 끝나면 이벤트를 전달해줘야 한다.
    private var downloadCompleteListener: OnDownloadCompleteListener? = null

    companion object {
        const val DefaultRetryCount = 1

        // 기본 타임 아웃 시간.
        const val TimeOutConnect = 10000
        const val TimeOutRead = 10000
        /**
         * Built once per process for the default timeouts, and reused whenever an instance keeps
         * those defaults.
         */
        private val defaultTimeoutHttpClient: OkHttpClient = SSOkHttpClient.getSharedHttpClient(TimeOutConnect.toLong(), TimeOutRead.toLong())
    }

    constructor(url: String) : this() {
        init(url)
    }

    /**
     * Every configuration path goes through here, so gzip requests are always switched on. The
     * timeouts and retry count are not touched here.
     */
    private fun init(url: String) {
        this.url = url

        useGzipRequest(true)
    }

    fun setConfig(url: String) {
        init(url)
    }

    @Deprecated("", ReplaceWith("setConfig(url, connectTimeoutInMS, readTimeoutInMS, DefaultRetryCount)", "kr.co.sysavan.sspatcher.LiteFileDownloadManager.Companion.DefaultRetryCount"))
    fun setConfig(url: String, connectTimeoutInMS: Int, readTimeoutInMS: Int) {
        setConfig(url, connectTimeoutInMS, readTimeoutInMS, DefaultRetryCount)
    }

    @Deprecated("")
    fun setConfig(url: String, connectTimeoutInMS: Int, readTimeoutInMS: Int, retryCount: Int) {
        init(url)
        setTimeouts(connectTimeoutInMS, readTimeoutInMS)
        setRetryCount(retryCount)
    }

    private fun setTimeouts(connectTimeoutInMS: Int, readTimeoutInMS: Int) {
        this.connectTimeoutInMS = connectTimeoutInMS
        this.readTimeoutInMS = readTimeoutInMS
    }

    /**
     * Counts extra attempts after the first, so a value of 1 allows two requests in total.
     */
    fun setRetryCount(retryCount: Int) {
        maxRetryCount = retryCount
    }

    private fun useGzipRequest(b: Boolean) {
        useGzipRequest = b
    }

    // 완료된 내용 읽기.
    val httpByte: ByteArray
        get() {
            return readByte
        }

    // 완료된 내용 읽기.
    val httpText: String
        get() {
            // Always decodes as UTF-8, whatever charset the server declares.
            return String(readByte, Charsets.UTF_8)
        }

    fun setOnDownloadCompleteListener(l: OnDownloadCompleteListener) {
        downloadCompleteListener = l
    }

    @Throws(IOException::class)
    fun readFully(inputStream: InputStream): ByteArray {
        val bos = ByteArrayOutputStream()
        // read bytes from the input stream and store them in buffer
        val buffer = ByteArray(1024 * 4)
        var len = 0
        while (inputStream.read(buffer).also { len = it } != -1) {
            // write bytes from the buffer into output stream
            bos.write(buffer, 0, len)
        }
        return bos.toByteArray()
    }

    fun startDownload() {


        // The coroutine returns immediately to the caller. The result arrives only through the
        // listener.
        CoroutineScope(Dispatchers.Default).launch{

            withContext(Dispatchers.IO){

                // Each attempt starts with fresh locals, so the fields reflect only the last
                // attempt when the loop exits.
                do {
                    var bodyStream: InputStream? = null
                    var body: ResponseBody? = null
                    var resultCode = -1
                    var resultOk = false
                    var resultTimeout = false
                    try {
                        var client: OkHttpClient
                        val startTime = System.currentTimeMillis()
                        // Any non-default timeout asks for a client configured with those values
                        // instead of the cached default one.
                        if (connectTimeoutInMS != TimeOutConnect || readTimeoutInMS != TimeOutRead) {
                            client = SSOkHttpClient.getSharedHttpClient(connectTimeoutInMS.toLong(), readTimeoutInMS.toLong())
                        } else {
                            client = defaultTimeoutHttpClient
                        }
                        // FORCE_NETWORK bypasses any HTTP cache, so each attempt hits the server.
                        val builder = Request.Builder().url(url)
                                .cacheControl(CacheControl.FORCE_NETWORK)
                        if (useGzipRequest) {
                            // OkHttp decompresses transparently only when it adds this header
                            // itself, so setting it here means the body must be un-gzipped below.
                            builder.addHeader("Accept-Encoding", "gzip")
                        }
                        val httpRequest = builder.build()
                        val response = client.newCall(httpRequest).execute()
                        resultCode = response.code
                        val endTime = System.currentTimeMillis()
                        timingInfo.responseTime = endTime - startTime
                        // A non-2xx code leaves resultOk false, so the attempt counts as a failure
                        // and is retried while keeping its status code.
                        if (response.isSuccessful) {
                            val startTime2 = System.currentTimeMillis()
                            body = response.body
                            if (body != null) {
                                bodyStream = body.byteStream()
                            }
                            if (bodyStream != null) {
                                var newIS: InputStream = bodyStream
                                // gzip 확인.
                                val contentEncoding = response.header("Content-Encoding")
                                if (contentEncoding != null) {
                                    if (contentEncoding.equals("gzip", ignoreCase = true)) {
                                        var zis: GZIPInputStream? = null
                                        try {
                                            // The constructor reads the gzip header at once. If
                                            // that fails, the raw stream is read instead.
                                            zis = GZIPInputStream(bodyStream)
                                        } catch (ex: Exception) {
                                            SSLog.e("sspatcher", "", ex)
                                        }
                                        if (zis != null) {
                                            newIS = zis
                                        }
                                    }
                                }

                                readByte = readFully(newIS)
                                resultOk = true
                                val endTime2 = System.currentTimeMillis()
                                val diff = endTime2 - startTime2
                                timingInfo.downloadTime = diff
                            }
                        }
                    } catch (ex: SocketTimeoutException) {
                        // 에러 난게 아니에요. 타임 아웃 되었을 뿐이죠.
                        // 로그 찍을 필요도 없음.
                        resultTimeout = true

                    } catch (ex: Exception) {
                        SSLog.e("sspatcher", "", ex)
                    } finally {
                        // The stream and the body are closed separately, so a failure closing one
                        // still lets the other close.
                        try {
                            bodyStream?.close()
                        } catch (e: Exception) {
                            SSLog.e("sspatcher", "", e)
                        }
                        try {
                            body?.close()
                        } catch (e: Exception) {
                            SSLog.e("sspatcher", "", e)
                        }
                    }

                    // The counter lives on the instance and is only incremented here.
                    currentRetryCount++

                    // 대입
                    downloaded = resultOk
                    // resultTimeout is set only by the SocketTimeoutException handler. Any other
                    // exception leaves it false, with the code at -1 if it came before a response.
                    timeout = resultTimeout
                    responseCode = resultCode


                    // 완료 되었으면 종료.
                    if (downloaded == true) {
                        break
                    }

                    // 정한 회수만큼 했으면 돌아가기.
                    if (currentRetryCount > maxRetryCount) {
                        // With maxRetryCount 1: after the first failure the count is 1 and the
                        // loop retries, and after the second it is 2 (> 1), so it stops.
                        break
                    }


                    //로그 찍기.
                    SSLog.e("sspatcher", String.format(Locale.US, "Retry donwload. (%d/%d) url: %s", currentRetryCount, maxRetryCount, url))
                } while (true)

                // 다 했으니 종료.

            }
            // This is a child of the outer launch and runs after the withContext block returns, so
            // the listener sees the final field values on the main thread.
            launch(Dispatchers.Main){
                downloadCompleteListener?.onComplete(responseCode, downloaded, timeout)
            }
        }

    }
}
