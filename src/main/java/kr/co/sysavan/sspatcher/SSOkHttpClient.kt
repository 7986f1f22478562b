package kr.co.sysavan.sspatcher

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

internal object SSOkHttpClient {
    val httpClient = OkHttpClient()

    @JvmStatic
    fun getSharedHttpClient() : OkHttpClient {
        return httpClient
    }

    /**
     * Each call builds a new client, but it shares httpClient's connection pool and dispatcher.
     * Only the two timeouts differ.
     */
    fun getSharedHttpClient(timeoutConnectMilli : Long, timeoutReadMilli : Long) : OkHttpClient {
        // timeout check 정책 ( OkHttpClient.java 참조 )
        // If zero, no timeout
        // okhttp 에서는 ConnectionShutdownException 방지하기 위해 기존 client 의 connectionPool 을 재사용
        return httpClient.newBuilder()
            .connectTimeout(timeoutConnectMilli, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutReadMilli, TimeUnit.MILLISECONDS)
            .build()
    }
}
