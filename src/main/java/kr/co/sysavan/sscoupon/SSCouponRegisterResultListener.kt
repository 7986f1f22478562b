package kr.co.sysavan.sscoupon

/** The page's register results and the dialog's close; true means handled, so nextUrl is not loaded. */
interface SSCouponRegisterResultListener {
    fun onRegisterResultSuccess(webView: SSCouponWebView, cpn: SSCouponManager.SSCoupon, nextUrl: String): Boolean
    fun onRegisterResultFailed(webView: SSCouponWebView, result: String?, nextUrl: String): Boolean
    fun onClose()
}
