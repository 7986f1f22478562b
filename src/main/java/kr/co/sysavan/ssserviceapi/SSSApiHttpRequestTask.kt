/*
 * Runs one HTTP request on the IO dispatcher in GlobalScope and passes the outcome to a callback.
 * A non-null body makes the request a POST; otherwise it is a GET. The handler receives (true,
 * body text or "") for a 2xx response. It receives (false, null) when there is no network, the
 * status is not 2xx, or any exception is thrown, and exceptions from that failure callback are
 * swallowed.
 */
package kr.co.sysavan.ssserviceapi

import android.content.Context

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import kr.co.sysavan.sspatcher.SSLog
import kr.co.sysavan.sspatcher.SSPatcher

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class SSSApiHttpRequestTask(private val context: Context,
                            private var httpClient: OkHttpClient) {
    fun interface ResponseHandler {
        fun handleResponse(httpOk: Boolean, response: String?)
    }

    fun setParam(url: String, requestBody: RequestBody?, responseHandler: ResponseHandler) {
        doInBackground(url, requestBody, responseHandler)
    }

    private fun doInBackground(url: String, requestBody: RequestBody?, responseHandler: ResponseHandler) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // check throws IllegalStateException, which the catch below turns into a (false,
                // null) callback without any request being made.
                check(SSPatcher.inst().isNetworkAvailable(context)) { "Network is not available" }

                val builder: Request.Builder = Request.Builder().url(url)
                if (requestBody != null)
                    builder.post(requestBody)

                val response: Response = httpClient.newCall(builder.build()).execute()

                if (!response.isSuccessful) {
                    response.close()
                    throw IOException("Unexpected HTTP response: " + response.code + " " + response.message)
                }
                // If this success callback throws, the catch below runs and calls the same handler
                // a second time with (false, null).
                responseHandler.handleResponse(true, response.body?.string() ?: "")
            } catch (e: Exception) {
                SSLog.d("ssapi", String.format("httpRequest exception : %s", e.message))
                try {
                    responseHandler.handleResponse(false, null)
                } catch (ignored:Exception) {
                }
            }
        }
    }
}
