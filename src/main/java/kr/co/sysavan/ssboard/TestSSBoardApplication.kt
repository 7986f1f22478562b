/*
 * Switches SSBoardManager into debug mode and initializes it with the app id when the process
 * starts.
 */
package kr.co.sysavan.ssboard

import android.app.Application

class TestSSBoardApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        SSBoardManager.DEBUG = true
        SSBoardManager.initialize(this, "YOUR_APP_ID")
    }
}
