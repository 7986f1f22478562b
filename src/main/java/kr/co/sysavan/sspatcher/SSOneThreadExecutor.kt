/*
 * Runs tasks one at a time on a single worker, queuing the rest without bound. Both constructors
 * install a factory that stores the newest worker in thread and applies priority, which
 * setThreadPriority also updates live.
 */
package kr.co.sysavan.sspatcher

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** 스레드 한개짜리용 executor */
internal open class SSOneThreadExecutor : ThreadPoolExecutor {
    constructor() : super(
        CORE_POOL_SIZE,
        MAXIMUM_POOL_SIZE,
        KEEP_ALIVE.toLong(),
        TimeUnit.SECONDS,
        LinkedBlockingQueue()
    ) {
        // Counts from 1, so a replacement worker is named #2 after #1.
        setThreadFactory(object : ThreadFactory {
            private val count = AtomicInteger(1)
            override fun newThread(r: Runnable): Thread {
                thread = Thread(r, "SSOneThreadExecutor #" + count.getAndIncrement())
                thread.priority = priority
                return thread
            }
        })
    }

    /**
     * Every worker made by this executor shares the given name.
     */
    constructor(executorName: String) : super(
        CORE_POOL_SIZE,
        MAXIMUM_POOL_SIZE,
        KEEP_ALIVE.toLong(),
        TimeUnit.SECONDS,
        LinkedBlockingQueue()
    ) {
        initThreadFactory(executorName)
    }

    /**
     * Newest worker; unset until the first task creates one.
     */
    lateinit var thread: Thread
    private var priority = Thread.NORM_PRIORITY

    private fun initThreadFactory(executorName: String) {
        threadFactory = object : ThreadFactory {
            override fun newThread(runnable: Runnable): Thread {
                thread = Thread(runnable, executorName)
                thread.priority = priority
                return thread
            }
        }
    }

    fun setThreadPriority(prior: Int) {
        priority = prior
        // Before any worker exists only the stored value changes; the factory applies it on
        // creation.
        if (this::thread.isInitialized) {
            thread.priority = priority
        }
    }

    companion object {
        private const val CORE_POOL_SIZE = 1
        private const val MAXIMUM_POOL_SIZE = 1
        private const val KEEP_ALIVE = 10
    }
}
