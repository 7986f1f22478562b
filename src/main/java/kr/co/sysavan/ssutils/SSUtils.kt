/*
 * Keeps the registered Application in a static field and builds small helpers on it: toasts,
 * resource strings, dp/px conversion, screen metrics, a locale and tablet-layout override, and
 * environment checks. setApp must run first, because it stores the application and hands its
 * context to SSSharedAppContext. Until then, the application-based helpers fall back to doing
 * nothing, or to null, 0 or empty results. The View and Activity helpers use only their arguments.
 */
package kr.co.sysavan.ssutils

import android.app.Activity
import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.widget.Toast
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.Locale
import kr.co.sysavan.sspatcher.SSSharedAppContext

object SSUtils {
    @JvmStatic
    var application: Application? = null

    enum class RenderingType {
        Hardware,
        Sofeware,
        Unknown
    }

    @JvmStatic
    fun setApp(app: Application) {
        application = app
        // This initializes SSSharedAppContext, whose runOnMainThread the toast helpers call.
        SSSharedAppContext.initialize(app.applicationContext)
    }

    @JvmStatic
    fun getApp(): Application? {
        return application
    }

    @JvmStatic
    fun toast(s: String) {
        application?.let { application ->
            SSSharedAppContext.runOnMainThread {
                // The toast is built and shown inside the block handed to runOnMainThread, and the
                // resource variant resolves its id there too.
                val toast = Toast.makeText(application, s, Toast.LENGTH_SHORT)
                toast.show()
            }
        }
    }

    @JvmStatic
    fun toast(resId: Int) {
        application?.let { application ->
            SSSharedAppContext.runOnMainThread {
                val toast = Toast.makeText(application, application.getString(resId), Toast.LENGTH_SHORT)
                toast.show()
            }
        }
    }

    @JvmStatic
    fun isEmptyString(s: String) = s.trim().isEmpty()

    @JvmStatic
    fun makeStackTrace(t: Throwable?): String {
        var stackTrace = ""
        try {
            t?.let {
                val baos = ByteArrayOutputStream()
                // The trace is printed into memory and decoded as UTF-8; a null throwable or any
                // failure yields an empty string.
                t.printStackTrace(PrintStream(baos))
                baos.flush()
                val errMsg = baos.toByteArray()
                stackTrace = String(errMsg, Charsets.UTF_8)
            }
        } catch (e: Exception) {}

        return stackTrace
    }

    @JvmStatic
    fun joinString(s: Collection<*>, delimiter: String): String {
        val sb = StringBuilder()
        for (it in s) {
            sb.append(it).append(delimiter)
        }

        // Every element is followed by the delimiter, so the last one is cut off: a and b with ";
        // " build "a; b; " and end as "a; b". An empty collection returns an empty string.
        if (sb.length > 0) {
            sb.setLength(sb.length - delimiter.length)
        }

        return sb.toString()
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 +
     * 0.5 = 28 px. With no application, the result is 0.
     */
    @JvmStatic
    fun dpToPx(dp: Float): Int =  application?.let { application ->
        (dp * application.resources.displayMetrics.density + 0.5).toInt()
    } ?: 0

    @JvmStatic
    fun getString(resId: Int): String = application?.getString(resId) ?: ""

    /**
     * No rounding is applied here: 28 px at density 2.75 gives about 10.18 dp.
     */
    @JvmStatic
    fun pxToDp(px: Int): Float = application?.let { application ->
        px / application.resources.displayMetrics.density
    } ?: 0f

    @JvmStatic
    fun getDisplayMetrics(): DisplayMetrics? =  application?.resources?.displayMetrics

    @JvmStatic
    fun getScreenWidth(): Int? = getDisplayMetrics()?.widthPixels

    @JvmStatic
    fun getScreenHeight(): Int? = getDisplayMetrics()?.heightPixels

    @Deprecated("")
    @JvmStatic
    fun initSpecificResource(prefLanguage: String, isPad: Boolean) {
        application?.let { app ->
            val resources = app.resources
            val dm = resources.displayMetrics
            val config = resources.configuration

            // An empty prefLanguage leaves the locale unchanged. From Android N on, the new locale
            // carries only the language, while older versions keep the current country and
            // variant.
            if (prefLanguage.isNotEmpty()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    config.setLocale(Locale(prefLanguage))
                } else {
                    config.locale = Locale(prefLanguage, config.locale.country, config.locale.variant)
                }
            }

            // Force an xlarge screen layout at baseline density
            if (isPad) {
                // Only a size bucket below xlarge is rewritten; clearing with the inverted mask
                // keeps the other layout bits intact.
                if (config.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK < Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    config.screenLayout = config.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK.inv()
                    config.screenLayout = config.screenLayout or Configuration.SCREENLAYOUT_SIZE_XLARGE

                    dm.density = 1f
                    dm.densityDpi = DisplayMetrics.DENSITY_DEFAULT
                    dm.scaledDensity = 1f
                }
            }

            // On every version the app's own resources are updated: a configuration context would
            // apply only to the context it returns, which no caller gets.
            resources.updateConfiguration(config, dm)
        }
    }

    @JvmStatic
    fun getRootViewFromActivity(act: Activity): View {
        val window = act.window
        // Returns the activity's content frame, which is the parent of the views set through
        // setContentView, not the decor view itself.
        return window.decorView.findViewById(android.R.id.content)
    }

    @JvmStatic
    fun setActivityForceSoftWareRendering(act: Activity) {
        setViewForceSoftWareRendering(
                getRootViewFromActivity(act)
        )
    }

    @JvmStatic
    fun setViewForceSoftWareRendering(v: View) {
        v.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    @JvmStatic
    fun getRenderingType(v: View): RenderingType {
        // LAYER_TYPE_NONE, the default for views, maps to Unknown.
        return when (v.layerType) {
            View.LAYER_TYPE_HARDWARE -> RenderingType.Hardware
            View.LAYER_TYPE_SOFTWARE -> RenderingType.Sofeware
            else -> RenderingType.Unknown
        }
    }

    @JvmStatic
    fun isDebugMode(): Boolean {
        try {
            // Tests FLAG_DEBUGGABLE in the application info; no application, missing info or an
            // exception gives false.
            return application?.let { app ->
                (app.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_DEBUGGABLE != 0
            } ?: false
        } catch (e: Exception) {}

        return false
    }

    @JvmStatic
    fun isAndroidTVMode(): Boolean {
        // TV detection rests on the leanback system feature. Below Lollipop, or without an
        // application or package manager, the result is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return application?.let { app ->
                app.packageManager?.hasSystemFeature("android.software.leanback")
            } ?: false
        }

        return false
    }
}
