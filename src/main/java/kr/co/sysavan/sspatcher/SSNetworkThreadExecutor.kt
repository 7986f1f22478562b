/*
 * Hands out one lazily created single-thread executor through synchronized inst(), so network
 * tasks queue onto the same thread.
 */
package kr.co.sysavan.sspatcher

import android.util.Log

/** 네트워크 작업시 같은 쓰레드 사용
 *
 */
internal class SSNetworkThreadExecutor private  constructor() : SSOneThreadExecutor() {
    /**
     * Logs instead of shutting down, so the shared pool stays usable.
     */
    override fun shutdown() {
        Log.e("SSNetworkThreadExecutor", "Don't call SSNetworkThreadExecutor.shutdown()")
    }

    companion object {
        private lateinit var instance: SSNetworkThreadExecutor

        @Synchronized
        @JvmStatic
        fun inst(): SSNetworkThreadExecutor {
            if (!::instance.isInitialized) {
                instance = SSNetworkThreadExecutor()
            }
            return instance
        }
    }
}
