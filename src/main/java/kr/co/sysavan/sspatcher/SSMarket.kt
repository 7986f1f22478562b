package kr.co.sysavan.sspatcher

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import java.util.Locale

object SSMarket {
    private const val TAG = "ssmarket"

    private const val MarketCmsName_UNKNOWN = "unknown"

    /**
     * NEW_TASK is needed because callers may pass a non-Activity Context. SINGLE_TOP reuses the
     * target activity if it is already on top instead of stacking a copy.
     */
    private const val DEFAULT_LAUNCH_INTENT_FLAG =
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP

    enum class MARKET (val marketCmsName : String) {
        GOOGLEPLAY("googlemarket"),
        SAMSUNG("ssapps"),
        AMAZON("amazon"),
        XIAOMI("xiaomi"),
        BAIDU("baidusoft"),
        QIHOO360("qihoo360"),
        UNKNOWN("unknown"),;
    }

    @JvmStatic
    fun getMarketCmsName(market: MARKET?): String {
        // A null market maps to "unknown".
        return market?.marketCmsName ?: MarketCmsName_UNKNOWN
    }

    /** 현재 앱의 마켓 종류를 찾는다.
     *  @return 마켓을 찾았으면 enum MARKET 반환.
     *  찾지 못했으면 구글 플레이를 반환함.
     */
    fun findMarket(context: Context): MARKET {
        // Lookup order is manifest meta-data "market", then SSPatcher's cmsID, then the package
        // name, then GOOGLEPLAY. Any exception here, such as a missing package, just moves on to
        // the next step.
        try {
            val pm = context.packageManager
            val info = pm.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            val metaData = info.metaData
            if (null != metaData) {
                val def = ""
                // A missing key yields "", which equals no market name, so the search falls
                // through.
                val sMarketName = metaData.getString("market", def)
                for (marketID in MARKET.values()) {
                    val lowercasedMarketCmsName = getMarketCmsName(marketID)
                    // The match is exact but case-insensitive, so "GoogleMarket" selects
                    // GOOGLEPLAY. The first enum entry that matches wins.
                    if (sMarketName.equals(lowercasedMarketCmsName ,ignoreCase = true)) {
                        return marketID
                    }
                }
            }
        } catch (e: Exception) {
        }

        // cmsID 값에서 찾는다.
        val cmsIDFromServer = SSPatcher.inst().CMSID
        // An empty cmsID skips this step instead of matching nothing.
        if (cmsIDFromServer.isNotEmpty()) {
            val marketIdFromCms = findMarketFromCMSID(cmsIDFromServer)
            if (marketIdFromCms != null) return marketIdFromCms
        }

        // 패키지명으로 비교
        var marketID = findMarketFromPackageName(context)
        if (null != marketID) return marketID

        // 찾지 못했으면 구글 플레이 마켓
        return MARKET.GOOGLEPLAY
    }

    fun findMarketFromPackageName(context: Context) : MARKET? {
        return findMarketFromCMSID(context.packageName)
    }

    fun findMarketFromPackageName(pkgName: String): MARKET? {
        return findMarketFromCMSID(pkgName)
    }

    @JvmStatic
    fun findMarketFromCMSID(cmsId: String): MARKET? {
        // Locale.US keeps lowercasing independent of the device locale, so letters like "I" always
        // become "i".
        val compareName = cmsId.lowercase(Locale.US)
        // The first pass only accepts a name right after "_", so a suffix beats a name found
        // elsewhere. Example: "amazonfoo_xiaomi" gives XIAOMI, although AMAZON comes first in the
        // enum.
        for (marketID in MARKET.values()) {
            if (compareName.contains("_" + getMarketCmsName(marketID)))
                return marketID
        }
        // The fallback accepts the name anywhere, in enum order. Example: "foo.amazon.bar" gives
        // AMAZON.
        for (marketID in MARKET.values()) {
            if (compareName.contains(getMarketCmsName(marketID)))
                return marketID
        }
        return null
    }

    /** 마켓을 실행한다.
     *
     *  @param c Context 인스턴스
     *  @param market 마켓의 종류
     *  @param appId 마켓 내의 앱을 식별할 수 있는 id. 중요.
     *  @param openWebIfFailed 실패시 웹으로 마켓을 열 것인지여부
     *  @param utmParams 구글 플레이 실행 시 referrer 로 전달할 UTM 파라미터
     *  @return true면 실행을 시도.
     */
    @JvmOverloads
    fun launchMarket(
        c: Context,
        market: MARKET,
        appId: String,
        forUpdate: Boolean,
        openWebIfFailed: Boolean,
        utmParams: UTMParams? = null
    ): Boolean {
        var bStarted: Boolean
        // UNKNOWN starts nothing here, and openWebMarket also returns false for it.
        bStarted = when (market) {
            MARKET.GOOGLEPLAY -> launchMarketGooglePlay(c, appId, forUpdate, utmParams)
            MARKET.SAMSUNG -> launchMarketSamsungStore(c, appId, forUpdate)
            MARKET.AMAZON -> launchMarketAmazonStore(c, appId, forUpdate)
            MARKET.XIAOMI -> launchMarketXiaomiStore(c, appId, forUpdate)
            MARKET.BAIDU -> launchMarketBaiduStore(c, appId, forUpdate)
            MARKET.QIHOO360 -> launchMarketQihoo360Store(c, appId, forUpdate)
            else -> false
        }
        // The web page is tried only when the store launch threw, not when the store shows
        // nothing.
        if (!bStarted && openWebIfFailed) {
            bStarted = openWebMarket(c, market, appId)
        }
        return bStarted
    }

    private fun openWebMarket(c: Context, market: MARKET, appId: String): Boolean {
        val uriWeb = when (market) {
            MARKET.GOOGLEPLAY -> "https://market.android.com/details?id=$appId"
            MARKET.AMAZON -> {
                // An appId containing "." is treated as a package name (p=), otherwise as an ASIN
                // (asin=). launchMarketAmazonStore applies the same rule.
                if (appId.contains(".")) "https://www.amazon.com/gp/mas/dl/android?p=$appId" else "https://www.amazon.com/gp/mas/dl/android?asin=$appId"
            }
            else ->
                // 이하 마켓은 현재 웹사이트 정보를 확보하지 않음...
                ""
        }
        // Markets without a web URL report failure.
        if (uriWeb.isEmpty()) return false

        try {
            val intentMarket = Intent(Intent.ACTION_VIEW, Uri.parse(uriWeb))
            intentMarket.addFlags(DEFAULT_LAUNCH_INTENT_FLAG)

            // true only means startActivity did not throw.
            c.startActivity(intentMarket)
            return true
        } catch (e: Exception) {
            SSLog.e(TAG, "",e)
        }
        return false
    }

    /** 구글 마켓을 오픈한다.
     * @param c Context 인스턴스
     * @param appId 마켓 내의 앱을 식별할 수 있는 id.
     *  @param utmParams referrer 로 전달할 UTM 파라미터
     *  @return 실패하지 않았으면 true. 성공,실패 여부는 알 수 없다.
     */
    private fun launchMarketGooglePlay(
        c: Context,
        appId: String,
        forUpdate: Boolean,
        utmParams: UTMParams? = null
    ): Boolean {
        try {
            val intentMarket = Intent(Intent.ACTION_VIEW)
            intentMarket.addFlags(DEFAULT_LAUNCH_INTENT_FLAG)
            // referrer is always appended, even as "&referrer=" when utmParams is null. Encoding
            // turns its inner "&" and "=" into %26 and %3D, so all UTM pairs stay inside one
            // referrer value.
            intentMarket.data = Uri.parse("market://details?id=" + appId + "&referrer="
                    + Uri.encode(UTMParams.getAsReferrerValue(c, utmParams)))
            c.startActivity(intentMarket)
            return true
        } catch (e: Exception) {
            Log.e(TAG,"", e)
        }
        return false

    }

    /** 삼성 마켓을 오픈한다.
     * @param c Context 인스턴스
     * @param appId 마켓 내의 앱을 식별할 수 있는 id.
     * @return 실패하지 않았으면 true. 성공,실패 여부는 알 수 없다.
     */
    private fun launchMarketSamsungStore(c: Context, appId: String, forUpdate: Boolean): Boolean {
        try {
            val intent = Intent()
            intent.data = Uri.parse("samsungapps://ProductDetail/$appId")
            intent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG)
            c.startActivity(intent)
            return true
        } catch (e: Exception) {
            Log.e(TAG,"", e)
        }
        return false
    }

    /** 아마존 마켓을 오픈한다.
     * @param c Context 인스턴스
     * @param appId 마켓 내의 앱을 식별할 수 있는 id.
     * @return 실패하지 않았으면 true. 성공,실패 여부는 알 수 없다.
     */
    private fun launchMarketAmazonStore(c: Context, appId: String, forUpdate: Boolean): Boolean {
        try {
            val intent = Intent()
            if (appId.contains(".")) {
                intent.data = Uri.parse("amzn://apps/android?p=$appId")
            } else {
                intent.data = Uri.parse("amzn://apps/android?asin=$appId")
            }
            intent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG)
            c.startActivity(intent)
            return true
        } catch (e: Exception) {
            Log.e(TAG,"", e)
        }
        return false
    }

    /** 샤오미 상점을 오픈한다.
     * @param c Context 인스턴스
     * @param appId 마켓 내의 앱을 식별할 수 있는 id.
     * @return 실패하지 않았으면 true. 성공,실패 여부는 알 수 없다.
     */
    private fun launchMarketXiaomiStore(c: Context, appId: String, forUpdate: Boolean): Boolean {
        try {
            val intent = Intent()
            intent.setClassName("com.xiaomi.market", "com.xiaomi.market.ui.AppDetailActivity")
            intent.data = Uri.parse("market://details?id=$appId")
            intent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG)
            c.startActivity(intent)
            return true
        } catch (e: Exception) {
            Log.e(TAG,"", e)
        }
        return false
    }

    /** Baidu 마켓을 오픈한다.
     * @param c Context 인스턴스
     * @param appId 마켓 내의 앱을 식별할 수 있는 id.
     * @return 실패하지 않았으면 true. 성공,실패 여부는 알 수 없다.
     */
    private fun launchMarketBaiduStore(c: Context, appId: String, forUpdate: Boolean): Boolean {
        try {
            val intent = Intent()
            intent.setClassName("com.baidu.appsearch", "com.baidu.appsearch.UrlHandlerActivity")
            intent.data = Uri.parse("market://details?id=$appId")
            intent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG)
            c.startActivity(intent)
            return true
        } catch (e: Exception) {
            Log.e(TAG,"", e)
        }
        return false
    }

    /** 360QIHOO 마켓을 오픈한다.
     * @param c Context 인스턴스
     * @param appId 마켓 내의 앱을 식별할 수 있는 id.
     * @return 실패하지 않았으면 true. 성공,실패 여부는 알 수 없다.
     */
    private fun launchMarketQihoo360Store(c: Context, appId: String, forUpdate: Boolean): Boolean {
        try {
            val intent = Intent()
            intent.setClassName("com.qihoo.appstore", "com.qihoo.appstore.activities.SearchDistributionActivity")
            intent.data = Uri.parse("market://details?id=$appId")
            intent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG)
            c.startActivity(intent)
            return true
        } catch (e: Exception) {
            Log.e(TAG,"", e)
        }
        return false
    }

    /** 구글 플레이의 with UTM 형태로 오픈할 때 파라미터셋.
     */
    class UTMParams {
        /** 캠페인의 소스. 예. 'wrts632' */
        var utmSource = ""

        /** utm-medium	오픈시 캠페인 장르. 예. 'offerwall' */
        var utmMedium = ""

        /** 캠페인의 내용 */
        var utmCampaign = ""

        companion object {
            @JvmStatic
            fun getUtmSourceFromPackageName(c: Context): String {
                var packageName = c.packageName
                // The prefix and the suffix are each stripped only when present. Example:
                // "com.example.app" gives "app_com.example.app".
                if (packageName.startsWith("kr.co.sysavan.")) {
                    packageName = packageName.substring("kr.co.sysavan.".length)
                }
                if (packageName.endsWith("_android_googlemarket")) {
                    packageName = packageName.substring(
                        0,
                        packageName.length - "_android_googlemarket".length
                    )
                }
                //ex. "kr.co.sysavan.ssEarthWallpapers_android_googlemarket" => app_ssEarthWallpapers
                return "app_$packageName"
            }

            @JvmStatic
            fun getAsReferrerValue(c: Context, utmParams: UTMParams?): String {
                // A null utmParams gives "". Otherwise utm_source is always present.
                var referrerValue = ""

                // utmSource 가 비어 있으면 패키지명으로 만든 값을 사용한다.
                if (null != utmParams) {
                    val utmSource = utmParams.utmSource
                    // Each value is encoded here, and launchMarketGooglePlay encodes the whole
                    // string once more.
                    referrerValue = "utm_source=" + Uri.encode(
                        if (utmSource.isNotEmpty()) utmSource else getUtmSourceFromPackageName(c)
                    )
                    // Empty medium and campaign values are left out entirely, not sent as empty
                    // pairs.
                    if (utmParams.utmMedium.isNotEmpty()) {
                        referrerValue += "&utm_medium=" + Uri.encode(utmParams.utmMedium)
                    }
                    if (utmParams.utmCampaign.isNotEmpty()) {
                        referrerValue += "&utm_campaign=" + Uri.encode(utmParams.utmCampaign)
                    }
                }
                return referrerValue
            }
        }
    } ///UTMParams

}
