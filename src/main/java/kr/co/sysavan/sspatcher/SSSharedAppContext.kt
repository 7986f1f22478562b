package kr.co.sysavan.sspatcher

import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import java.util.WeakHashMap

//SS App global member variables to being used in Android module.
class SSSharedAppContext : ContextWrapper(null)
{
    /**
     * Attaches appBaseContext under the lock initialize writes it with; before initialize runs, the
     * instance waits in notAttachedInstances and initialize attaches it.
     */
    init
    {
        attachOrDefer(this)
    }

    companion object {

        internal var sharedAppContextInstance: SSSharedAppContext? = null
        private lateinit var appBaseContext: Context
        private val notAttachedInstances = WeakHashMap<SSSharedAppContext, Void?>()

        private fun attachOrDefer(c: SSSharedAppContext) {
            synchronized(notAttachedInstances) {
                if (::appBaseContext.isInitialized) c.attachBaseContext(appBaseContext)
                else notAttachedInstances[c] = null
            }
        }

        // ---------------------------------------------------------------------------------------------------- Application Context

        // shared instance
        @Synchronized
        @JvmStatic
        fun sharedInstance(): SSSharedAppContext {
            // Synchronized lazy creation, so concurrent first calls still share one instance.
            if (sharedAppContextInstance == null) {
                sharedAppContextInstance = SSSharedAppContext()
            }
            return sharedAppContextInstance!!
        }

        // initialize application context to be able to use immediately this instance
        @JvmStatic
        fun initialize(context: Context) {
            synchronized(notAttachedInstances) {
                // An SSSharedAppContext is ignored so the wrapper never becomes its own base; only
                // the application context is kept.
                if (context !is SSSharedAppContext) {
                    appBaseContext = context.getApplicationContext()
                    for (sharedContext in notAttachedInstances.keys)
                    {
                        sharedContext?.attachBaseContext(appBaseContext)
                    }
                    notAttachedInstances.clear()
                }
            }
        }

        // ---------------------------------------------------------------------------------------------------- Main Thread

        // main thread handler
        private val mainThreadHandler = Handler(Looper.getMainLooper())

        // main thread queue 에 runnable 집어 넣기
        fun runOnMainThreadQueue(r: Runnable) {
            // Always posts, even on the main thread, so r runs after the current message finishes.
            mainThreadHandler.post(r)
        }

        // 메인 쓰레드 큐에서 처리하는 runnable을 즉시처리 지원하도록 함
        fun runOnMainThread(r: Runnable) {
            // On the main looper r runs inline before returning; elsewhere it is queued, so the
            // timing differs between callers.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                r.run()
            }
            else {
                mainThreadHandler.post(r)
            }
        }
    }

}
