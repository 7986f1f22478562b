/*
 * A callback that takes a web view, a coupon code, an item id and two result URLs, and returns a
 * Boolean.
 */
package kr.co.sysavan.sscoupon

interface SSCouponCheckAlreadyUsedResultListener {
    fun onCheckAlreadyUsedResult(webView: SSCouponWebView?, couponCode: String?, itemId: String?,
                                 yesResultUrl: String?, noResultUrl: String?): Boolean
}
