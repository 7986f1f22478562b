/*
 * Runs one blocking HTTP call described by an HttpRequestTask through the shared SSOkHttpClient
 * and sends the outcome to the task's response handler. A task that carries form data is sent as a
 * POST of those fields; otherwise the request is a GET. If the handler throws during the success
 * call, the catch calls it again with false.
 */
package kr.co.sysavan.sspatcher

import java.io.IOException
import kr.co.sysavan.sspatcher.SSApi.HttpRequestTask
import okhttp3.FormBody
import okhttp3.Request

internal class HttpRequestTaskRequest internal constructor(internal val task: HttpRequestTask) {

    fun request() {
        try {
            val requestBuilder = Request.Builder()
                    .url(task.requestUrl)

            val requestList = task.requestData
            if (requestList != null) {
                val bodyBuilder = FormBody.Builder()
                for (pair in requestList) {
                    // A null value is sent as an empty-string field rather than dropped.
                    bodyBuilder.add(pair.name, pair.value ?: "")
                }
                requestBuilder.post(bodyBuilder.build())
            }

            val response = SSOkHttpClient.httpClient.newCall(requestBuilder.build()).execute()
            if (!response.isSuccessful) {
                response.close()
                // A non-2xx status closes the response and becomes an exception, so it takes the
                // same failure path as a network error.
                throw IOException("Unexpected HTTP response: ${response.code} ${response.message}")
            }

            task.responseHandler?.handleResponse(true, response.body?.string() ?: "")
        } catch (e: Exception) {
            SSLog.d("ssapi", "httpRequest exception : ${e.message}")
            // failures inside the error callback are ignored
            try {
                task.responseHandler?.handleResponse(false, "")
            } catch (e1: Exception) {
            }
        }
    }

}
