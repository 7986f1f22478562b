/*
 * Tracks which activities are started and the class of the last resumed one, using a single
 * lifecycle callback registered on the Application. initialize must run before either query,
 * because both read the lateinit callback and throw until it is set. An activity counts as
 * foreground from its start or resume until its stop.
 */
package kr.co.sysavan.sspatcher

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.WeakHashMap

object SSActivityLifeCycleObserver {
    private lateinit var sharedCallback: SharedActivityLifeCycleCallback

    /**
     * 이 함수를 최대한 빨리 호출해야 됨.
     *
     * @param app Application
     */
    fun initialize(app: Application) {
        SSSharedAppContext.initialize(app)
        // Repeated calls keep the first callback instance, so all registrations share one state.
        if (!::sharedCallback.isInitialized) {
            sharedCallback = SharedActivityLifeCycleCallback()
        }
        app.registerActivityLifecycleCallbacks(sharedCallback)
    }

    fun isActivityRunningOnForeground(): Boolean {
        return !sharedCallback.startedActivity.isEmpty()
    }

    fun getLastResumedActivityClass(): Class<out Activity>? {
        return sharedCallback.lastResumedActivityClass
    }

    private class SharedActivityLifeCycleCallback : Application.ActivityLifecycleCallbacks {
        /**
         * Used as a set: values are always null, and weak keys don't keep activities reachable.
         */
        var startedActivity = WeakHashMap<Activity, Void?>()

        var lastResumedActivityClass: Class<out Activity>? = null

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }

        override fun onActivityStarted(activity: Activity) {
            startedActivity[activity] = null
        }

        override fun onActivityResumed(activity: Activity) {
            startedActivity[activity] = null
            lastResumedActivityClass = activity.javaClass
        }

        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
            // Pausing leaves the entry, so a paused but visible activity still counts as
            // foreground.
            startedActivity.remove(activity)
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityDestroyed(activity: Activity) {
        }

    }
}
