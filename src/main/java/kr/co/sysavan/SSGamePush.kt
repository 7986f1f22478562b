/*
 * Forwards push settings to SSPush: setApplication stores the application and initializes SSPush
 * with a default SSPushConfig, and the other calls do nothing until an application is set.
 */
package kr.co.sysavan

import android.app.Application
import kr.co.sysavan.sspush.SSPush
import kr.co.sysavan.sspush.SSPushConfig

object SSGamePush {

    var app: Application? = null

    @JvmStatic
    fun setApplication(application: Application) {
        app = application
        SSPush.initialize(application, SSPushConfig())
    }

    @JvmStatic
    fun setBadgeCnt(badgeCnt: Int) {
        // Copied to a local so the null check smart-casts the mutable property.
        val app = app
        if (app != null) {
            SSPush.setBadgeCount(app, badgeCnt)
        }
    }

    //PUSH 등록
    @JvmStatic
    fun registerPush() {
        val app = app
        if (app != null) {
            SSPush.setRemotePushNotiEnabled(app, true)
        }
    }

    //PUSH 해제
    @JvmStatic
    fun unregisterPush() {
        val app = app
        if (app != null) {
            SSPush.setRemotePushNotiEnabled(app, false)
        }
    }
}
