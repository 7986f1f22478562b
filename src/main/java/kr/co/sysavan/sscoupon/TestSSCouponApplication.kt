package kr.co.sysavan.sscoupon

import android.app.Application

class TestSSCouponApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        // Set before initialize() so initialization already runs in debug mode.
        SSCouponManager.DEBUG = true
        SSCouponManager.initialize(this, "YOUR_APP_ID", "YOUR_APP_NAME")

    }
}
