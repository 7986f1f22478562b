/*
 * Holds board request parameters as trimmed string entries and turns them into the board page URL.
 * Fluent setters store entries under fixed keys, while the result listener and the writing flag
 * live in fields. makeURL puts url, boardset_uid and board_uid in the path and adds /write when
 * writing. makeURLParameters builds the query from a copy of the entries plus OS and app version
 * values. Every insertion, including putAll and the Uri and JSONObject loaders, passes through the
 * trimming put.
 */
package kr.co.sysavan.ssboard

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * SSBoard의 요청에 필요한 파라미터들을 설정함.
 */
class SSBoardRequestConfig : HashMap<String, String>() {
    /**
     * Every new config starts with the default server address, which setUrl or a later url entry
     * replaces.
     */
    init {
        setUrl(DEFAULT_URL)
    }

    // App - CMS_ID에 해당하는 값을 설정해야함.
    fun setAppId(cmsId: String): SSBoardRequestConfig { put(APP_ID_KEY, cmsId); return this }

    // Board 준비되어 있는 실제보드의 Set UID
    fun setBoardsetUid(boardsetUid: String): SSBoardRequestConfig { put(BOARDSET_UID_KEY, boardsetUid); return this }

    // 실제보드에서 특정 보드를 지정하는 보드 식별자
    fun setBoardUid(boardUid: String): SSBoardRequestConfig { put(BOARD_UID_KEY, boardUid); return this }

    // 보드 제목
    // 필요에 따라 setting 해도 되고, 아니여도 됨..
    fun setBoardTitle(title: String): SSBoardRequestConfig { put(BOARD_TITLE_KEY, title); return this }

    // 보드 이미지 주소
    // 필요에 따라 setting 해도 되고, 아니여도 됨..
    fun setBoardImageUrl(imageUrl: String): SSBoardRequestConfig { put(BOARD_IMAGE_URL_KEY, imageUrl); return this }

    // 해당 보드에서 배정될 유저의 이름
    fun setUserName(name: String): SSBoardRequestConfig { put(USER_NAME_KEY, name); return this }

    // 해당 보드에서 배정될 유저의 title (ex: 전교수석)
    fun setUserTitle(title: String): SSBoardRequestConfig { put(USER_TITLE_KEY, title); return this }

    // 해당 보드에서 배정될 유저의 이미지 주소
    fun setUserProfileImageUrl(url: String): SSBoardRequestConfig { put(USER_PROFILE_IMAGE_URL_KEY, url); return this }

    // Board Server Address
    fun setUrl(url: String): SSBoardRequestConfig { put(URL_KEY, url); return this }

    // App Version
    // 호출하는 App 버전
    fun setAppVer(appVer: String): SSBoardRequestConfig { put(APP_VER_KEY, appVer); return this }

    // player Key
    fun setPlayerKey(playerKey: String): SSBoardRequestConfig { put(PLAYER_KEY, playerKey); return this }

    // 요청을 완료한 후 결과에 대해 보는 형식
    var boardResultListener: SSBoardResultListener? = null
    /**
     * Kept as a field, not a map entry; the dialog's onDismiss calls its onClose.
     */
    fun setRegisterResultListener(resultListener: SSBoardResultListener): SSBoardRequestConfig { boardResultListener = resultListener; return this }

    /**
     * When set, makeURL adds /write after the board uid.
     */
    private var isForWriting = false // 글쓰기일때 true로 변함.

    fun setForWriting(): SSBoardRequestConfig { isForWriting = true; return this }

    private fun assertContains(key: String) {
        check(containsKey(key)) { "$key is not set" }
    }

    /**
     * Example: url U, boardset_uid S, board_uid B, with writing on, gives U/S/B/write?query.
     */
    fun makeURL(context: Context): String {
        return String.format("%s/%s/%s%s?%s", get(URL_KEY), get(BOARDSET_UID_KEY), get(BOARD_UID_KEY), if (isForWriting) "/write" else "", makeURLParameters(context))
    }

    fun makeURLParameters(context: Context): String {
        // Works on a copy, so the os, os_ver and app_ver values added below never enter this
        // config.
        val params = HashMap<String, String>(this)

        // OS 설정
        params[OS_KEY] = OS_VALUE
        params[OS_VER_KEY] = OS_VER_VALUE

        // App VER 설정
        if (!params.containsKey(APP_VER_KEY)) {
            try {
                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                val appVerName = pInfo.versionName
                params[APP_VER_KEY] = appVerName
            } catch (e: Exception) {
                Log.e("ssboard", "", e)
            }
        }

        // URL 인코딩하면서 루틴을 통해 String을 만듬.
        val queryParams = StringBuilder()
        // Keys already used in the path, plus overview and overwriteuseragent, are left out,
        // matched ignoring case. Each key and value is UTF-8 form-encoded, so {a=1, b=x y} gives
        // &a=1&b=x+y, in HashMap iteration order, which is not fixed.
        for ((key, value) in params.entries) {
            if (URL_KEY.equals(key, ignoreCase = true) || OVERVIEWMODE_KEY.equals(key, ignoreCase = true) || BOARDSET_UID_KEY.equals(key, ignoreCase = true) || BOARD_UID_KEY.equals(key, ignoreCase = true) || OVERWRITEUSERAGENT_KEY.equals(key, ignoreCase = true)) continue
            try {
                queryParams.append("&").append(String.format("%s=%s", URLEncoder.encode(key, "utf-8"), URLEncoder.encode(value, "utf-8")))
            } catch (e: Exception) {
                Log.e("ssboard", "", e)
            }
        }

        // 처음인 경우 & 하지 않음.
        var query = queryParams.toString()
        // Drops the single leading &, giving a=1&b=x+y. If no entries remain, the result is an
        // empty string.
        if (query.startsWith("&")) {
            query = query.substring(1)
        }

        return query
    }

    /**
     * Only map entries are written, as string values, so the listener and the writing flag are
     * lost.
     */
    fun toJSONString(): String {
        return JSONObject(this).toString()
    }

    /**
     * Each parameter name adds its first value; names whose value comes back null are skipped.
     */
    fun put(uri: Uri) {
        for (k in uri.queryParameterNames) {
            val v = uri.getQueryParameter(k)
            v?.let {  put(k, it) }
        }
    }

    /**
     * optString turns non-string values into text, and each pair is then trimmed by put.
     */
    fun put(obj: JSONObject) {
        val iter: Iterator<String> = obj.keys()
        while (iter.hasNext()) {
            val key = iter.next()
            val value = obj.optString(key, "")

            put(key, value)
        }
    }

    // key와 value의 앞뒤 공백을 제거하고 저장함.
    override fun put(key: String, value: String): String? {
        // Trims both ends of the key and the value past chars at or below space, which covers
        // ASCII controls. Example: for key "  a b ", start moves from 0 to 2 and end from 5 to 4,
        // so "a b" is stored. An all-blank string leaves start past end and stores an empty
        // string. Returns the previous value under the trimmed key.
        var start = 0
        var end = key.length - 1
        var startFound = false
        var endFound = false

        // Each pass moves start until it reaches a char above space, then moves end the same way.
        // The loop stops once both are found or they cross.
        while (true) {
            if (start > end) break
            if (!startFound) {
                if (key[start] > ' ') {
                    startFound = true
                } else {
                    start++
                }
                continue
            }

            if (!endFound) {
                if (key[end] > ' ') {
                    endFound = true
                } else {
                    end--
                }
                continue
            }

            break
        }

        val realkey = key.subSequence(start, end + 1).toString()

        startFound = false
        endFound = false
        start = 0
        end = value.length - 1

        while (true) {
            if (start > end) break
            if (!startFound) {
                if (value[start] > ' ') {
                    startFound = true
                } else {
                    start++
                }
                continue
            }

            if (!endFound) {
                if (value[end] > ' ') {
                    endFound = true
                } else {
                    end--
                }
                continue
            }

            break
        }

        return super.put(realkey, value.subSequence(start, end + 1).toString())
    }

    /**
     * Sends each entry through the trimming put instead of HashMap's own bulk insert.
     */
    override fun putAll(from: Map<out String, String>) {
        for ((key, value) in from.entries) {
            put(key, value)
        }
    }

    companion object {
        const val URL_KEY: String = "url"
        const val PLAYER_KEY: String = "player_key"
        const val APP_ID_KEY: String = "app_id"
        const val APP_VER_KEY: String = "app_ver"
        const val OS_KEY: String = "os"
        const val OS_VER_KEY: String = "os_ver"
        const val OS_VALUE: String = "android"
        private val OS_VER_VALUE: String = Build.VERSION.SDK_INT.toString()
        const val BOARDSET_UID_KEY: String = "boardset_uid"
        const val BOARD_UID_KEY: String = "board_uid"
        const val BOARD_TITLE_KEY: String = "board_title"
        const val BOARD_IMAGE_URL_KEY: String = "board_image_url"
        const val USER_NAME_KEY: String = "name"
        const val USER_TITLE_KEY: String = "title"
        const val USER_PROFILE_IMAGE_URL_KEY: String = "image_url"
        const val OVERVIEWMODE_KEY: String = "overview"
        const val OVERWRITEUSERAGENT_KEY: String = "overwriteuseragent"

        const val USER_AGENT: String = "SSBoard_aos"
        const val DEFAULT_URL: String = "https://forum.service.example/"
        const val BOARD_PROTOCOL_VER: Int = 1

        private fun getQueryParameterNames(uri: Uri): Set<String> {
            val names: MutableSet<String> = LinkedHashSet<String>()
            if (uri.isOpaque) {
                return names
            }

            val query: String? = uri.encodedQuery
            if (query != null) {
                val seen: MutableSet<String> = LinkedHashSet<String>()
                var start = 0
                do {
                    var next = query.indexOf('&', start)
                    val end = if (next == -1) query.length else next

                    var separator = query.indexOf('=', start)
                    if (separator > end || separator == -1) {
                        separator = end
                    }

                    val name = query.substring(start, separator)

                    try {
                        seen.add(URLDecoder.decode(name, "utf-8"))
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    }

                    start = end + 1
                } while (start < query.length)
                names.addAll(seen)
            }

            return names
        }
    }
}
