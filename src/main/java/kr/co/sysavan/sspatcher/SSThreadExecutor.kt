/*
 * Thread pool with three core and three maximum threads by default and an unbounded
 * LinkedBlockingQueue. Extra tasks wait in the queue rather than spawning new threads. Its factory
 * names each thread and runs it one step below normal priority.
 */
package kr.co.sysavan.sspatcher

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class SSThreadExecutor @JvmOverloads constructor(
        coreN: Int = CORE_POOL_SIZE,
        maxN: Int = MAXIMUM_POOL_SIZE,
        keepAliveMs: Long = KEEP_ALIVE) : ThreadPoolExecutor(coreN, maxN, keepAliveMs, TimeUnit.MILLISECONDS, LinkedBlockingQueue<Runnable>(), DefThreadFactory()) {

    private class DefThreadFactory @JvmOverloads constructor(private val name: String = "SSThreadExecutor") : ThreadFactory {

        override fun newThread(r: Runnable): Thread {
            // The counter lives in the factory's companion, so numbering continues across all
            // pools; a second executor's first thread can be "#4".
            val t = Thread(r, name + " #" + count.getAndIncrement())
            t.setPriority(Thread.NORM_PRIORITY - 1)
            return t
        }

        companion object {
            private val count = AtomicInteger(1)
        }
    }

    companion object {

        // 3개 스레드만 동시에 사용 하도록 하는 코드
        private const val CORE_POOL_SIZE = 3
        private const val MAXIMUM_POOL_SIZE = 3
        /**
         * Zero keep-alive only affects threads above the core count, and by default core and
         * maximum are equal.
         */
        private const val KEEP_ALIVE = 0L
    }
}
