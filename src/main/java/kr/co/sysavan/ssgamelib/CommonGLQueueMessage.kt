package kr.co.sysavan.ssgamelib

/** The engine's GL-thread queue: results for the native side are posted through it. */
interface CommonGLQueueMessage {
    fun run(r: Runnable)
}
