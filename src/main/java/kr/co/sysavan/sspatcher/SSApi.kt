/*
 * Wraps a player and event backend over HTTP. It keeps the current player's keys, realm and name
 * both in memory and in one private SharedPreferences file, and turns each call into either a form
 * parameter list or a query URL. That data goes to an HttpRequestTask together with a
 * ResponseHandler, which parses the JSON reply and reports to the caller's listener.
 * setApplication must run first, because the preference helpers and every network check read the
 * lateinit application. Every public request checks the network first and reports failure to its
 * listener straight away when it is down; otherwise the result comes later, through the listener,
 * after request() launches its coroutine.
 */
package kr.co.sysavan.sspatcher

import android.app.Application
import android.content.Context
import android.text.TextUtils
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import java.util.TimeZone

/**
 * inst() hands out one shared instance, but the constructor is public. Any other instance gets its
 * own in-memory fields and apiUrl, yet reads and writes the same preferences file.
 */
class SSApi {

    /**
     * Assigned only in setApplication. getPrefString, setPrefString, clearPref and every
     * isNetworkAvailable call dereference it, so using them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var application: Application

    /**
     * Requests read these fields directly, not through the getters. setApplication loads them
     * from preferences; setPlayer, a register call or playerLogin fill them too.
     */
    private var playerPublicKey = ""
    /**
     * Sent as private_key in set/clear meta, set_info, unregister and event apply calls. It is
     * read at the moment each request is built, so a later change does not affect a request
     * already queued.
     */
    private var playerPrivateKey = ""
    /**
     * Overwritten from server replies in register, login, get_info and set_info. Only register and
     * login also persist it.
     */
    private var playerName = ""
    /**
     * Never stored in preferences. It is filled only by playerGetInfo and by a successful
     * playerSetInfo, and is cleared by setPlayer and playerLogout.
     */
    private var playerEmail = ""
    /**
     * Sent with eventList as realm. It is restored from preferences in setApplication and on the
     * register short-circuit paths.
     */
    private var playerRealm = ""
    /**
     * Every endpoint path begins with a slash and is appended to this value, e.g. base "B" gives
     * "B/player/register/". setUrl and setTestUrl replace it, and each overwrites whatever the
     * other set.
     */
    private var apiUrl = "https://api.gameservice.example"

    companion object {
        /**
         * Name of the single preferences file that holds every SSAPI_* key used by this class,
         * including the device id.
         */
        private const val DefaultPrefConf = "SSApiPreference"
        /**
         * Used by the register paths; playerLogin logs its server message under "SSAPI" instead.
         */
        private const val LOG_TAG = "ssapi"
        /**
         * Stays uninitialized until the first inst() call, which is checked with isInitialized.
         */
        private lateinit var instance: SSApi

        /**
         * Marked JvmStatic so Java callers can write SSApi.inst() without going through Companion.
         */
        @JvmStatic
        fun inst(): SSApi {
            // Creates the instance on the first call; later calls return that same object.
            if (!::instance.isInitialized) {
                instance = SSApi()
            }
            return instance
        }
    }

    /**
     * Loads the public key, private key, realm and name from preferences into memory. Email is not
     * stored there, so it keeps its current value. Call this before any request: requests read
     * only the fields, and the preference helpers need application.
     */
    fun setApplication(app: Application) {
        this.application = app
        playerPublicKey = getPrefString("SSAPI_PUBLIC_KEY", "")
        playerPrivateKey = getPrefString("SSAPI_PRIVATE_KEY", "")
        playerRealm = getPrefString("SSAPI_REALM", "")
        playerName = getPrefString("SSAPI_PLAYER_INFO_NAME", "")
    }

    /**
     * Stored as given. A trailing slash is not removed, so "B/" yields "B//player/register/".
     */
    fun setUrl(url: String) {
        apiUrl = url
    }

    /**
     * Changes only the in-memory fields, and nothing is written to preferences. After a restart,
     * setApplication reloads whatever was stored last.
     */
    fun setPlayer(realm: String, privateKey: String, publicKey: String, name: String) {
        this.playerRealm = realm
        this.playerPrivateKey = privateKey
        this.playerPublicKey = publicKey
        this.playerName = name
        this.playerEmail = ""
    }

    /**
     * Empties every in-memory field and removes six preference keys. SSAPI_DEVICE_ID is left in
     * place, so the same device id is reused by the next register or login.
     */
    fun playerLogout() {
        this.playerPublicKey = ""
        this.playerPrivateKey = ""
        this.playerName = ""
        this.playerEmail = ""
        this.playerRealm = ""

        //Local Preference Clear...
        clearPref("SSAPI_PUBLIC_KEY")
        clearPref("SSAPI_PRIVATE_KEY")
        clearPref("SSAPI_REALM")
        clearPref("SSAPI_PLAYER_INFO_NAME")
        // Removing both connect user ids means the next playerRegisterToKakao or
        // playerRegisterToFacebook cannot take its local short-circuit and will ask the server.
        clearPref("SSAPI_KAKAO_USERID")
        clearPref("SSAPI_FACEBOOK_USERID")
    }

    /**
     * Falls back to preferences only when the field is empty. After playerLogout both are empty,
     * so this returns "".
     */
    fun getPublicKey() : String {
        return if (playerPublicKey.isEmpty()) getPrefString("SSAPI_PUBLIC_KEY", "") else playerPublicKey
    }

    /**
     * Same fallback as getPublicKey. The value returned here can differ from what requests send,
     * because requests use the field alone.
     */
    fun getPrivateKey() : String {
        return if (playerPrivateKey.isEmpty()) getPrefString("SSAPI_PRIVATE_KEY", "") else playerPrivateKey
    }

    /**
     * Same fallback pattern. Note that get_info and set_info can update the name in memory without
     * persisting it.
     */
    fun getPlayerName() : String {
        return if (playerName.isEmpty()) getPrefString("SSAPI_PLAYER_INFO_NAME", "") else playerName
    }

    /**
     *
     * Register Facebook user to the API server and returns your corresponding player key.
     * You do not need to care whether the user is registered new user or not.
     * If the player is already registered locally, the listener is called with the local data.
     *
     * When the request finishes, the listener you put will be called.
     *
     * @param realm realm of the player
     * @param userId the user's Facebook user id
     * @param accToken access token the user has logged-in to Facebook with.
     * @param clientId Facebook client id
     * @param listener you can handle result of this code.
     *
     */
    fun playerRegisterToFacebook(realm: String, userId: String, accToken: String, clientId: String, listener: OnSSApiPlayerRegisterListener) {

        // Assigned exactly once below, from the stored device id.
        val devId: String

        //
        // If Player already has Public & Private Key, then call success callback with local data
        //
        val localPublicKey = getPrefString("SSAPI_PUBLIC_KEY", "")
        val localPrivateKey = getPrefString("SSAPI_PRIVATE_KEY", "")
        val localRealm = getPrefString("SSAPI_REALM", "")
        // Read from preferences, and only checked for being non-empty. It is never compared with
        // the userId argument, so any earlier Facebook registration satisfies the check.
        var localUserID = getPrefString("SSAPI_FACEBOOK_USERID", "")
        // All four stored values must be non-empty. Keys left by playerRegister alone, with no
        // Facebook user id stored, do not take this path, so the server is called.
        if (localPublicKey.isNotEmpty() && localPrivateKey.isNotEmpty() && localRealm.isNotEmpty() && localUserID.isNotEmpty()) {
            playerPublicKey = localPublicKey
            playerPrivateKey = localPrivateKey
            playerRealm = localRealm
            playerName = getPrefString("SSAPI_PLAYER_INFO_NAME", "")
            SSLog.d(LOG_TAG, "Already registered. Call listener with local data, user_id=" + playerName)
            // The local path always reports isNew = false, because no server answer says
            // otherwise.
            listener.onSSApiPlayerRegistered(true, false)
            return
        }

        //
        // If network not available, then call fail callback
        //
        if (!SSPatcher.inst().isNetworkAvailable(application)) {
            SSLog.d(LOG_TAG, "network is not activated.")
            // A network failure is reported like any other failure, as (false, false).
            listener.onSSApiPlayerRegistered(false, false)
            return
        }

        //
        // If device_id is not present, then generate one and save into local
        //
        devId = getPrefString("SSAPI_DEVICE_ID", "")
        // The id is generated once and persisted. Later register, unregister and login calls read
        // the same stored value instead of generating again.
        val deviceId: String = if (devId.isEmpty()) {
            val ctx = application.applicationContext
            val generatedId = SSUDID.getSSUDID(ctx)
            setPrefString("SSAPI_DEVICE_ID", generatedId)
            generatedId
        }
        else {
            devId
        }

        //
        // Do HTTP request to Server
        //
        SSLog.d(LOG_TAG, String.format("device id = %s", deviceId))
        // BasicNameValuePair throws only for an empty name. Every name here is a non-empty
        // literal.
        val requestData = ArrayList<NameValuePair>()
        var requestUrl = ""
        try {
            // With base "B" this becomes "B/player/connect/facebook/register/".
            requestUrl = String.format("%s/player/connect/facebook/register/", apiUrl)
            requestData.add(BasicNameValuePair("realm", realm))
            requestData.add(BasicNameValuePair("user_id", userId))
            requestData.add(BasicNameValuePair("access_token", accToken))
            requestData.add(BasicNameValuePair("client_id", clientId))
        }
        catch (e: Exception) {
            //
        }
        // An inner class, so the task and the request it launches can reach this SSApi's
        // requestTask.
        val task = HttpRequestTask()
        task.setParam(requestUrl, requestData, object : ResponseHandler {
            override fun handleResponse(httpOk: Boolean, response: String) {
                // Needs both an OK HTTP status and a non-empty body. Anything else becomes (false,
                // false).
                if (httpOk && response.isNotEmpty()) {
                    var isNew = false
                    try {
                        // The fields are overwritten before they are validated. optString returns
                        // "" for a missing key, so a reply without "name" leaves playerName empty
                        // in memory while preferences keep the old value. If the JSONObject
                        // constructor throws, nothing is overwritten.
                        val jo = JSONObject(response)
                        playerPublicKey = jo.optString("public_key")
                        playerPrivateKey = jo.optString("private_key")
                        playerName = jo.optString("name")
                        playerRealm = jo.optString("realm")
                        // optBoolean defaults to false, so a reply without "new" counts as an
                        // existing player.
                        isNew = jo.optBoolean("new")
                    } catch (ex: JSONException) {
                        ex.printStackTrace()
                    }

                    // Unlike the local short-circuit, this check also requires a non-empty name
                    // before anything is persisted.
                    if (playerPublicKey.isNotEmpty() && playerPrivateKey.isNotEmpty() && playerRealm.isNotEmpty() && playerName.isNotEmpty()) {
                        setPrefString("SSAPI_PUBLIC_KEY", playerPublicKey)
                        setPrefString("SSAPI_PRIVATE_KEY", playerPrivateKey)
                        setPrefString("SSAPI_REALM", playerRealm)
                        setPrefString("SSAPI_PLAYER_INFO_NAME", playerName)
                        // Storing the Facebook user id is what lets the next call take the local
                        // short-circuit.
                        setPrefString("SSAPI_FACEBOOK_USERID", userId)
                        listener.onSSApiPlayerRegistered(true, isNew)
                    }
                    else {
                        listener.onSSApiPlayerRegistered(false, false)
                    }
                }
                else {
                    listener.onSSApiPlayerRegistered(false, false)
                }
            }
        })
        task.request()
    }

    /**
     * Follows the same sequence as playerRegisterToFacebook: local short-circuit, network check,
     * device id, then a POST to the kakao register path. It also sends sdkVer as "sdkver" and
     * stores the Kakao user id on success.
     */
    fun playerRegisterToKakao(realm: String, userId: String, accToken: String, clientId: String, sdkVer: String, listener: OnSSApiPlayerRegisterListener) {

        //
        // If Player already has Public & Private Key, then call success callback
        //
        val localPublicKey = getPrefString("SSAPI_PUBLIC_KEY", "")
        val localPrivateKey = getPrefString("SSAPI_PRIVATE_KEY", "")
        val localRealm = getPrefString("SSAPI_REALM", "")
        // Only a stored Kakao user id counts here; a stored Facebook id does not satisfy this
        // check.
        var localUserID = getPrefString("SSAPI_KAKAO_USERID", "")
        if (localPublicKey.isNotEmpty() && localPrivateKey.isNotEmpty() && localRealm.isNotEmpty() && localUserID.isNotEmpty()) {
            playerPublicKey = localPublicKey
            playerPrivateKey = localPrivateKey
            playerRealm = localRealm
            playerName = getPrefString("SSAPI_PLAYER_INFO_NAME", "")
            SSLog.d(LOG_TAG, "Already registered. Call listener with local data, user_id=" + playerName)
            listener.onSSApiPlayerRegistered(true, false)
            return
        }

        //
        // If network not available, then call fail callback
        //
        if (!SSPatcher.inst().isNetworkAvailable(application)) {
            // Unlike the Facebook variant, nothing is logged before reporting failure.
            listener.onSSApiPlayerRegistered(false, false)
            return
        }

        //
        // If device_id is not present, then generate one and save into local
        //
        var devId = getPrefString("SSAPI_DEVICE_ID", "")
        // Generates the device id on first use and persists it, so every later call shares it.
        if (devId.isEmpty()) {
            devId = SSUDID.getSSUDID(application.applicationContext)
            setPrefString("SSAPI_DEVICE_ID", devId)
        }

        //
        // Do HTTP request to Server
        //
        val requestData = ArrayList<NameValuePair>()
        var requestUrl = ""
        try {
            requestUrl = String.format("%s/player/connect/kakao/register/", apiUrl)
            requestData.add(BasicNameValuePair("realm", realm))
            requestData.add(BasicNameValuePair("user_id", userId))
            requestData.add(BasicNameValuePair("access_token", accToken))
            requestData.add(BasicNameValuePair("client_id", clientId))
            requestData.add(BasicNameValuePair("sdkver", sdkVer))
        }
        catch (e: Exception) {
            //
        }
        val task = HttpRequestTask()
        task.setParam(requestUrl, requestData, object : ResponseHandler {
            override fun handleResponse(httpOk: Boolean, response: String) {
                if (httpOk && response.isNotEmpty()) {
                    var isNew = false
                    try {
                        val jo = JSONObject(response)
                        playerPublicKey = jo.optString("public_key")
                        playerPrivateKey = jo.optString("private_key")
                        playerName = jo.optString("name")
                        playerRealm = jo.optString("realm")
                        isNew = jo.optBoolean("new")
                    } catch (ex: JSONException) {
                        ex.printStackTrace()
                    }

                    if (playerPublicKey.isNotEmpty() && playerPrivateKey.isNotEmpty() && playerRealm.isNotEmpty() && playerName.isNotEmpty()) {
                        setPrefString("SSAPI_PUBLIC_KEY", playerPublicKey)
                        setPrefString("SSAPI_PRIVATE_KEY", playerPrivateKey)
                        setPrefString("SSAPI_REALM", playerRealm)
                        setPrefString("SSAPI_PLAYER_INFO_NAME", playerName)
                        // Written under its own key, so Kakao and Facebook registrations never
                        // satisfy each other's short-circuit.
                        setPrefString("SSAPI_KAKAO_USERID", userId)
                        listener.onSSApiPlayerRegistered(true, isNew)
                    }
                    else {
                        listener.onSSApiPlayerRegistered(false, false)
                    }
                }
                else {
                    listener.onSSApiPlayerRegistered(false, false)
                }
            }
        })
        task.request()
    }

    /**
     * SharedPreferences.getString can return null, so the elvis operator turns null into defVal.
     * Callers treat "" and a missing key the same way.
     */
    private fun getPrefString(key: String, defVal: String = ""): String {
        return application.getSharedPreferences(DefaultPrefConf, Context.MODE_PRIVATE).getString(key, defVal) ?: defVal
    }

    /**
     * The contains check skips creating an editor when there is nothing to remove.
     */
    private fun clearPref(key: String) {
        val pref = application.getSharedPreferences(DefaultPrefConf, Context.MODE_PRIVATE)
        if (pref.contains(key)) {
            val editor = pref.edit()
            editor.remove(key)
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a following getPrefString already sees the removal.
            editor.apply()
        }
    }

    /**
     * Public, unlike getPrefString, so outside code can write into the same preferences file under
     * any key, SSAPI_* keys included.
     */
    fun setPrefString(key: String, value: String) {
        val editor = application.getSharedPreferences(DefaultPrefConf, Context.MODE_PRIVATE).edit()
        editor.putString(key, value)
        editor.apply()
    }

    /**
     *
     * Register player (user) to the API server and returns your corresponding player key.
     * You do not need to care whether the user is registered new user or not.
     * If the player is already registered locally, the listener is called with the local data.
     *
     * When the request finishes, the listener you put will be called.
     *
     * @param realm realm of the player
     * @param listener you can handle result of this code.
     *
     */
    fun playerRegister(realm: String, listener: OnSSApiPlayerRegisterListener) {

        // Assigned once, from the stored device id.
        val devId: String

        //
        // If Player already has Public & Private Key, then call success callback
        //
        val localPublicKey = getPrefString("SSAPI_PUBLIC_KEY", "")
        val localPrivateKey = getPrefString("SSAPI_PRIVATE_KEY", "")
        val localRealm = getPrefString("SSAPI_REALM", "")
        // Checks only keys and realm, not any connect user id. Keys stored by a Facebook or Kakao
        // registration therefore also make this method return local data without calling the
        // server.
        if (localPublicKey.isNotEmpty() && localPrivateKey.isNotEmpty() && localRealm.isNotEmpty()) {
            playerPublicKey = localPublicKey
            playerPrivateKey = localPrivateKey
            playerRealm = localRealm
            // The name may be "" if it was never stored; the short-circuit does not check it.
            playerName = getPrefString("SSAPI_PLAYER_INFO_NAME", "")
            SSLog.d(LOG_TAG, "Already registered. Call listener with local data, user_id=" + playerName)
            listener.onSSApiPlayerRegistered(true, false)
            return
        }

        //
        // If network not available, then call fail callback
        //
        if (!SSPatcher.inst().isNetworkAvailable(application)) {
            listener.onSSApiPlayerRegistered(false, false)
            return
        }

        //
        // If device_id is not present, then generate one and save into local
        //
        devId = getPrefString("SSAPI_DEVICE_ID", "")
        val deviceId: String = if (devId.isEmpty()) {
            val ctx = application.applicationContext
            val generatedId = SSUDID.getSSUDID(ctx)
            setPrefString("SSAPI_DEVICE_ID", generatedId)
            generatedId
        }
        else {
            devId
        }

        //
        // Do HTTP request to Server
        //
        val requestData = ArrayList<NameValuePair>()
        // Built outside the try, so only the two adds below are guarded.
        val requestUrl = String.format("%s/player/register/", apiUrl)
        try {
            requestData.add(BasicNameValuePair("realm", realm))
            // Only this register variant sends device_id. The connect variants send the provider's
            // user id and token instead.
            requestData.add(BasicNameValuePair("device_id", deviceId))
        }
        catch (ex : Exception) {
            //
        }
        val task = HttpRequestTask()
        task.setParam(requestUrl, requestData, object : ResponseHandler {
            override fun handleResponse(httpOk: Boolean, response: String) {
                // Success returns straight after the listener call. Every other outcome, including
                // a JSON error or an empty field, falls through to the single failure call at the
                // end.
                if (httpOk && response.isNotEmpty()) {
                    var isNew = false
                    try {
                        val jo = JSONObject(response)
                        playerPublicKey = jo.optString("public_key")
                        playerPrivateKey = jo.optString("private_key")
                        playerName = jo.optString("name")
                        playerRealm = jo.optString("realm")
                        isNew = jo.optBoolean("new")
                    } catch (ex: JSONException) {
                        ex.printStackTrace()
                    }

                    if (playerPublicKey.isNotEmpty() && playerPrivateKey.isNotEmpty() && playerRealm.isNotEmpty() && playerName.isNotEmpty()) {
                        setPrefString("SSAPI_PUBLIC_KEY", playerPublicKey)
                        setPrefString("SSAPI_PRIVATE_KEY", playerPrivateKey)
                        setPrefString("SSAPI_REALM", playerRealm)
                        setPrefString("SSAPI_PLAYER_INFO_NAME", playerName)
                        listener.onSSApiPlayerRegistered(true, isNew)
                        return
                    }
                }
                listener.onSSApiPlayerRegistered(false, false)
            }
        })
        task.request()
    }

    /**
     *
     * Unregister from Server
     *
     */
    fun playerUnRegister(realm: String, listener: OnSSApiPlayerUnRegisterListener) {
        // A network failure reports false without touching any stored data.
        if (!SSPatcher.inst().isNetworkAvailable(application)) {
            listener.onSSApiPlayerUnRegistered(false)
        } else {
            val requestUrl = String.format("%s/player/unregister/", apiUrl)
            val requestData = ArrayList<NameValuePair>()
            try {
                // Any exception while reading preferences or generating the id is caught below and
                // reported as false.
                var devId = getPrefString("SSAPI_DEVICE_ID", "")
                if (devId.isEmpty()) {
                    devId = SSUDID.getSSUDID(application.applicationContext)
                    setPrefString("SSAPI_DEVICE_ID", devId)
                }
                // Uses the in-memory private key. If none is loaded, the field is sent as an empty
                // string.
                requestData.add(BasicNameValuePair("private_key", playerPrivateKey))
                requestData.add(BasicNameValuePair("device_id", devId))

            } catch (e: Exception) {
                listener.onSSApiPlayerUnRegistered(false)
                return
            }
            val task = HttpRequestTask()
            task.setParam(requestUrl, requestData, object : ResponseHandler {
                override fun handleResponse(httpOk: Boolean, response: String) {
                    // Success depends only on the HTTP status; the response body is ignored.
                    if (httpOk) {
                        // Writes empty strings instead of removing the keys. Since lookups treat
                        // "" like a missing key, this stops every register short-circuit. The
                        // in-memory fields, the connect user ids and the device id are left
                        // unchanged.
                        setPrefString("SSAPI_PUBLIC_KEY", "")
                        setPrefString("SSAPI_PRIVATE_KEY", "")
                        setPrefString("SSAPI_REALM", "")
                        setPrefString("SSAPI_PLAYER_INFO_NAME", "")
                        listener.onSSApiPlayerUnRegistered(true)
                    } else {
                        listener.onSSApiPlayerUnRegistered(false)
                    }
                }
            })
            task.request()
        }
    }

    /**
     *
     * Clears META data on the API server, which is for logged-in player.
     * The information is in the server, not only in App.
     *
     * @param key META data key you want to clear
     * @param tag you can specify tag
     * @param listener handler called with the result
     *
     */
    fun playerClearMeta(key: String, tag: String, listener: OnSSApiPlayerClearMetaListener) {
        // A network failure is reported with the caller's tag, so the caller can match it to the
        // request.
        if (!SSPatcher.inst().isNetworkAvailable(application)) {
            listener.onSSApiPlayerClearMeta(false, tag)
            return
        }

        val requestData = ArrayList<NameValuePair>()
        requestData.add(BasicNameValuePair("private_key", playerPrivateKey))
        requestData.add(BasicNameValuePair("key", key))
        // The trim predicate drops every char up to ' ', control characters included. So " \t"
        // counts as blank and no _tag is sent, while " a " is sent untrimmed.
        if (tag.trim { it <= ' ' }.isNotEmpty()) {
            requestData.add(BasicNameValuePair("_tag", tag))
        }

        val requestUrl = String.format("%s/player/clear_meta/", apiUrl)
        val task = HttpRequestTask()
        // The handler is given the listener and the tag. The key is not passed on.
        task.setParam(requestUrl, requestData, PlayerClearMetaHandler(listener, tag))
        task.request()
    }

    /**
     *
     * Gets META data from the API server, which is for logged-in player.
     * The information is in the server, not only in App.
     *
     * @param key used for a query argument
     * @param listener handler called with the result
     *
     */
    fun playerGetMeta(key: String, listener: OnSSApiPlayerGetMetaListener) {
        // A network failure is reported as (false, null).
        if (!SSPatcher.inst().isNetworkAvailable(application)) {
            listener.onSSApiPlayerGetMeta(false, null)
            return
        }
        // The public key and the key are formatted straight into the query string as given. For
        // example, public key "P" and key "k" give "B/player/get_meta?public_key=P&key=k".
        val requestUrl = String.format("%s/player/get_meta?public_key=%s&key=%s", apiUrl, playerPublicKey, key)
        val task = HttpRequestTask()
        // Passes null as request data, unlike the form-list calls, and puts every parameter in the
        // URL.
        task.setParam(requestUrl, null, PlayerGetMetaHandler(listener))
        task.request()
    }

    /**
     *
     * Gets META data from the API server by Kakao connect id.
     *
     */
    fun playerGetMetaByKakaoId(userId: String, clientId: String, key: String, tag: String, listener: OnSSApiPlayerGetMetaByConnectIdListener) {

        // Identifies the player by the connect user id and client id, not by the stored keys, so
        // it works without a registered local player.
        if (!SSPatcher.inst().isNetworkAvailable(application)) {
            listener.onSSApiPlayerGetMetaByConnectId(false, null, tag)
            return
        }

        val requestUrl = String.format("%s/player/connect/kakao/meta/", apiUrl)
        val requestData = ArrayList<NameValuePair>()

        try {
            requestData.add(BasicNameValuePair("key", key))
            requestData.add(BasicNameValuePair("user_id", userId))
            requestData.add(BasicNameValuePair("client_id", clientId))

            // The same blank rule as playerClearMeta: _tag is added only when something other than
            // control characters or spaces remains.
            if (tag.trim { it <= ' ' }.isNotEmpty()) {
                requestData.add(BasicNameValuePair("_tag", tag))
            }
        }
        catch (e: Exception) {
            // The adds can throw only for an empty name, and every name here is a literal.
            listener.onSSApiPlayerGetMetaByConnectId(false, null, tag)
            return
        }

        val task = HttpRequestTask()
        task.setParam(requestUrl, requestData, PlayerGetMetaByKakaoIdHandler(listener, tag))
        task.request()
    }

    /**
     * Matches playerGetMetaByKakaoId except for the facebook meta path and its handler class.
     */
    fun playerGetMetaByFacebookId(userId: String, clientId: String, key: String, tag: String, listener: OnSSApiPlayerGetMetaByConnectIdListener) {

        if (!SSPatcher.inst().isNetworkAvailable(application)) {
            listener.onSSApiPlayerGetMetaByConnectId(false, null, tag)
            return
        }
        val requestUrl = String.format("%s/player/connect/facebook/meta/", apiUrl)
        val requestData = ArrayList<NameValuePair>()
        try {
            requestData.add(BasicNameValuePair("key", key))
            requestData.add(BasicNameValuePair("user_id", userId))
            requestData.add(BasicNameValuePair("client_id", clientId))

            if (tag.trim { it <= ' ' }.isNotEmpty()) {
                requestData.add(BasicNameValuePair("_tag", tag))
            }
        }
        catch (e : Exception) {
            listener.onSSApiPlayerGetMetaByConnectId(false, null, tag)
            return
        }

        val task = HttpRequestTask()
        task.setParam(requestUrl, requestData, PlayerGetMetaByFacebookIdHandler(listener, tag))
        task.request()
    }

    /**
     *
     * Sets META data on the API server, which is for logged-in player.
     * The information is in the server, not only in App.
     *
     * Besides the META data, this also sends "getkey", which is getKey or, when getKey
     * is blank, the same value as "key", and an optional "operator".
     *
     */
    fun playerSetMetaExtension(key: String, value: String, tag: String, getKey: String, oper: String, listener: OnSSApiPlayerSetMetaExtensionListener) {
        // Starts as key, so getkey always has a value even when getKey is blank.
        var requestGetKey = key
        if (!SSPatcher.inst().isNetworkAvailable(application)) {
            // A network failure reports a null object along with the caller's tag.
            listener.onSSApiPlayerSetMetaExtension(false, null, tag)
            return
        }
        val requestUrl = String.format("%s/player/set_meta/", apiUrl)
        val requestData = ArrayList<NameValuePair>()
        try {
            // value and key are always sent. _tag and operator are added only when non-blank.
            requestData.add(BasicNameValuePair("value", value))
            requestData.add(BasicNameValuePair("private_key", playerPrivateKey))
            requestData.add(BasicNameValuePair("key", key))

            if (tag.trim { it <= ' ' }.isNotEmpty()) {
                requestData.add(BasicNameValuePair("_tag", tag))
            }

            // getkey falls back to key when getKey is blank
            if (getKey.trim { it <= ' ' }.isNotEmpty()) {
                // For example, key "score" with getKey "  " sends getkey=score, while getKey
                // "best" sends getkey=best.
                requestGetKey = getKey
            }

            if (oper.trim { it <= ' ' }.isNotEmpty()) {
                requestData.add(BasicNameValuePair("operator", oper))
            }
            // Added last, after the fallback above has been resolved.
            requestData.add(BasicNameValuePair("getkey", requestGetKey))
        }
        catch (e: Exception) {
            listener.onSSApiPlayerSetMetaExtension(false, null, tag)
            return
        }
        val task = HttpRequestTask()
        // The handler receives the resolved getkey, not the raw getKey argument, so it sees
        // "score" in the example above.
        task.setParam(requestUrl, requestData, PlayerSetMetaExtensionHandler(requestGetKey, listener, tag))
        task.request()
    }

    /**
     *
     * Sets META data on the API server, which is for logged-in player.
     * The information is in the server, not only in App.
     *
     */
    fun playerSetMeta(key: String, value: String, listener: OnSSApiPlayerSetMetaListener) {
        // The same set_meta path as playerSetMetaExtension, but it sends only value, private_key
        // and key, and the listener gets a plain Boolean.
        if (!SSPatcher.inst().isNetworkAvailable(application)) {
            listener.onSSApiPlayerSetMeta(false)
            return
        }
        val requestUrl = String.format("%s/player/set_meta/", apiUrl)
        val requestData = ArrayList<NameValuePair>()
        try {
            requestData.add(BasicNameValuePair("value", value))
            requestData.add(BasicNameValuePair("private_key", playerPrivateKey))
            requestData.add(BasicNameValuePair("key", key))
        }
        catch (e: Exception) {
            listener.onSSApiPlayerSetMeta(false)
            return
        }

        val task = HttpRequestTask()
        task.setParam(requestUrl, requestData, PlayerSetMetaHandler(listener))
        task.request()
    }

    /**
     * Logs in with email and password. On success it replaces the in-memory keys, realm and name
     * and persists them, just as a registration does.
     */
    fun playerLogin(realm: String, email: String, password: String, listener: OnSSApiPlayerLoginListener) {
        if (!SSPatcher.inst().isNetworkAvailable(application)) {
            listener.onSSApiPlayerLoggedin(false)
            return
        }
        val requestData = ArrayList<NameValuePair>()
        val requestUrl = String.format("%s/player/login/", apiUrl)
        // The device id is resolved outside the try, so an exception here is not turned into a
        // listener call.
        var devId = getPrefString("SSAPI_DEVICE_ID", "")
        if (devId.isEmpty()) {
            devId = SSUDID.getSSUDID(application.applicationContext)
            setPrefString("SSAPI_DEVICE_ID", devId)
        }
        try {
            requestData.add(BasicNameValuePair("realm", realm))
            requestData.add(BasicNameValuePair("email", email))
            requestData.add(BasicNameValuePair("password", password))
            requestData.add(BasicNameValuePair("device_id", devId))

        } catch (e: Exception) {
            listener.onSSApiPlayerLoggedin(false)
            return
        }
        val task = HttpRequestTask()
        task.setParam(requestUrl, requestData, object : ResponseHandler {
            override fun handleResponse(httpOk: Boolean, response: String) {
                if (httpOk && response.isNotEmpty()) {
                    try {
                        val jo = JSONObject(response)
                        // Success depends on the server's "success" flag, not on non-empty fields.
                        // A reply with success=true but missing keys stores "" values, and the
                        // register short-circuits then treat the player as unregistered.
                        if (jo.optBoolean("success")) {
                            playerPublicKey = jo.optString("public_key")
                            playerPrivateKey = jo.optString("private_key")
                            playerRealm = jo.optString("realm")
                            playerName = jo.optString("name")

                            setPrefString("SSAPI_PUBLIC_KEY", playerPublicKey)
                            setPrefString("SSAPI_PRIVATE_KEY", playerPrivateKey)
                            setPrefString("SSAPI_REALM", playerRealm)
                            setPrefString("SSAPI_PLAYER_INFO_NAME", playerName)

                            listener.onSSApiPlayerLoggedin(true)
                            return
                        } else {
                            // On a false flag the server message is only logged; the listener
                            // still receives a plain false.
                            val msg = jo.optString("message")
                            SSLog.e("SSAPI", msg)
                        }
                    } catch (e: Exception) {
                    }
                    listener.onSSApiPlayerLoggedin(false)
                } else {
                    listener.onSSApiPlayerLoggedin(false)
                }
            }
        })
        task.request()
    }

    /**
     * Sends all seven arguments unchanged as form fields. No player key goes with them, so the
     * player is identified only by userId and clientId.
     */
    fun connectKakaoSendPayment(userId: String, clientId: String, platform: String, os: String,
                                price: String, currency: String, countryIso: String,
                                listener: OnSSApiConnectKakaoSendPaymentListener) {
        if (!SSPatcher.inst().isNetworkAvailable(application)) {
            listener.onSSApiConnectkakaoSendPayment(false)
            return
        }
        val requestUrl = String.format("%s/player/connect/kakao/payment/", apiUrl)
        val requestData = ArrayList<NameValuePair>()
        try {
            requestData.add(BasicNameValuePair("user_id", userId))
            requestData.add(BasicNameValuePair("client_id", clientId))
            requestData.add(BasicNameValuePair("platform", platform))
            requestData.add(BasicNameValuePair("os", os))
            requestData.add(BasicNameValuePair("price", price))
            requestData.add(BasicNameValuePair("currency", currency))
            requestData.add(BasicNameValuePair("country_iso", countryIso))

        } catch (e: Exception) {
            listener.onSSApiConnectkakaoSendPayment(false)
            return
        }
        val task = HttpRequestTask()
        task.setParam(requestUrl, requestData, ConnectKakaoSendPaymentHandler(listener))
        task.request()
    }

    /**
     * Parses name and email into memory and then passes the raw response string, not the parsed
     * object, to the listener.
     */
    fun playerGetInfo(listener: OnSSApiPlayerGetInfoListener) {
        if (!SSPatcher.inst().isNetworkAvailable(application)) {
            listener.onSSApiPlayerGetInfo(false, null)
            return
        }

        //
        // do HTTP request to Server
        //
        val requestUrl = String.format("%s/player/get_info?public_key=%s", apiUrl, playerPublicKey)

        val task = HttpRequestTask()
        task.setParam(requestUrl, null, object : ResponseHandler {
            override fun handleResponse(httpOk: Boolean, response: String) {

                if (httpOk && response.isNotEmpty()) {
                    try {
                        val jo = JSONObject(response)
                        // optString yields "" when a key is missing, so a reply without "name"
                        // empties playerName in memory. Preferences are not touched.
                        playerName = jo.optString("name")
                        playerEmail = jo.optString("email")
                        listener.onSSApiPlayerGetInfo(true, response)
                        return
                    }
                    catch (e: Exception) {
                        //
                    }
                }
                listener.onSSApiPlayerGetInfo(false, null)
            }
        })
        task.request()
    }

    /**
     * Empty arguments are left out of the request, so an empty string means "leave unchanged" and
     * cannot be used to clear a value on the server.
     */
    fun playerSetInfo(name: String, email: String, pw: String, oldpw: String, listener: OnSSApiPlayerSetInfoListener) {

        if (!SSPatcher.inst().isNetworkAvailable(application)) {
            // Only this listener receives a message on failure: "network error" here, "error" for
            // a bad or unexplained reply, or the server's own message.
            listener.onSSApiPlayerSetInfo(false, "network error")
            return
        }

        val requestUrl = String.format("%s/player/set_info/", apiUrl)
        val requestData = ArrayList<NameValuePair>()

        // private_key is always sent and identifies whose info changes.
        requestData.add(BasicNameValuePair("private_key", playerPrivateKey))
        if (name.isNotEmpty()) {
            requestData.add(BasicNameValuePair("name", name))
        }
        if (email.isNotEmpty()) {
            requestData.add(BasicNameValuePair("email", email))
        }
        if (pw.isNotEmpty()) {
            requestData.add(BasicNameValuePair("password", pw))
        }
        if (oldpw.isNotEmpty()) {
            requestData.add(BasicNameValuePair("old_password", oldpw))
        }
        val task = HttpRequestTask()
        task.setParam(requestUrl, requestData, object : ResponseHandler {
            override fun handleResponse(httpOk: Boolean, response: String) {

                if (httpOk && response.isNotEmpty()) {
                    try {
                        val jo = JSONObject(response)
                        // The default of false makes a reply without "success" a failure.
                        if (jo.optBoolean("success", false)) {
                            // Only non-empty new values are copied into memory, matching what was
                            // sent. Nothing is persisted.
                            if (name.isNotEmpty()) {
                                playerName = name
                            }
                            if (email.isNotEmpty()) {
                                playerEmail = email
                            }
                            listener.onSSApiPlayerSetInfo(true, "")
                            return
                        }
                        // isNull is true both for a missing key and for a JSON null, so getString
                        // here is reached only when a message is present.
                        if (!jo.isNull("message")) {
                            val failMessage = jo.getString("message")
                            listener.onSSApiPlayerSetInfo(false, failMessage)
                            return
                        }
                    } catch (e: Exception) {
                        //
                    }
                }
                // Reached for an HTTP failure, an empty body, a parse error, or success=false with
                // no message.
                listener.onSSApiPlayerSetInfo(false, "error")
            }
        })
        task.request()
    }

    /**
     * The key is part of the path, with no trailing slash. For example, key "visits" gives
     * "B/counter/visits".
     */
    fun counterDetailGet(key: String, listener: OnSSApiCounterDetailGetListener) {

        if (!SSPatcher.inst().isNetworkAvailable(application)) {
            listener.onSSApiCounterDetailGet(false, key, null)
            return
        }

        // No player key is sent, so counters are addressed only by key.
        val requestUrl = String.format("%s/counter/%s", apiUrl, key)
        val task = HttpRequestTask()
        task.setParam(requestUrl, null, CounterDetailGetHandler(listener, key))
        task.request()
    }

    fun counterDetailSet(key: String, value: Int, title: String, password: String,
                         listener: OnSSApiCounterDetailSetListener) {

        if (!SSPatcher.inst().isNetworkAvailable(application)) {
            listener.onSSApiCounterDetailSet(false, key, null)
            return
        }

        // The same URL as counterDetailGet. The presence of form data is what separates set from
        // get here.
        val requestUrl = String.format("%s/counter/%s", apiUrl, key)
        val requestData = ArrayList<NameValuePair>()
        // Locale.US keeps the digits ASCII whatever the device locale is; for example, 42 becomes
        // "42".
        requestData.add(BasicNameValuePair("value", String.format(Locale.US, "%d", value)))

        // title and password are sent only when non-empty.
        if (title.isNotEmpty()) {
            requestData.add(BasicNameValuePair("title", title))
        }

        if (password.isNotEmpty()) {
            requestData.add(BasicNameValuePair("password", password))
        }

        val task = HttpRequestTask()
        task.setParam(requestUrl, requestData, CounterDetailSetHandler(listener, key))
        task.request()
    }

    /**
     * Asks the server about one event for the current public key. The listener gets a count, which
     * is 0 on network failure.
     */
    fun eventCheck(eventId: Int, listener: OnSSApiEventCheckListener) {

        if (!SSPatcher.inst().isNetworkAvailable(application)) {
            listener.onSSApiEventCheck(false, 0)
            return
        }

        // Locale.US keeps %d as ASCII digits; for example, event 7 gives
        // "B/event/check/7/?public_key=P".
        val requestUrl = String.format(Locale.US, "%s/event/check/%d/?public_key=%s", apiUrl, eventId, playerPublicKey)
        val task = HttpRequestTask()
        task.setParam(requestUrl, null, EventCheckHandler(listener))
        task.request()
    }

    /**
     * POSTs an event application for the current player, optionally naming another player by
     * public key or name key.
     */
    fun recommendEventApply(eventId: Int, forPublicKey: String, forNameKey: String, listener: OnSSApiEventApplyListener) {

        if (!SSPatcher.inst().isNetworkAvailable(application)) {
            listener.onSSApiEventApplied(false, 0)
            return
        }

        val requestUrl = String.format("%s/event/apply/", apiUrl)
        val requestData = ArrayList<NameValuePair>()
        val tz = TimeZone.getDefault()
        // rawOffset is in milliseconds and leaves out daylight saving, so it is divided into
        // seconds. For example, UTC+9 gives 32400000/1000 = 32400.
        val tzOffset = tz.rawOffset / 1000
        // %+d always prints a sign: 32400 becomes "+32400", UTC-5 becomes "-18000", and UTC
        // becomes "+0".
        val tzOffsetStr = String.format(Locale.US, "%+d", tzOffset)
        requestData.add(BasicNameValuePair("tz_offset", tzOffsetStr))
        requestData.add(BasicNameValuePair("private_key", playerPrivateKey))
        requestData.add(BasicNameValuePair("event_id", String.format(Locale.US, "%d", eventId)))

        // The optional recommendation targets are sent only when non-empty.
        if (forPublicKey.isNotEmpty()) {
            requestData.add(BasicNameValuePair("for_public_key", forPublicKey))
        }

        if (forNameKey.isNotEmpty()) {
            requestData.add(BasicNameValuePair("for_name_key", forNameKey))
        }

        val task = HttpRequestTask()
        task.setParam(requestUrl, requestData, RecommendEventApplyHandler(listener))
        task.request()
    }

    /**
     * Lists events for the current public key and realm. The time-zone offset is sent so the
     * server can use the device's standard offset.
     */
    fun eventList(showAll: Boolean, listener: OnSSApiEventListListener) {

        val patcher = SSPatcher.inst()
        if (!patcher.isNetworkAvailable(application)) {
            listener.onSSApiEventList(false, null)
            return
        }

        val tz = TimeZone.getDefault()
        // Same seconds conversion as recommendEventApply, with daylight saving left out.
        val tzOffset = tz.rawOffset / 1000
        val tzOffsetStr = String.format(Locale.US, "%+d", tzOffset)

        // showAll.toString() gives "true" or "false". All values are formatted into the query as
        // they stand.
        val requestUrl = String.format("%s/event/?public_key=%s&realm=%s&tz_offset=%s&all=%s", apiUrl, playerPublicKey, playerRealm, tzOffsetStr, showAll.toString())

        val task = HttpRequestTask()
        task.setParam(requestUrl, null, EventListHandler(listener))
        task.request()
    }

    /**
     * Applies to an event like recommendEventApply does, but sends everything in the query string,
     * including the private key, and has no recommendation targets.
     */
    fun eventApplyByEventId(eventId: Int, listener: OnSSApiEventApplyListener) {

        if (!SSPatcher.inst().isNetworkAvailable(application)) {
            listener.onSSApiEventApplied(false, 0)
            return
        }

        val tz = TimeZone.getDefault()
        val tzOffset = tz.rawOffset / 1000
        val tzOffsetStr = String.format(Locale.US, "%+d", tzOffset)
        // Locale.US keeps event_id ASCII; for example, event 3 at UTC+9 gives
        // "...&event_id=3&tz_offset=+32400".
        val requestUrl = String.format(Locale.US, "%s/event/apply/?private_key=%s&event_id=%d&tz_offset=%s", apiUrl, playerPrivateKey, eventId, tzOffsetStr)
        val task = HttpRequestTask()
        task.setParam(requestUrl, null, EventApplyByEventIdHandler(listener))
        task.request()
    }

    /**
     * Chooses between two fixed base URLs and overwrites any value set by setUrl. Calling it with
     * false also replaces a custom URL.
     */
    fun setTestUrl(status: Boolean) {
        apiUrl = if (status) "https://api-beta.gameservice.example" else "https://api.gameservice.example"
    }

    /**
     * succ is true for both a local and a server registration. isNew is true only when the server
     * reply says "new".
     */
    interface OnSSApiPlayerRegisterListener {
        fun onSSApiPlayerRegistered(succ: Boolean, isNew: Boolean)
    }


    /**
     * Reports the HTTP outcome only; the reply body is never examined.
     */
    interface OnSSApiPlayerUnRegisterListener {
        fun onSSApiPlayerUnRegistered(succ: Boolean)
    }

    interface OnSSApiPlayerGetMetaListener {
        fun onSSApiPlayerGetMeta(succ: Boolean, obj: Any?)
    }

    interface OnSSApiPlayerSetMetaListener {
        fun onSSApiPlayerSetMeta(succ: Boolean)
    }

    interface OnSSApiPlayerClearMetaListener {
        fun onSSApiPlayerClearMeta(succ: Boolean, tag: String)
    }

    interface OnSSApiConnectKakaoSendPaymentListener {
        fun onSSApiConnectkakaoSendPayment(succ: Boolean)
    }

    interface OnSSApiPlayerSetMetaExtensionListener {
        fun onSSApiPlayerSetMetaExtension(succ: Boolean, obj: Any?, tag: String)
    }

    /**
     * On success obj is the raw JSON response String; on failure it is null.
     */
    interface OnSSApiPlayerGetInfoListener {
        fun onSSApiPlayerGetInfo(succ: Boolean, obj: Any?)
    }

    /**
     * failMessage is "" on success and never null.
     */
    interface OnSSApiPlayerSetInfoListener {
        fun onSSApiPlayerSetInfo(succ: Boolean, failMessage: String)
    }

    interface OnSSApiPlayerLoginListener {
        fun onSSApiPlayerLoggedin(succ: Boolean)
    }

    interface OnSSApiCounterDetailGetListener {
        fun onSSApiCounterDetailGet(succ: Boolean, key: String, obj: Any?)
    }

    interface OnSSApiCounterDetailSetListener {
        fun onSSApiCounterDetailSet(succ: Boolean, key: String, obj: Any?)
    }

    /**
     * count is 0 whenever the call fails before a request is sent.
     */
    interface OnSSApiEventCheckListener {
        fun onSSApiEventCheck(succ: Boolean, count: Int)
    }

    interface OnSSApiEventListListener {
        fun onSSApiEventList(succ: Boolean, obj: Any?)
    }

    interface OnSSApiEventApplyListener {
        fun onSSApiEventApplied(succ: Boolean, count: Int)
    }

    interface OnSSApiPlayerGetMetaByConnectIdListener {
        fun onSSApiPlayerGetMetaByConnectId(succ: Boolean, obj: Any?, tag: String)
    }

    /**
     * Implemented here by anonymous objects and named handler classes. httpOk and response are
     * what each of them branches on.
     */
    interface ResponseHandler {
        fun handleResponse(httpOk: Boolean, response: String)
    }

    /**
     * One form field of a request. Lists of these are handed to HttpRequestTask.setParam.
     */
    interface NameValuePair {
        val name: String
        val value: String
    }

    /**
     * Rejects an empty name with IllegalArgumentException but accepts an empty value, so optional
     * fields sent as "" still reach the server.
     */
    private class BasicNameValuePair(n: String, v: String) : NameValuePair {

        override val name: String
        override val value: String

        init {
            if (TextUtils.isEmpty(n)) {
                throw IllegalArgumentException("Name must not be null")
            }
            this.name = n
            this.value = v
        }
    }

    /**
     * Hands the task to HttpRequestTaskRequest, which is given the task's URL, data and handler as
     * they stand when request() runs.
     */
    private fun requestTask(task: HttpRequestTask) = HttpRequestTaskRequest(task).request()

    /**
     * Holds one request's parameters between setParam and request. Each call in SSApi builds a
     * fresh task and uses it once.
     */
    inner class HttpRequestTask {
        // null means no form data; the GET-style calls pass null and put their parameters in the
        // URL.
        var requestData: List<NameValuePair>? = null
        var responseHandler: ResponseHandler? = null
        // Stays "" unless setParam runs first.
        var requestUrl: String = ""

        // Must be called before request(). The list is stored by reference, so changing it
        // afterwards changes what is sent.
        fun setParam(url: String, data: List<NameValuePair>?, handler: ResponseHandler) {
            this.requestData = data
            this.requestUrl = url
            this.responseHandler = handler
        }

        // Returns at once. The work runs in a coroutine launched on GlobalScope, so it is not tied
        // to any lifecycle, and the Deferred that async returns is not kept.
        fun request() {
            GlobalScope.async {
                requestTask(this@HttpRequestTask)
            }
        }

    }
}
