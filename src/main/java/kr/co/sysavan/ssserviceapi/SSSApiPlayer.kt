/*
 * Keeps one player-API client per normalized realm and sends the player HTTP calls through
 * SSServiceApi.createHttpRequestTask, reporting each outcome to a caller-supplied listener. The
 * companion's initialize must run before any method that reads preferences or sends a request,
 * because both use the lateinit context. Register and login calls put the returned public key,
 * private key and name into in-memory fields and into a SharedPreferences file kept per realm.
 * Later requests read mPrivateKey or mPublicKey directly, not the getters, so a register or login
 * call must have run on this instance first. playerLogout empties both copies.
 */
package kr.co.sysavan.ssserviceapi

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadPoolExecutor
import kr.co.sysavan.sspatcher.SSLog
import kr.co.sysavan.sspatcher.SSUDID
import okhttp3.FormBody
import org.json.JSONException
import org.json.JSONObject

/**
 * 플레이어 정보 API 인터페이스를 사용할 수 있도록 지원
 */
class SSSApiPlayer private constructor(
    @get:Synchronized val realm: String
) {
    /**
     * Returns the realm as inst normalized it (trimmed and lower-cased), not the string the caller
     * passed to inst.
     */
    @Synchronized
    fun getRealmName(): String {
        return realm
    }


    /**
     * isNew carries the server's "new" flag. It is false whenever keys were restored from
     * preferences or the request failed.
     */
    interface OnSSSApiPlayerRegisterListener {
        fun onSSSApiPlayerRegistered(succ: Boolean, isNew: Boolean)
    }

    interface OnSSSApiPlayerUnRegisterListener {
        fun onSSSApiPlayerUnRegistered(succ: Boolean)
    }

    /**
     * json is the parsed response body on success and null on failure.
     */
    interface OnSSSApiPlayerGetMetaListener {
        fun onSSSApiPlayerGetMeta(succ: Boolean, json: JSONVar?)
    }

    interface OnSSSApiPlayerSetMetaListener {
        fun onSSSApiPlayerSetMeta(succ: Boolean)
    }

    /**
     * tag echoes the tag given to playerClearMeta, on success and on failure alike.
     */
    interface OnSSSApiPlayerClearMetaListener {
        fun onSSSApiPlayerClearMeta(succ: Boolean, tag: String?)
    }

    /**
     * On success json is the response's object under the get key, and tag is the response's "_tag"
     * or else the requested tag. On failure json is null and tag is the requested one.
     */
    interface OnSSSApiPlayerSetMetaExtensionListener {
        fun onSSSApiPlayerSetMetaExtension(succ: Boolean, json: JSONVar?, tag: String?)
    }

    interface OnSSSApiPlayerGetInfoListener {
        fun onSSSApiPlayerGetInfo(succ: Boolean, json: JSONVar?)
    }

    /**
     * failMessage is null on success, the server's "message" when one is present, and otherwise
     * the literal "error".
     */
    interface OnSSSApiPlayerSetInfoListener {
        fun onSSSApiPlayerSetInfo(succ: Boolean, failMessage: String?)
    }

    interface OnSSSApiPlayerLoginListener {
        fun onSSSApiPlayerLoggedin(succ: Boolean)
    }

    /**
     * Shared by the Kakao and Facebook meta lookups. tag follows the same rule as in
     * playerSetMetaExtension.
     */
    interface OnSSSApiPlayerGetMetaByConnectIdListener {
        fun onSSSApiPlayerGetMetaByConnectId(succ: Boolean, json: JSONVar?, tag: String?)
    }

    /**
     * succ is true only when the response parses as JSON with "success" true.
     */
    interface OnSSSApiConnectKakaoSendPaymentListener {
        fun onSSSApiConnectkakaoSendPayment(succ: Boolean)
    }

    var taskExecutor: ThreadPoolExecutor? = null

    @Synchronized
    fun setThreadPoolExecutor(executor: ThreadPoolExecutor?) {
        taskExecutor = executor
    }

    /**
     * Makes no network call. It removes the keys, realm, name and the Kakao and Facebook user ids
     * from this realm's preferences and empties the cached fields, so the next register call goes
     * back to the server. The stored device id is kept, so the device stays identified the same
     * way.
     */
    @Synchronized
    fun playerLogout() {
        clearPref("SSAPI_PUBLIC_KEY")
        clearPref("SSAPI_PRIVATE_KEY")
        clearPref("SSAPI_REALM")
        clearPref("SSAPI_PLAYER_INFO_NAME")
        clearPref("SSAPI_KAKAO_USERID")
        clearPref("SSAPI_FACEBOOK_USERID")
        mPublicKey = ""
        mPrivateKey = ""
        mName = ""
        mEmail = ""
    }

    /**
     * Returns success with isNew false at once when this realm's preferences already hold both
     * keys and a Facebook user id. Any stored id counts, whatever userId is passed. Otherwise it
     * posts the Facebook credentials to connect/facebook/register/ and stores the result.
     */
    @Synchronized
    fun playerRegisterToFacebook(userId: String, accToken: String,
                                 clientId: String,
                                 listener: OnSSSApiPlayerRegisterListener) {
        // Throws IllegalStateException for a realm that normalized to an empty string, before any
        // preference is read.
        check(!(realm.isEmpty())) { "Realm is empty" }
        val prevPublicKey = getPrefString("SSAPI_PUBLIC_KEY", "")
        val prevPrivateKey = getPrefString("SSAPI_PRIVATE_KEY", "")
        val prevUserIdFacebook = getPrefString("SSAPI_FACEBOOK_USERID", "")
        if (prevPublicKey.isNotEmpty() && prevPrivateKey.isNotEmpty() &&
            prevUserIdFacebook.isNotEmpty()
        ) {
            mPublicKey = prevPublicKey
            mPrivateKey = prevPrivateKey
            mName = getPrefString("SSAPI_PLAYER_INFO_NAME", "")
            SSLog.d(TAG, "Already registered. Call listener with local data, user_id=$mName")
            listener.onSSSApiPlayerRegistered(true, false)
            return
        }
        // Creates a device id on first use and persists it, so every later call in this realm
        // reuses the same value. In this method it is only logged and is not sent in the form.
        var deviceId = getPrefString("SSAPI_DEVICE_ID", "")
        if (deviceId.isEmpty()) {
            deviceId = SSUDID.getSSUDID(context)
            setPrefString("SSAPI_DEVICE_ID", deviceId)
        }
        SSLog.d(TAG, String.format("device id = %s", deviceId))
        val url = String.format("%s/connect/facebook/register/", apiUrl)
        val formBody = FormBody.Builder()
            .add("realm", realm)
            .add("user_id", userId)
            .add("access_token", accToken)
            .add("client_id", clientId)
            .build()
        // In the callback the keys and name are written to the fields as soon as the body parses,
        // before the listener runs. A realm mismatch in the response is only logged, and the local
        // realm is still what gets stored.
        SSServiceApi.createHttpRequestTask(
            context,
            url, formBody
        ) { succ, body ->
            var json: JSONObject? = null
            var newly = false
            if (succ && body != null) {
                // Only the JSONObject constructor can throw here, because optString and optBoolean
                // return defaults. A malformed body therefore changes no field and ends in
                // failure. Any parsable object counts as success: missing fields become empty
                // strings and a missing "new" becomes false.
                try {
                    json = JSONObject(body)
                    mPublicKey = json.optString("public_key")
                    mPrivateKey = json.optString("private_key")
                    mName = json.optString("name")
                    val realmFromJson = json.optString("realm")
                    if (realm != realmFromJson) {
                        Log.e(
                            TAG, "Realm is different [" + realm + "] != [" + realmFromJson
                                    + "]"
                        )
                    }
                    newly = json.optBoolean("new")
                } catch (e: JSONException) {
                    json = null
                    e.printStackTrace()
                }
            }
            // Storing the Facebook user id is what lets the next call take the early-return path
            // above.
            if (json != null) {
                // 성공
                setPrefString("SSAPI_PUBLIC_KEY", mPublicKey)
                setPrefString("SSAPI_PRIVATE_KEY", mPrivateKey)
                setPrefString("SSAPI_REALM", realm)
                setPrefString("SSAPI_PLAYER_INFO_NAME", mName)
                setPrefString("SSAPI_FACEBOOK_USERID", userId)

                listener.onSSSApiPlayerRegistered(true, newly)
            } else {
                // 실패
                listener.onSSSApiPlayerRegistered(false, false)
            }
        }
    }
    /**
     * Same flow as the Facebook variant, against connect/kakao/register/, with the SDK version
     * added to the form. The early return is keyed on the stored Kakao user id. It has no explicit
     * realm check, but an empty realm still throws inside preferenceByRealm on the first
     * preference read.
     */
    fun playerRegisterToKakao(userId: String, accToken: String,clientId: String,sdkVer:String,
                              listener: OnSSSApiPlayerRegisterListener) {

        val prevPublicKey = getPrefString("SSAPI_PUBLIC_KEY", "")
        val prevPrivateKey = getPrefString("SSAPI_PRIVATE_KEY", "")
        val prevUserIdKakao = getPrefString("SSAPI_KAKAO_USERID", "")
        if (prevPublicKey.isNotEmpty() && prevPrivateKey.isNotEmpty() &&
            prevUserIdKakao.isNotEmpty()
        ) {
            mPublicKey = prevPublicKey
            mPrivateKey = prevPrivateKey
            mName = getPrefString("SSAPI_PLAYER_INFO_NAME", "")
            SSLog.d(TAG, "Already registered. Call listener with local data, user_id=$mName")
            listener.onSSSApiPlayerRegistered(true, false)
            return
        }
        var deviceId = getPrefString("SSAPI_DEVICE_ID", "")
        if (deviceId.isEmpty()) {
            deviceId = SSUDID.getSSUDID(context)
            setPrefString("SSAPI_DEVICE_ID", deviceId)
        }
        val url = java.lang.String.format("%s/connect/kakao/register/", apiUrl)
        val formBody = FormBody.Builder()
            .add("realm", realm)
            .add("user_id", userId)
            .add("access_token", accToken)
            .add("client_id", clientId)
            .add("sdkver", sdkVer)
            .build()
        SSServiceApi.createHttpRequestTask(
            context,
            url, formBody
        ) { succ, body ->
            var json: JSONObject? = null
            var newly = false
            if (succ && body != null) {
                try {
                    json = JSONObject(body)
                    mPublicKey = json.optString("public_key")
                    mPrivateKey = json.optString("private_key")
                    mName = json.optString("name")
                    val realmFromJson = json.optString("realm")
                    if (realm != realmFromJson) {
                        Log.e(
                            TAG, "Realm is different [" + realm + "] != [" + realmFromJson
                                    + "]"
                        )
                    }
                    newly = json.optBoolean("new")
                } catch (e: JSONException) {
                    json = null
                    e.printStackTrace()
                }
            }
            if (json != null) {
                // 성공
                setPrefString("SSAPI_PUBLIC_KEY", mPublicKey)
                setPrefString("SSAPI_PRIVATE_KEY", mPrivateKey)
                setPrefString("SSAPI_REALM", realm)
                setPrefString("SSAPI_PLAYER_INFO_NAME", mName)
                setPrefString("SSAPI_KAKAO_USERID", userId)

                listener.onSSSApiPlayerRegistered(true, newly)
            } else {
                // 실패
                listener.onSSSApiPlayerRegistered(false, false)
            }
        }
    }
    /**
     * The already-registered test reads the companion's gXiaomiSessionID. That value lives only in
     * memory and is shared by every realm's instance. After a process restart it is empty, so the
     * request is sent again even when keys are stored.
     */
    @Synchronized
    fun playerRegisterToXiaomi(appID: String, uid: String,sessionID:String,listener: OnSSSApiPlayerRegisterListener) {
        check(!(realm.isEmpty())) { "Realm is empty" }
        val prevPublicKey = getPrefString("SSAPI_PUBLIC_KEY", "")
        val prevPrivateKey = getPrefString("SSAPI_PRIVATE_KEY", "")
        if (prevPublicKey.isNotEmpty() && prevPrivateKey.isNotEmpty() && gXiaomiSessionID.isNotEmpty()
        ) {
            mPublicKey = prevPublicKey
            mPrivateKey = prevPrivateKey
            mName = getPrefString("SSAPI_PLAYER_INFO_NAME", "")
            SSLog.d(TAG, "Already registered. Call listener with local data, user_id=$mName")
            listener.onSSSApiPlayerRegistered(true, false)
            return
        }
        var deviceId = getPrefString("SSAPI_DEVICE_ID", "")
        if (deviceId.isEmpty()) {
            deviceId = SSUDID.getSSUDID(context)
            setPrefString("SSAPI_DEVICE_ID", deviceId)
        }
        SSLog.d(TAG, String.format("device id = %s", deviceId))
        val url = String.format("%s/connect/xiaomi/register/", apiUrl)
        val formBody = FormBody.Builder()
            .add("realm", realm)
            .add("user_uid", uid) // uid 는 String 임.
            .add("session_string", sessionID)
            .add("app_id", appID)
            .build()
        SSServiceApi.createHttpRequestTask(
            context,
            url, formBody
        ) { succ, body ->
            var json: JSONObject? = null
            var newly = false
            if (succ && body != null) {
                try {
                    json = JSONObject(body)
                    mPublicKey = json.optString("public_key")
                    mPrivateKey = json.optString("private_key")
                    mName = json.optString("name")
                    val realmFromJson = json.optString("realm")
                    if (realm != realmFromJson) {
                        Log.e(
                            TAG, "Realm is different [" + realm + "] != [" + realmFromJson
                                    + "]"
                        )
                    }
                    newly = json.optBoolean("new")
                } catch (e: JSONException) {
                    json = null
                    e.printStackTrace()
                }
            }
            if (json != null) {
                // 성공
                setPrefString("SSAPI_PUBLIC_KEY", mPublicKey)
                setPrefString("SSAPI_PRIVATE_KEY", mPrivateKey)
                setPrefString("SSAPI_REALM", realm)
                setPrefString("SSAPI_PLAYER_INFO_NAME", mName)
                setPrefString("SSAPI_XIAOMI_USERUID", uid)
                setPrefString("SSAPI_XIAOMI_APPID", appID)
                setPrefString("SSAPI_XIAOMI_SESSIONID", sessionID)
                // Setting the shared session id lets later calls on any instance that has stored
                // keys skip the request.
                gXiaomiSessionID = sessionID
                listener.onSSSApiPlayerRegistered(true, newly)
            } else {
                // 실패
                listener.onSSSApiPlayerRegistered(false, false)
            }
        }
    }

    /**
     * Each realm gets its own private preferences file; for example, realm "game1" uses
     * "SSApiPlayerPref_game1". It reads the companion context, so initialize must have run, or the
     * lateinit access throws.
     */
    private val preferenceByRealm: SharedPreferences?
        private get() {
            check(!(realm.isEmpty())) { "Developer bug" }
            val key = "SSApiPlayerPref_$realm"
            return context.getSharedPreferences(key, Context.MODE_PRIVATE)
        }

    /**
     * Returns defVal both for an absent key and for a stored null.
     */
    private fun getPrefString(key: String, defVal: String): String {
        val sp = preferenceByRealm
        return if (sp != null) {
            val ret = sp.getString(key, defVal)
            ret ?: defVal
        } else defVal
    }

    /**
     * Returns early for an absent key so no editor is opened. apply() changes the in-memory
     * preferences at once and writes to disk asynchronously.
     */
    private fun clearPref(key: String) {
        val sp = preferenceByRealm
        if (sp != null) {
            if (!sp.contains(key)) return
            val pr = sp.edit()
            pr.remove(key)
            pr.apply()
        }
    }

    /**
     * An empty string is stored as a value, not removed. getPrefString then returns "", and
     * callers treat that as absent through their isEmpty tests.
     */
    private fun setPrefString(key: String?, value: String?) {
        val sp = preferenceByRealm
        if (sp != null) {
            val pr = sp.edit()
            if (pr == null) return
            pr.putString(key, value)
            pr.apply()
        }
    }

    /**
     * Device-based registration. It returns the stored keys whenever both are present, whichever
     * provider produced them. Otherwise it posts the realm and device id to register/. The device
     * id is persisted before the request, so a retry after a failure sends the same id.
     */
    fun playerRegister(listener: OnSSSApiPlayerRegisterListener) {
        val prevPublicKey = getPrefString("SSAPI_PUBLIC_KEY", "")
        val prevPrivateKey = getPrefString("SSAPI_PRIVATE_KEY", "")
        if (prevPublicKey.isNotEmpty() && prevPrivateKey.isNotEmpty()) {
            mPublicKey = prevPublicKey
            mPrivateKey = prevPrivateKey
            mName = getPrefString("SSAPI_PLAYER_INFO_NAME", "")
            SSLog.d(TAG, "Already registered. Call listener with local data, user_id=$mName")
            listener.onSSSApiPlayerRegistered(true, false)
            return
        }
        var deviceId = getPrefString("SSAPI_DEVICE_ID", "")
        if (deviceId.isEmpty()) {
            deviceId = SSUDID.getSSUDID(context)
            setPrefString("SSAPI_DEVICE_ID", deviceId)
        }
        val url = java.lang.String.format("%s/register/", apiUrl)
        val formBody = FormBody.Builder()
            .add("realm", realm)
            .add("device_id", deviceId)
            .build()
        SSServiceApi.createHttpRequestTask(
            context,
            url, formBody
        ) { succ, body ->
            var json: JSONObject? = null
            var newly = false
            if (succ && body != null) {
                try {
                    json = JSONObject(body)
                    mPublicKey = json.optString("public_key")
                    mPrivateKey = json.optString("private_key")
                    mName = json.optString("name")
                    val realmFromJson = json.optString("realm")
                    if (realm != realmFromJson) {
                        Log.e(
                            TAG, "Realm is different [" + realm + "] != [" + realmFromJson
                                    + "]"
                        )
                    }
                    newly = json.optBoolean("new")
                } catch (e: JSONException) {
                    json = null
                    e.printStackTrace()
                }
            }
            if (json != null) {
                setPrefString("SSAPI_PUBLIC_KEY", mPublicKey)
                setPrefString("SSAPI_PRIVATE_KEY", mPrivateKey)
                setPrefString("SSAPI_REALM", realm)
                setPrefString("SSAPI_PLAYER_INFO_NAME", mName)
                listener.onSSSApiPlayerRegistered(true, newly)
            } else {
                listener.onSSSApiPlayerRegistered(false, false)
            }
        }
    }

    /**
     * Sends the cached private key together with the device id. On success the stored keys, realm
     * and name are overwritten with empty strings instead of being removed, which the register
     * calls' isNotEmpty tests treat as absent. The in-memory fields are not changed here.
     */
    fun playerUnRegister(listener: OnSSSApiPlayerUnRegisterListener) {
        val url = String.format("%s/unregister/", apiUrl)
        var deviceId = getPrefString("SSAPI_DEVICE_ID", "")
        if (deviceId.isEmpty()) {
            deviceId = SSUDID.getSSUDID(context)
            setPrefString("SSAPI_DEVICE_ID", deviceId)
        }
        val formBody = FormBody.Builder()
            .add("private_key", mPrivateKey)
            .add("device_id", deviceId)
            .build()
        SSServiceApi.createHttpRequestTask(
            context,
            url, formBody
        ) { succ, json ->
            if (succ) {
                setPrefString("SSAPI_PUBLIC_KEY", "")
                setPrefString("SSAPI_PRIVATE_KEY", "")
                setPrefString("SSAPI_REALM", "")
                setPrefString("SSAPI_PLAYER_INFO_NAME", "")
                listener.onSSSApiPlayerUnRegistered(true)
            } else {
                listener.onSSSApiPlayerUnRegistered(false)
            }
        }
    }

    /**
     * Success needs only succ and a non-null body; the body's content, including any "success"
     * flag, is never read. A tag that is blank after trimming is not sent, but it is still echoed
     * unchanged to the listener.
     */
    fun playerClearMeta(key: String, tag: String, listener: OnSSSApiPlayerClearMetaListener) {
        val url = java.lang.String.format("%s/clear_meta/", apiUrl)
        val formBody = FormBody.Builder()
            .add("private_key", mPrivateKey)
            .add("key", key)
        // Trimming with it <= ' ' strips spaces and ASCII control characters from both ends, so a
        // tag of "  " counts as no tag.
        if (tag.trim { it <= ' ' }.isNotEmpty()) formBody.add("_tag", tag)
        val realbody = formBody.build()
        SSServiceApi.createHttpRequestTask(
            context,
            url, realbody
        ) { succ, json ->
            if (succ && json != null) {
                // 성공
                listener.onSSSApiPlayerClearMeta(true, tag)
            } else {
                // 실패
                listener.onSSSApiPlayerClearMeta(false, tag)
            }
        }
    }

    /**
     * Builds a query URL from the cached public key and key as given, with no encoding step. For
     * example, key "score" with public key "pk" yields get_meta?public_key=pk&key=score under
     * apiUrl.
     */
    fun playerGetMeta(key: String, listener: OnSSSApiPlayerGetMetaListener) {
        val url = java.lang.String.format("%s/get_meta?public_key=%s&key=%s", apiUrl, mPublicKey, key)
        // Any body that JSONVar.parse accepts is reported as success. An exception is logged and
        // falls through to the single failure call, so the listener runs exactly once per request.
        SSServiceApi.createHttpRequestTask(context, url, null) { succ, json ->
            if (succ && json != null) {
                try {
                    // 성공
                    val jsonVar = JSONVar.parse(json)
                    listener.onSSSApiPlayerGetMeta(true, jsonVar)
                    return@createHttpRequestTask
                } catch (e: Exception) {
                    SSLog.e(TAG, "", e)
                }
            }
            // 실패
            listener.onSSSApiPlayerGetMeta(false, null)
        }
    }

    /**
     * Looks up meta by Kakao user id and client id and sends no player key or realm. The body is
     * parsed twice: once to read "_tag", and once into the JSONVar handed to the listener.
     */
    fun playerGetMetaByKakaoId(userId: String,
                               clientId: String,
                               key: String,
                               tag: String,
                               listener: OnSSSApiPlayerGetMetaByConnectIdListener
    ) {
        val url = String.format("%s/connect/kakao/meta/", apiUrl)
        val formBody = FormBody.Builder()
            .add("key", key)
            .add("user_id", userId)
            .add("client_id", clientId)
        if (tag.trim { it <= ' ' }.isNotEmpty()) formBody.add("_tag", tag)
        SSServiceApi.createHttpRequestTask(
            context,
            url,
            formBody.build()
        ) { succ, json ->
            if (succ && json != null) {
                try {
                    val o = JSONObject(json)
                    // On success the tag comes from the response's "_tag", or is the requested tag
                    // if it is absent, as it is on failure.
                    val tagrequested = o.optString("_tag", tag)
                    val jsonVar = JSONVar.parse(json)
                    listener.onSSSApiPlayerGetMetaByConnectId(true, jsonVar, tagrequested)
                    return@createHttpRequestTask
                } catch (e: Exception) {
                    SSLog.e(TAG, "", e)
                }
            }
            listener.onSSSApiPlayerGetMetaByConnectId(false, null, tag)
        }
    }

    /**
     * Same as playerGetMetaByKakaoId, against connect/facebook/meta/, with the same tag rules.
     */
    fun playerGetMetaByFacebookId(userId: String,
                                  clientId: String,
                                  key: String,
                                  tag: String,
                                  listener: OnSSSApiPlayerGetMetaByConnectIdListener
    ) {
        val url = String.format("%s/connect/facebook/meta/", apiUrl)
        val formBody = FormBody.Builder()
            .add("key", key)
            .add("user_id", userId)
            .add("client_id", clientId)
        if (tag.trim { it <= ' ' }.isNotEmpty()) formBody.add("_tag", tag)
        SSServiceApi.createHttpRequestTask(
            context,
            url,
            formBody.build()
        ) { succ, json ->
            if (succ && json != null) {
                try {
                    val o = JSONObject(json)
                    val tagrequested = o.optString("_tag", tag)
                    val jsonVar = JSONVar.parse(json)
                    listener.onSSSApiPlayerGetMetaByConnectId(true, jsonVar, tagrequested)
                    return@createHttpRequestTask
                } catch (e: Exception) {
                    SSLog.e(TAG, "", e)
                }
            }
            listener.onSSSApiPlayerGetMetaByConnectId(false, null, tag)
        }
    }

    /**
     * Writes value under key and asks the server to return the entry named getKey, with an
     * optional operator. For example, key "coins", getKey " " and oper "" post key=coins and
     * getkey=coins and no operator field.
     */
    fun playerSetMetaExtension(key: String, value: JSONVar,
                               tag: String, getKey: String, oper: String, listener: OnSSSApiPlayerSetMetaExtensionListener
    ) {
        var getKey = getKey
        val url = String.format("%s/set_meta/", apiUrl)
        val formBody = FormBody.Builder()
        // value.jsonString is read inside the try. If it throws, the listener is told of failure
        // synchronously on the caller's thread and no request is made.
        try {
            formBody.add("value", value.jsonString)
                .add("private_key", mPrivateKey)
                .add("key", key)
            if (tag.trim { it <= ' ' }.isNotEmpty()) formBody.add("_tag", tag)
            // getKey 가 비어 있으면 key 를 대신 사용
            if (getKey.trim { it <= ' ' }.isEmpty()) getKey = key
            if (oper.trim { it <= ' ' }.isNotEmpty()) formBody.add("operator", oper)
            formBody.add("getkey", getKey)
        } catch (e: Exception) {
            listener.onSSSApiPlayerSetMetaExtension(false, null, tag)
            return
        }
        // The JSON passed to the listener is the response's object under getKey. If it is missing
        // or not an object, failure is reported even though the server accepted the write.
        val returnkey = getKey
        SSServiceApi.createHttpRequestTask(
            context,
            url, formBody.build()
        ) { succ, json ->
            if (succ && json != null) {
                try {
                    val o = JSONObject(json)
                    // A response without "success", or with it false, is reported as failure even
                    // when the transport succeeded.
                    val actSucc = o.optBoolean("success", false)
                    if (actSucc) {
                        // 성공
                        val tagrequested = o.optString("_tag", tag)
                        val jsonVar = JSONVar.valueOf(o.getJSONObject(returnkey))
                        listener.onSSSApiPlayerSetMetaExtension(true, jsonVar, tagrequested)
                        return@createHttpRequestTask
                    }
                } catch (e: Exception) {
                    SSLog.e(TAG, "", e)
                }
            }
            // 실패
            listener.onSSSApiPlayerSetMetaExtension(false, null, tag)
        }
    }

    /**
     * Plain set_meta write with no tag, operator or getkey. Success requires the response object's
     * "success" to be true.
     */
    fun playerSetMeta(key: String, value: JSONVar,
                      listener: OnSSSApiPlayerSetMetaListener) {
        val url = String.format("%s/set_meta/", apiUrl)
        val formBody = FormBody.Builder()
        try {
            formBody.add("value", value.jsonString)
                .add("private_key", mPrivateKey)
                .add("key", key)
        } catch (e: Exception) {
            listener.onSSSApiPlayerSetMeta(false)
            return
        }
        SSServiceApi.createHttpRequestTask(
            context,
            url, formBody.build()
        ) { succ, json ->
            try {
                if (succ && json != null) {
                    val o = JSONObject(json)
                    val actSucc = o.optBoolean("success", false)
                    if (actSucc) {
                        // 성공
                        listener.onSSSApiPlayerSetMeta(true)
                        return@createHttpRequestTask
                    }
                }
            } catch (innerE: Exception) {
                // 실패
            }
            listener.onSSSApiPlayerSetMeta(false)
        }
    }

    /**
     * Each form field is sent only when non-empty, so an empty email or password is left out
     * rather than sent blank. On "success" true the keys and name replace both the cached and the
     * stored ones. Otherwise the response's "message" is logged under the tag "SSAPI" and is not
     * passed to the listener.
     */
    fun playerLogin(email: String, password: String, listener: OnSSSApiPlayerLoginListener) {
        val url = java.lang.String.format("%s/login/", apiUrl)
        var deviceId = getPrefString("SSAPI_DEVICE_ID", "")
        if (deviceId.isEmpty()) {
            deviceId = SSUDID.getSSUDID(context)
            setPrefString("SSAPI_DEVICE_ID", deviceId)
        }
        val formBody = FormBody.Builder()
        if (realm.isNotEmpty()) formBody.add("realm", realm)
        if (email.isNotEmpty()) formBody.add("email", email)
        if (password.isNotEmpty()) formBody.add("password", password)
        if (deviceId.isNotEmpty()) formBody.add("device_id", deviceId)
        SSServiceApi.createHttpRequestTask(
            context,
            url, formBody.build()
        ) { succ, json ->
            try {
                if (succ && json != null) {
                    val rootJson = JSONObject(json)
                    // Unlike the register calls, a parsable body without "success" true counts as
                    // failure here.
                    if (rootJson.optBoolean("success")) {
                        // 성공
                        mPublicKey = rootJson.optString("public_key")
                        mPrivateKey = rootJson.optString("private_key")
                        val realmFromJson = rootJson.optString("realm")
                        if (realm != realmFromJson) {
                            Log.e(
                                TAG, "Realm is different [" + realm + "] != [" + realmFromJson
                                        + "]"
                            )
                        }
                        mName = rootJson.optString("name")

                        setPrefString("SSAPI_PUBLIC_KEY", mPublicKey)
                        setPrefString("SSAPI_PRIVATE_KEY", mPrivateKey)
                        setPrefString("SSAPI_REALM", realm)
                        setPrefString("SSAPI_PLAYER_INFO_NAME", mName)
                        listener.onSSSApiPlayerLoggedin(true)
                        return@createHttpRequestTask
                    } else {
                        val message = rootJson.optString("message")
                        SSLog.e("SSAPI", message)
                    }
                }
            } catch (innerE: Exception) {
                // 실패
            }
            listener.onSSSApiPlayerLoggedin(false)
        }
    }

    /**
     * Sends only the non-empty fields to connect/kakao/payment/, with no player key or realm.
     * Exceptions while parsing are ignored and reported as failure.
     */
    fun connectKakaoSendPayment(userId: String, clientId: String, platform: String, os: String, price: String, currency: String, countryIso: String, listener: OnSSSApiConnectKakaoSendPaymentListener) {
        val url = String.format("%s/connect/kakao/payment/", apiUrl)
        val postBuilder = FormBody.Builder()
        if (userId.isNotEmpty()) postBuilder.add("user_id", userId)
        if (clientId.isNotEmpty()) postBuilder.add("client_id", clientId)
        if (platform.isNotEmpty()) postBuilder.add("platform", platform)
        if (os.isNotEmpty()) postBuilder.add("os", os)
        if (price.isNotEmpty()) postBuilder.add("price", price)
        if (currency.isNotEmpty()) postBuilder.add("currency", currency)
        if (countryIso.isNotEmpty()) postBuilder.add("country_iso", countryIso)
        SSServiceApi.createHttpRequestTask(context, url, postBuilder.build()) { succ, json ->
            try {
                if (succ && json != null) {
                    val jsonObject = JSONObject(json)
                    val success = jsonObject.optBoolean("success", false)
                    if (success) {
                        // 성공
                        listener.onSSSApiConnectkakaoSendPayment(true)
                        return@createHttpRequestTask
                    }
                }
            } catch (ignored: Exception) {
            }
            listener.onSSSApiConnectkakaoSendPayment(false)
        }
    }

    /**
     * Caches the name and email from the response before the listener runs. Any exception from
     * parsing or from reading the object is logged and becomes failure; if it happens before the
     * assignments, mName and mEmail keep their old values.
     */
    fun playerGetInfo(listener: OnSSSApiPlayerGetInfoListener) {
        val url = java.lang.String.format("%s/get_info?public_key=%s", apiUrl, mPublicKey)
        SSServiceApi.createHttpRequestTask(context, url, null) { succ, json ->
            if (succ && json != null) {
                try {
                    // 성공
                    val jsonVar = JSONVar.parse(json)
                    val jobj = jsonVar.jsonObject
                    mName = jobj.optString("name")
                    mEmail = jobj.optString("email")
                    listener.onSSSApiPlayerGetInfo(true, jsonVar)
                    return@createHttpRequestTask
                } catch (e: Exception) {
                    SSLog.e(TAG, "", e)
                }
            }
            // 실패
            listener.onSSSApiPlayerGetInfo(false, null)
        }
    }

    /**
     * Always sends the cached private key. Empty name, email, pw or oldpw are left out of the
     * form. On success only non-empty values overwrite mName and mEmail. That change is in memory
     * only, because no preference is written here.
     */
    fun playerSetInfo(name: String, email: String, pw: String, oldpw: String, listener: OnSSSApiPlayerSetInfoListener) {
        val url = String.format("%s/set_info/", apiUrl)
        val formBody = FormBody.Builder()
        formBody.add("private_key", mPrivateKey)
        if (name.isNotEmpty()) formBody.add("name", name)
        if (email.isNotEmpty()) formBody.add("email", email)
        if (pw.isNotEmpty()) formBody.add("password", pw)
        if (oldpw.isNotEmpty()) formBody.add("old_password", oldpw)
        SSServiceApi.createHttpRequestTask(context, url, formBody.build()) { succ, json ->
            if (succ && json != null) {
                try {
                    val jobj = JSONObject(json)
                    val actSucc = jobj.optBoolean("success", false)
                    if (actSucc) {
                        // 성공
                        if (name.isNotEmpty()) mName = name
                        if (email.isNotEmpty()) mEmail = email
                        listener.onSSSApiPlayerSetInfo(true, null)
                        return@createHttpRequestTask
                    } else {
                        // A failure response with a non-null "message" passes that message
                        // through. Without one, or after any exception, the generic "error" string
                        // is reported.
                        if (!jobj.isNull("message")) {
                            listener.onSSSApiPlayerSetInfo(false, jobj.getString("message"))
                            return@createHttpRequestTask
                        }
                    }
                } catch (e: Exception) {
                    // unhandled
                }
            }
            // 실패
            listener.onSSSApiPlayerSetInfo(false, String.format("error"))
        }
    }

    /**
     * Changes the base URL of this instance only. Every request builds its URL from apiUrl when it
     * is made, so this takes effect from the next call, for example with SSSAPI_PLAYER_TEST_URL.
     */
    fun setUrl(apiBaseUrl: String) {
        apiUrl = apiBaseUrl
    }


    /**
     * These getters fall back to this realm's preferences while the cached field is empty, for
     * example right after process start before any register call. After playerLogout both copies
     * are empty, so they return "".
     */
    val publicKey: String
        @Synchronized get() = if ("".equals(mPublicKey)) {
            getPrefString("SSAPI_PUBLIC_KEY", "")
        } else mPublicKey
    val privateKey: String
        @Synchronized get() = if ("".equals(mPrivateKey)) {
            getPrefString("SSAPI_PRIVATE_KEY", "")
        } else mPrivateKey
    val playerName: String
        @Synchronized get() = if ("".equals(mName)) {
            getPrefString("SSAPI_PLAYER_INFO_NAME", "")
        } else mName

    /**
     * These cached values are filled by the register, login and getInfo calls and emptied by
     * playerLogout. The request methods read them directly.
     */
    private var mPublicKey: String = ""
    private var mPrivateKey: String = ""
    private var mName: String = ""
    private var mEmail: String = ""
    /**
     * Each instance has its own base URL, starting from the production constant until setUrl is
     * called.
     */
    private var apiUrl: String = SSSAPI_PLAYER_URL
    companion object {
        const val SSSAPI_PLAYER_URL = "https://player.api.example"
        const val SSSAPI_PLAYER_TEST_URL = "https://player-test.api.example"
        private const val TAG = "sssapi_player"
        /**
         * Maps each normalized realm to its single instance. inst is synchronized on the
         * companion, so the lookup and the insert happen under one lock.
         */
        private val realm2SSApiPlayer = ConcurrentHashMap<String, SSSApiPlayer>()
        private const val SSSAPI_PLAYER_FOR_ANDROID_VERSION = 1

        /**
         * Realm names that differ only in case or surrounding whitespace share one instance; for
         * example, " Game1 " and "game1" both map to "game1".
         */
        @Synchronized
        fun inst(realmName: String): SSSApiPlayer {
            val safeName = safeRealm(realmName)
            var ret = realm2SSApiPlayer[safeName]
            if (ret == null) {
                ret = SSSApiPlayer(safeName)
                realm2SSApiPlayer[safeName] = ret
            }
            return ret
        }

        /**
         * Set once by initialize to the application context. Reading it before then throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var context: Context

        /**
         * Only the first call takes effect, and later calls with another Context are ignored. It
         * initializes SSServiceApi and raises the stored "player" version to
         * SSSAPI_PLAYER_FOR_ANDROID_VERSION only when the stored one is lower; it never lowers it.
         */
        @Synchronized
        fun initialize(c: Context) {
            if (!::context.isInitialized) {
                context = c.applicationContext
                SSServiceApi.initialize(context)
                val lastVersion =
                    SSServiceApi.getLastVersionSSSApiForAndroid("player")
                if (lastVersion < SSSAPI_PLAYER_FOR_ANDROID_VERSION) SSServiceApi.setLastVersionSSSApiForAndroid(
                    "player",
                    SSSAPI_PLAYER_FOR_ANDROID_VERSION
                )
            }
        }

        /**
         * Locale.US keeps lower-casing the same on every device locale, so a realm maps to the
         * same key everywhere.
         */
        private fun safeRealm(realm: String): String {
            return realm.trim { it <= ' ' }.lowercase(Locale.US)
        }

        /**
         * This value is process-wide and not per realm, and it is never read back from
         * preferences. Only a successful Xiaomi registration sets it.
         */
        private var gXiaomiSessionID = ""
    }
}
