/*
 * Gives a game engine static entry points to check for, launch and install other apps, passing the
 * work on to SSAppLaunch. setApplication hands the Application to SSUtils and switches SSAppLaunch
 * into game engine mode. runApp and installApp do their work only once setQueueMessage has stored
 * a queue message, and both return true either way.
 */
package kr.co.sysavan

import android.app.Application
import android.text.TextUtils

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage
import kr.co.sysavan.sspatcher.SSMarket
import kr.co.sysavan.ssutils.SSAppLaunch
import kr.co.sysavan.ssutils.SSUtils

object SSGameAppLaunch {
    interface SSGameAppLaunchQueueMessage : CommonGLQueueMessage
    var commonQueueMessage: CommonGLQueueMessage? = null

    @JvmStatic fun setApplication(app: Application) {
        SSUtils.setApp(app)
        SSAppLaunch.setGameEngineMode(true)
    }

    @JvmStatic fun setQueueMessage(q: CommonGLQueueMessage) {
        commonQueueMessage = q
    }

    @JvmStatic fun getProperPkgName(pkgName: String, urlScheme: String): String {
        return SSAppLaunch.getProperPkgName(pkgName, urlScheme)
    }

    @JvmStatic fun isInstalled(pkgName: String, urlScheme: String): Boolean {
        return SSAppLaunch.isInstalled(pkgName, urlScheme)
    }

    @JvmStatic fun runApp(pkgName: String, urlScheme: String): Boolean {
        commonQueueMessage?.run {
            var result = false
            // Three launch attempts run in order: URL scheme with package, then URL scheme alone,
            // then package name alone. Each fallback runs only if the earlier attempt returned
            // false and its own inputs are non-empty. For example, an empty urlScheme with package
            // "a.b" skips both URL attempts and calls RunApp directly.
            if(!TextUtils.isEmpty(urlScheme) && !TextUtils.isEmpty(pkgName)) {
                result = SSAppLaunch.RunAppByUrl(urlScheme, pkgName)
            }
            if (!result && !TextUtils.isEmpty(urlScheme)) {
                result = SSAppLaunch.RunAppByUrl(urlScheme)
            }
            if (!result && !TextUtils.isEmpty(pkgName)) {
                SSAppLaunch.RunApp(pkgName)
            }
        }
        // The result is true even when no launch was attempted or every attempt failed.
        return true
    }

    @JvmStatic fun installApp(market:String, appId:String, utmMedium:String, utmCampaign:String) : Boolean {
        commonQueueMessage?.run {
            // Only the medium and campaign UTM fields are set here.
            val utmParams = SSMarket.UTMParams().also {
                it.utmMedium = utmMedium
                it.utmCampaign = utmCampaign
            }
            SSAppLaunch.processInstall(market, appId, utmParams)
        }
        return true
    }

}
