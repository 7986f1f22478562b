package kr.co.sysavan.sscoupon

import android.app.Application
import kr.co.sysavan.sspatcher.SSSharedAppContext

class TestSSCouponApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        // Set before initialize() so initialization already runs in debug mode.
        // SSCouponManager's fields read the shared app context, so it is set up first.
        SSSharedAppContext.initialize(this)
        SSCouponManager.DEBUG = true
        SSCouponManager.initialize(this, "YOUR_APP_ID", "YOUR_APP_NAME")

    }
}
