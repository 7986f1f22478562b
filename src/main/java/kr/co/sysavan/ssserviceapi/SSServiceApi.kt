/*
 * Holds app-wide state that callers must set up with initialize before versions can be read or
 * saved. The first call keeps the application context and passes it on to the player, event,
 * counter and vid APIs, whose instances the accessors below return. Version numbers per category
 * live in a private SharedPreferences file. HTTP request tasks are all built on the one common
 * OkHttpClient.
 */
package kr.co.sysavan.ssserviceapi

import android.content.Context

import java.util.Locale
import java.util.concurrent.ThreadPoolExecutor

import kotlin.jvm.JvmStatic

import kr.co.sysavan.sspatcher.SSLog
import kr.co.sysavan.sspatcher.SSOkHttpClient
import kr.co.sysavan.sspatcher.SSOneThreadExecutor

import okhttp3.OkHttpClient
import okhttp3.RequestBody

object SSServiceApi {
    const val TAG = "sssapi"

    var context: Context? = null

    var commonTaskExecutor : ThreadPoolExecutor =
            SSOneThreadExecutor("SSServiceApi")
    var commonHttpClient : OkHttpClient =
            SSOkHttpClient.getSharedHttpClient()



    @JvmStatic
    fun initialize(c: Context) {
        // Only the first call has any effect, so the sub-APIs are set up once and later Contexts
        // are ignored; keeping the application context avoids holding on to an Activity.
        if (context == null) {
            context = c.applicationContext
            SSSApiPlayer.initialize(c.applicationContext)
            SSSApiEvent.initialize(c.applicationContext)
            SSSApiCounter.initialize(c.applicationContext)
            SSSApiVid.initialize(c.applicationContext)
        }
    }


    // Versions are stored per lower-cased category; 0 when not initialized or unknown
    @JvmStatic
    fun getLastVersionSSSApiForAndroid(category: String) : Int {
        var ver = 0
        context?.let {
            val p = it.getSharedPreferences("ssserviceapi_versions",
                    Context.MODE_PRIVATE)
            // Lower-casing with Locale.US makes "Player" and "PLAYER" share one key whatever the
            // device locale is.
            ver = p.getInt(category.lowercase(Locale.US), 0)
        }
        return ver
    }

    @JvmStatic
    fun setLastVersionSSSApiForAndroid(category: String, currentVersion: Int) {
        // Before initialize this does nothing, so the version is silently not saved.
        context?.let {
            val editor = it.getSharedPreferences(
                    "ssserviceapi_versions",
                    Context.MODE_PRIVATE).edit()
            editor.putInt(category.lowercase(Locale.US), currentVersion)
            // apply writes to disk in the background, but a read right after it already sees the
            // new value.
            editor.apply()
            val str = String.format(Locale.US,
                    "version saved [%s] : %d", category, currentVersion)
            SSLog.d(TAG, str)
        }
    }


    @JvmStatic
    fun playerInstance(realm: String) : SSSApiPlayer {
        return SSSApiPlayer.inst(realm)
    }


    @JvmStatic
    fun counterInstance() : SSSApiCounter {
        return SSSApiCounter.inst()
    }


    @JvmStatic
    fun eventInstance() : SSSApiEvent {
        return SSSApiEvent.inst()
    }


    @JvmStatic
    fun vidInstance() : SSSApiVid {
        return SSSApiVid.inst()
    }


    @JvmStatic
    fun createHttpRequestTask(ctx: Context,
                              url: String,
                              bodyData: RequestBody?,
                              handler: SSSApiHttpRequestTask.ResponseHandler) : SSSApiHttpRequestTask {
        // Each call builds a new task, while the HTTP client is shared by all tasks.
        val t = SSSApiHttpRequestTask(ctx.applicationContext, commonHttpClient)
        t.setParam(url, bodyData, handler)
        return t
    }


}
