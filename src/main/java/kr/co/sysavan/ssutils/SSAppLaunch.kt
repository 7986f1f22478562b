package kr.co.sysavan.ssutils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import kr.co.sysavan.sspatcher.SSLog
import kr.co.sysavan.sspatcher.SSMarket

/**
 * Finds and starts other apps and their store pages, on the application handed to SSUtils.
 * Launches add NEW_TASK, since they start from the application context.
 */
object SSAppLaunch {
    private const val TAG = "ssutils_ssapplaunch"

    var isGameEngineMode = false
        private set

    @JvmStatic
    fun setGameEngineMode(b: Boolean) {
        isGameEngineMode = b
    }

    // The package of the first activity that views the URL scheme, or "" when none does.
    private fun findPkgNameForUrl(urlScheme: String): String {
        val app = SSUtils.getApp() ?: return ""
        if (urlScheme.isEmpty()) return ""
        val appList = app.packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse(urlScheme)), 0)
        return appList.firstOrNull()?.activityInfo?.packageName ?: ""
    }

    private fun isPkgInstalled(pkgName: String): Boolean {
        val app = SSUtils.getApp() ?: return false
        if (pkgName.isEmpty()) return false
        return try {
            app.packageManager.getPackageInfo(pkgName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /** The package itself when installed, else the package that takes the URL scheme, else pkgName. */
    @JvmStatic
    fun getProperPkgName(pkgName: String, urlScheme: String): String {
        if (isPkgInstalled(pkgName)) return pkgName
        return findPkgNameForUrl(urlScheme).ifEmpty { pkgName }
    }

    @JvmStatic
    fun isInstalled(pkgName: String, urlScheme: String): Boolean {
        return isPkgInstalled(pkgName) || findPkgNameForUrl(urlScheme).isNotEmpty()
    }

    /** Views the URL scheme, in pkgName's app when one is given; false when no activity takes it. */
    @JvmStatic
    @JvmOverloads
    fun RunAppByUrl(urlScheme: String, pkgName: String = ""): Boolean {
        val app = SSUtils.getApp() ?: return false
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlScheme))
        if (pkgName.isNotEmpty()) intent.setPackage(pkgName)
        if (app.packageManager.queryIntentActivities(intent, 0).isEmpty()) return false
        return start(app, intent)
    }

    /** Starts the launcher activity of pkgName; false when it has none. */
    @JvmStatic
    fun RunApp(pkgName: String): Boolean {
        val app = SSUtils.getApp() ?: return false
        val intent = app.packageManager.getLaunchIntentForPackage(pkgName) ?: return false
        return start(app, intent)
    }

    /** Opens appId's page in the store that market names, else in this app's own store. */
    @JvmStatic
    fun processInstall(market: String, appId: String, utmParams: SSMarket.UTMParams?): Boolean {
        val app = SSUtils.getApp() ?: return false
        val marketID = SSMarket.findMarketFromCMSID(market) ?: SSMarket.findMarket(app)
        return SSMarket.launchMarket(app, marketID, appId, false, true, utmParams)
    }

    private fun start(c: Context, intent: Intent): Boolean {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            c.startActivity(intent)
            return true
        } catch (e: Exception) {
            SSLog.e(TAG, "", e)
        }
        return false
    }
}
