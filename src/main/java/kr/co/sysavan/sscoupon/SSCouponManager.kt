/*
 * Keeps a registry of coupons mirrored in private shared preferences and in files in a shared
 * external folder. Both stores hold the same JSON, which is encrypted when a key is set.
 * initialize must run first, because it sets up the preferences, the folder and the key.
 * syncCoupons rebuilds the in-memory map from preferences, merges external coupons not yet known,
 * and writes coupons found only internally back to both stores through addCoupon. Every public
 * lookup syncs first and is synchronized on this object.
 */
package kr.co.sysavan.sscoupon

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import kr.co.sysavan.sspatcher.SSCrypto
import kr.co.sysavan.sspatcher.SSFileHelper
import kr.co.sysavan.sspatcher.SSLog
import kr.co.sysavan.sspatcher.SSSharedAppContext
import kr.co.sysavan.sspatcher.SSUDID
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONException
import org.json.JSONObject

object SSCouponManager {
    private val TAG = "sscoupon"
    private val PREF_NAME = "sscoupondb"
    private val PREF_KEY_PREFIX = "sscpn1_"
    private val COUPON_SAVE_BASE_PATH = "sysavan/.sscoupon"
    var DEBUG = false

    var appId: String? = null
    private lateinit var preferences: SharedPreferences
    private lateinit var externalCouponFolderPath: File

    var appContext: SSSharedAppContext = SSSharedAppContext.sharedInstance()
    /**
     * Keyed by PREF_KEY_PREFIX plus the normalized coupon code, which is also the preference key
     * and the external file name.
     */
    private val key2Coupon = ConcurrentHashMap<String, SSCoupon>()
    /**
     * initialize sets this to true. It is cleared once the external folder has been read, so a
     * sync that found storage unavailable is retried on a later call.
     */
    private var needSyncCouponWhenExternalStorageAvailable = false
    private var cryptoKey = ""
    /**
     * This is true only until the first sync runs.
     */
    private var needSyncCoupon = true
    private val simpleCrypto = SSCrypto()

    /**
     * Strips whitespace and hyphens and upper-cases the rest. For example, "ab-12 cd" becomes
     * "AB12CD", and null becomes "".
     */
    private fun convertSafeCouponCode(couponCode: String?): String {
        var couponCode = couponCode
        if (couponCode != null) {
            couponCode = couponCode.replace("\\s".toRegex(), "")
            couponCode = couponCode.replace("-", "")
            couponCode = couponCode.uppercase(Locale.US)
        } else {
            couponCode = ""
        }
        return couponCode
    }

    @Synchronized
    fun syncCoupons() {
        // 한번 동기화한 뒤에는 외장 스토리지가 사용 가능해졌을 때만 다시 동기화한다.
        if (!needSyncCoupon)
        {
            if (!needSyncCouponWhenExternalStorageAvailable) {
                return
            } else if (!SSFileHelper.checkSharedExternalStorageAvailable()) {
                return
            }
        }
        needSyncCoupon = false

        key2Coupon.clear()
        val diffSet = HashMap<String, SSCoupon>()

        // The keys are copied first, so the loop does not iterate the live preference map.
        val keyset = HashSet(preferences.all.keys)
        for (key in keyset) {
            if (key.startsWith(PREF_KEY_PREFIX)) {
                val couponStr = preferences.getString(key, null) ?: continue
                try {
                    val couponJSON = SSCouponManager.decode(couponStr)
                    val coupon = SSCoupon(JSONObject(couponJSON))
                    // Invalid Coupon: skip
                    if (coupon.itemID.isEmpty() || coupon.couponNumber.isEmpty()) {
                    } else {
                        // The key is rebuilt from the decoded coupon number, not from the stored
                        // key. If two entries normalize to the same code, the one iterated last
                        // wins.
                        val finalKey = PREF_KEY_PREFIX + convertSafeCouponCode(coupon.couponNumber)
                        key2Coupon[finalKey] = coupon
                        // For now, diffSet holds every valid internal coupon. External matches are
                        // removed below, so only coupons missing from the folder remain.
                        diffSet[finalKey] = coupon
                    }
                } catch (e: Exception) {
                    SSLog.e(TAG, "", e)
                }

            }
        }
        // 외장 스토리지에 저장된 coupon을 비교한다.
        if (::externalCouponFolderPath.isInitialized) {
            if (!SSFileHelper.checkSharedExternalStorageAvailable()) {
                // 외장 스토리지에 접근할 수 없음
            } else {
                // This is cleared before the loop. When addCoupon below calls syncCoupons again,
                // both flags are false, so that call returns at once instead of recursing into
                // another full sync.
                needSyncCouponWhenExternalStorageAvailable = false

                val files = externalCouponFolderPath.listFiles()
                if (files != null) {
                    for (f in files) {
                        if (!f.canRead())
                            continue
                        if (!f.isFile)
                            continue
                        try {
                            // Files of 1 MiB or more are skipped without being read.
                            if (f.length() < 1024 * 1024) {
                                val couponStr = SSFileHelper.readTextFromFile(f) ?: ""
                                // A file that fails to decrypt is skipped. Internal entries
                                // instead use decode, which passes the raw text on to JSON
                                // parsing, and any exception from that parsing is logged.
                                val couponJSON = SSCouponManager.decodeOrNull(couponStr) ?: continue
                                val coupon = SSCoupon(JSONObject(couponJSON))
                                if (coupon.itemID.isEmpty() || coupon.couponNumber.isEmpty()) {
                                    // Invalid...
                                } else {
                                    val finalKey = PREF_KEY_PREFIX + convertSafeCouponCode(coupon.couponNumber)
                                    // 존재하지 않는 경우에만 추가한다. 이미 저장된 건에 대해서는 내부 스토리지에 저장된 정보를 참고한다.
                                    if (!key2Coupon.containsKey(finalKey))
                                        key2Coupon[finalKey] = coupon
                                    // to be insync
                                    diffSet.remove(finalKey)  // 외부에도 있는 쿠폰은 diffSet에서 뺀다.
                                }
                            }
                        } catch (e: Exception) {
                            SSLog.e(TAG, "", e)
                        }

                    }
                }

                // diffset에 있으면 내부 스토리지에는 있는데 외부에는 없는 애들...
                // 양쪽에 같이 반영해준다.
                for (coupon in diffSet.values) {
                    // Rewrites each coupon that exists only internally to preferences and to a
                    // file, so both stores end up holding it.
                    addCoupon(coupon)
                }
            }
        }
    }

    /**
     * SSCouponWebView에서 쿠폰 입력이 자동으로 되었을 경우, 해당 메서드를 호출하면,
     * 자동으로 preference에 저장이 된다.
     *
     * @param coupon
     */
    @JvmStatic
    @Synchronized
    fun addCoupon(coupon: SSCoupon) {
        // This call happens once the first sync is done. It is reentrant on this object's lock, so
        // calling it from within syncCoupons is allowed.
        syncCoupons()

        val prefkey = PREF_KEY_PREFIX + convertSafeCouponCode(coupon.couponNumber)
        key2Coupon[prefkey] = coupon

        // 내부 스토리지에 저장
        val couponDataStr = coupon.toString()
        val encData = encode(couponDataStr)
        val editor = preferences.edit()
        editor.putString(prefkey, encData)
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply()

        // 외부 스토리지에 저장
        if (::externalCouponFolderPath.isInitialized && SSFileHelper.checkSharedExternalStorageAvailable()) {
            if (!externalCouponFolderPath.exists()) {
                externalCouponFolderPath.mkdirs()
            }
            try {
                // The file name is the preference key, for example "sscpn1_AB12CD". Its content is
                // the same encoded text stored in preferences.
                val couponDataFile = File(externalCouponFolderPath, prefkey)
                SSFileHelper.writeTextToFile(couponDataFile, encData)
            } catch (e: Exception) {
                Log.e(TAG, "", e)
            }

        }
    }

    @JvmStatic
    @Synchronized
    fun getCoupon(cpnnum: String): SSCoupon? {
        syncCoupons()
        // The lookup is normalized like the stored keys, so "ab12-cd" finds the coupon saved as
        // "AB12CD".
        val prefkey = PREF_KEY_PREFIX + convertSafeCouponCode(cpnnum)
        return key2Coupon[prefkey]
    }

    @JvmStatic
    @Synchronized
    fun hasCoupon(couponNum: String): Boolean {
        return getCoupon(couponNum) != null
    }

    @JvmStatic
    @Synchronized
    fun getCoupons(): List<SSCoupon> {
        syncCoupons()
        // Returns a copy, so callers do not see later changes to the map.
        return ArrayList(key2Coupon.values)
    }

    /**
     * With an empty key the text passes through unchanged. If encryption throws, the error is
     * logged and the plain text is returned.
     */
    private fun encode(txt: String): String {
        var result = txt
        if (cryptoKey.isNotEmpty()) {
            try {
                result = simpleCrypto.encryptText(cryptoKey, txt)
            } catch (e: Exception) {
                Log.e(TAG, "", e)
            }
        }
        return result
    }

    /**
     * Returns null when decryption throws, so the caller can skip the entry.
     */
    private fun decodeOrNull(txt: String): String? {
        if (cryptoKey.isEmpty()) {
            return txt
        }
        return try {
            simpleCrypto.decryptText(cryptoKey, txt)
        } catch (e: Exception) {
            Log.e(TAG, "", e)
            null
        }
    }

    private fun decode(txt: String): String {
        var result = txt
        if (cryptoKey.isNotEmpty()) {
            try {
                result = simpleCrypto.decryptText(cryptoKey, txt)
            } catch (e: Exception) {
                Log.e(TAG, "", e)
            }
        }
        return result
    }

    /**
     * The coupon number is normalized in both constructors and again in toString, so stored JSON
     * always carries the normalized code.
     */
    class SSCoupon {
        val couponNumber: String
        @JvmField
        val itemID: String
        val addedTime: Long

        private val COUPONCODE = "coupon_code"
        private val ITEMID = "item_id"
        private val ADDEDTIME = "addedtime"

        constructor(couponNumber: String?, itemID: String, addedTime: Long) {
            this.couponNumber = convertSafeCouponCode(couponNumber)
            this.itemID = itemID
            this.addedTime = addedTime
        }

        @Throws(JSONException::class)
        constructor(obj: JSONObject) {
            couponNumber = convertSafeCouponCode(obj.getString(COUPONCODE))
            itemID = obj.getString(ITEMID)
            addedTime = obj.getLong(ADDEDTIME)
        }

        override fun toString(): String {
            val o = JSONObject()
            try {
                o.put(COUPONCODE, convertSafeCouponCode(couponNumber))
                o.put(ITEMID, itemID)
                o.put(ADDEDTIME, addedTime)
            } catch (e: JSONException) {
            }

            // If a put throws, the exception is swallowed and whatever fields were added are
            // returned.
            return o.toString()
        }
    }

    @JvmStatic
    fun initialize(context: Context, appId: String, externalFolderName: String) {
        SSSharedAppContext.initialize(context)

        preferences = appContext.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE)
        // The external folder is externalFolderName placed under COUPON_SAVE_BASE_PATH in shared
        // external storage.
        externalCouponFolderPath = SSFileHelper.getSharedExternalFile(SSFileHelper.safeMergePath(COUPON_SAVE_BASE_PATH, externalFolderName))
        needSyncCouponWhenExternalStorageAvailable = true
        this.appId = appId
        // The key must be set before the sync below, because decode and encode use it to read and
        // write both stores.
        cryptoKey = SSUDID.getSSUDID(context)
        // With needSyncCouponWhenExternalStorageAvailable now true, this call runs even if a sync
        // has already happened, and it merges the external folder.
        syncCoupons()
    }

    @JvmStatic
    fun startSSCouponActivity(act: Activity, requestCode: Int, config: SSCouponRequestConfig) {
        syncCoupons()
        val intent = Intent(act, SSCouponActivity::class.java)
        // The config is passed as a JSON string, which SSCouponActivity.onCreate parses back.
        intent.putExtra("config", config.toJSONString())
        act.startActivityForResult(intent, requestCode)
    }

    @JvmStatic
    fun startSSCouponDialog(context: Context, config: SSCouponRequestConfig): SSCouponDialog {
        syncCoupons()
        val dlg = SSCouponDialog(context, config)
        dlg.show()
        return dlg
    }

    /**
     * Returns a config only when the intent's data URI has the query parameter act equal to
     * "coupon", in any case, such as "?act=COUPON". Otherwise it returns null.
     */
    fun getCouponRequestConfigFromIntent(intent: Intent): SSCouponRequestConfig? {
        syncCoupons()
        var couponConfig: SSCouponRequestConfig? = null
        val data = intent.data
        if (data != null) {
            val act = data.getQueryParameter("act")
            if ("coupon".equals(act, ignoreCase = true)) {
                couponConfig = SSCouponRequestConfig()
                couponConfig.put(data)
            }
        }
        return couponConfig
    }
}
