/*
 * Collects coupon request settings in a string map and turns them into a URL query string for the
 * coupon server. Entries come from chained setters, from a Uri's query or from a JSONObject, and
 * all of them pass through the overridden put, which trims keys and values. makeURLParameters
 * works on a copy: it adds os and os version, plus app version, device id and app id when those
 * are missing. It then encodes every entry except url, overview and overwriteuseragent. The two
 * listeners are plain fields, so toJSONString leaves them out.
 */
package kr.co.sysavan.sscoupon

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log

import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder

import kr.co.sysavan.sspatcher.SSUDID

import org.json.JSONObject

class SSCouponRequestConfig : HashMap<String, String>() {

    companion object {
        const val COUPON_PROTOCOL_VER = 1
        const val DEFAULT_URL = "https://coupon.cleve.re/webview/v1/"
        const val APP_ID_KEY = "app_id"
        const val APP_VER_KEY = "app_ver"
        const val AUTO_KEY = "auto"
        const val PARTNER_KEY = "partner"
        const val COUPON_CODE_KEY = "coupon_code"
        const val URL_KEY = "url"
        const val OVERVIEWMODE_KEY = "overview"
        const val OVERWRITEUSERAGENT_KEY = "overwriteuseragent"
        const val DEVICE_ID_KEY = "device_id"
        const val PLAYER_KEY = "player_key"
        const val OS_KEY = "os"
        const val OS_VER_KEY = "os_ver"
        const val OS_VALUE = "android"
        /**
         * The SDK level as a decimal string, for example "33", read once when the companion is
         * loaded.
         */
        private val OS_VER_VALUE = Build.VERSION.SDK_INT.toString()
        const val USER_AGENT = "SSCoupon_aos"

        /**
         * Splits the raw query on '&' and keeps the text before the first '=' of each pair,
         * decoded; "a=1&b&c=3" yields a, b, c in order, with repeated names kept once.
         */
        private fun getQueryParameterNames(uri: Uri): Set<String> {
            val set = LinkedHashSet<String>()

            if (uri.isOpaque) {
                return set
            }

            val query = uri.encodedQuery
            query ?: return set

            val names = LinkedHashSet<String>()
            var start = 0
            do {
                var next = query.indexOf('&', start)
                val end = if (next == -1) query.length else next

                var separator = query.indexOf('=', start)
                // In "b&c=3" the first '=' belongs to the later pair, so it lies past end and the
                // whole segment "b" becomes the name.
                if (separator > end || separator == -1) {
                    separator = end
                }

                val name = query.substring(start, separator)
                try {
                    names.add(URLDecoder.decode(name, "utf-8"))
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

                // When no '&' is left, end is the query length, so start passes it and the loop
                // stops.
                start = end + 1
            } while (start < query.length)

            set.addAll(names)

            return set
        }
    }

    init {
        // The url entry starts at DEFAULT_URL until setUrl or a parsed source replaces it.
        put(URL_KEY, DEFAULT_URL)
    }

    // Throws when the given key has no value yet
    private fun assertContains(key: String) {
        if (!containsKey(key)) {
            throw IllegalStateException("$key is not set")
        }
    }

    fun makeURLParameters(context: Context): String {
        // The added entries go into a copy, so this map is unchanged and later calls still see
        // which keys the caller set.
        val copiedData = HashMap(this)

        // append os name for coupon server
        copiedData.put(OS_KEY, OS_VALUE)

        // append os version for coupon server
        copiedData.put(OS_VER_KEY, OS_VER_VALUE)


        // append application_version for coupon server
        if (!containsKey(APP_VER_KEY)) {
            try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                copiedData.put(APP_VER_KEY, packageInfo.versionName)
            } catch (e: Exception) {
                Log.e("sscoupon", "", e)
            }
        }

        // append unique userID(UDID) to coupon server
        if (!containsKey(DEVICE_ID_KEY)) {
            copiedData.put(DEVICE_ID_KEY, SSUDID.getSSUDID(context))
        }

        // app_id
        if(!containsKey(APP_ID_KEY)) {
            // With no app id set here or on SSCouponManager, an empty value is sent.
            copiedData.put(APP_ID_KEY, SSCouponManager.appId ?: "")
        }

        val builder = StringBuilder()
        // HashMap iteration order is not fixed, so the order of the parameters can differ between
        // maps.
        for (key in copiedData.keys) {

            val value = copiedData[key]

            // skip non-url parameter
            if(key.equals(URL_KEY, true) || key.equals(OVERVIEWMODE_KEY, true) || key.equals(OVERWRITEUSERAGENT_KEY, true)){
                continue
            }

            try {
                // A coupon_code of "AB 12" becomes "&coupon_code=AB+12"; if an entry fails to
                // encode, it is logged and left out.
                builder.append("&").append(String.format("%s=%s",
                        URLEncoder.encode(key, "utf-8"),
                        URLEncoder.encode(value, "utf-8")
                ))
            } catch (e: Exception) {
                Log.e("sscoupon", "", e)
            }

        }

        var query = builder.toString()
        // Only the leading separator is removed; os and os_ver are always present, so the result
        // is never empty.
        if (query.startsWith("&")) {
            query = query.substring(1)
        }
        return query
    }

    fun setAutoRegister(auto: Boolean): SSCouponRequestConfig {
        this.put(AUTO_KEY, if (auto) "true" else "false")
        return this
    }

    fun setAppId(cmsId: String): SSCouponRequestConfig {
        this.put(APP_ID_KEY, cmsId)
        return this
    }


    fun setPublisher(pub: String): SSCouponRequestConfig {
        this.put(PARTNER_KEY, pub)
        return this
    }


    fun setCouponNumber(couponNum: String): SSCouponRequestConfig {
        this.put(COUPON_CODE_KEY, couponNum)
        return this
    }

    fun setUrl(url: String): SSCouponRequestConfig {
        this.put(URL_KEY, url)
        return this
    }

    fun setDeviceId(userId: String): SSCouponRequestConfig {
        this.put(DEVICE_ID_KEY, userId)
        return this
    }

    fun setAppVer(appVer: String): SSCouponRequestConfig {
        this.put(APP_VER_KEY, appVer)
        return this
    }


    fun setPlayerKey(playerKey: String): SSCouponRequestConfig {
        this.put(PLAYER_KEY, playerKey)
        return this
    }


    fun setRegisterResultListener(registerResultListener: SSCouponRegisterResultListener): SSCouponRequestConfig {
        this.registerResultListener = registerResultListener
        return this
    }

    fun setCheckAlreadyUsedResultListener(checkAlreadyUsedResultListener: SSCouponCheckAlreadyUsedResultListener): SSCouponRequestConfig{
        this.checkAlreadyUsedResultListener = checkAlreadyUsedResultListener
        return this
    }

    @JvmField
    var registerResultListener: SSCouponRegisterResultListener? = null
    @JvmField
    var checkAlreadyUsedResultListener: SSCouponCheckAlreadyUsedResultListener? = null


    fun toJSONString(): String {
        // Only the map entries are serialized, all as strings.
        return JSONObject(this).toString()
    }

    fun put(uri: Uri) {
        // getQueryParameter returns the decoded first value for a name, and each entry overwrites
        // any existing key.
        uri.queryParameterNames.forEach {
            uri.getQueryParameter(it)?.let { value ->
                this.put(it, value)
            }
        }
    }

    fun put(obj: JSONObject) {
        var key: String
        var str: String
        val keys = obj.keys()
        while (keys.hasNext()) {
            key = keys.next()
            // Every value is stored as its string form, with an empty string as the fallback.
            str = obj.optString(key, "")
            this.put(key, str)
        }
    }

    override fun put(key: String, value: String): String? {
        // Trims every character up to the space, as String.trim does, so " app_id " is stored as
        // "app_id"; the setters use this put too.
        return super.put(key.trim { it <= ' ' }, value.trim { it <= ' ' })
    }

    override fun putAll(from: Map<out String, String>) {
        // Each entry goes through put so that copied entries are trimmed as well.
        from.forEach {
            this.put(it.key, it.value)
        }
    }


}
