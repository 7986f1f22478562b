/*
 * Client for a video service: it builds GET URLs under a base URL that can be changed, sends them
 * through SSServiceApi.createHttpRequestTask, and parses the JSON replies. Results go to listener
 * interfaces as either a SignedUrlInfo list or geo-IP values. initialize must run before any
 * request, because requests read the companion's lateinit context. inst hands out one lazily
 * created instance. Signed-URL parsing accepts two reply shapes, one with an episode_files array
 * and one with a single signed_url.
 */
package kr.co.sysavan.ssserviceapi

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import org.json.JSONException
import org.json.JSONObject

class SSSApiVid {
    companion object {
        const val SSSAPI_VID_URL = "https://vid.service.example"
        private const val TAG = "sssapi_vid"
        private const val SSSAPI_VID_FOR_ANDROID_VERSION = 1

        internal lateinit var instance: SSSApiVid

        /**
         * Holds the application context taken from the argument, not the caller's own context, so
         * later calls passing other contexts have no effect.
         */
        @SuppressLint("StaticFieldLeak")
        internal lateinit var context: Context

        @Synchronized
        fun initialize(c: Context) {
            // Only the first call initializes; later calls skip the version check too.
            if (!::context.isInitialized) {
                context = c.applicationContext
                SSServiceApi.initialize(context)

                // compare version
                if (SSServiceApi.getLastVersionSSSApiForAndroid("vid") < SSSAPI_VID_FOR_ANDROID_VERSION) {
                    SSServiceApi.setLastVersionSSSApiForAndroid(
                        "vid",
                        SSSAPI_VID_FOR_ANDROID_VERSION
                    )
                }
            }
        }

        /**
         * Synchronized so that concurrent first calls still create a single instance.
         */
        @Synchronized
        fun inst(): SSSApiVid {
            if (!::instance.isInitialized) {
                instance = SSSApiVid()
            }
            return instance
        }

        /**
         * isNull is true for a missing key as well as for JSON null, so a reply without
         * episode_files is not treated as the new shape.
         */
        private fun isNewSignedUrl(response: JSONObject): Boolean {
            return !response.isNull("episode_files")
        }

        private fun isOldSignedUrl(response: JSONObject): Boolean {
            return !response.isNull("signed_url")
        }

        @Throws(JSONException::class)
        fun getSignedUrlArrayListInfo(response: String): ArrayList<SignedUrlInfo> {
            val res = JSONObject(response)
            return getSignedUrlArrayListInfo(res)
        }

        @Throws(JSONException::class)
        fun getSignedUrlArrayListInfo(res: JSONObject): ArrayList<SignedUrlInfo> {
            val signedUrl = ArrayList<SignedUrlInfo>()
            if (isNewSignedUrl(res)) {
                val episodeFilesJsonArray = res.getJSONArray("episode_files")
                val len = episodeFilesJsonArray.length()
                for (i in 0 until len) {
                    val episodeFiles = episodeFilesJsonArray.getJSONObject(i)
                    signedUrl.add(
                        SignedUrlInfo(
                            episodeFiles.getString("url"),
                            episodeFiles.getString("key"),
                            episodeFiles.getBoolean("default"),
                            episodeFiles.getDouble("mb_per_min")
                        )
                    )
                }
            } else if (isOldSignedUrl(res)) {
                signedUrl.add(
                    SignedUrlInfo(
                        res.getString("signed_url"),
                        res.getString("key"),
                        true,
                        0.0
                    )
                )
            }
            return signedUrl
        }
    }

    /**
     * Read at the start of every request; if it does not parse as an HTTP URL, the request is
     * skipped and the listener is never called.
     */
    private var apiUrl: String = SSSAPI_VID_URL


    @Synchronized
    fun setUrl(url: String) {
        apiUrl = url
    }

    /**
     * quality carries mb_per_min from the new reply shape, or 0.0 for the old shape.
     */
    class SignedUrlInfo(@JvmField var url: String, @JvmField var key: String, @JvmField var isDefault: Boolean, @JvmField var quality: Double)

    class OldSignedUrlParam(val category: String,
                            val groupId: String,
                            val lang: String,
                            val seasonNo: String,
                            val episodeNo: String,
                            val device: String) {
        /**
         * Sets device to "", which vidSignedUrl treats as "send no device parameter".
         */
        constructor(category: String,
                    groupId: String,
                    lang: String,
                    seasonNo: String,
                    episodeNo: String)
                : this(category, groupId, lang, seasonNo, episodeNo, "")
    }

    @Deprecated("")
    fun vidSignedUrl(param: OldSignedUrlParam, listener: OnSSSApiVidSignedUrlListener) {
        val url = apiUrl.toHttpUrlOrNull()
        url?.let {
            // Make a GET request
            val urlBuilder = it.newBuilder()
            // Produces <base>/episode/url?category=…&group_id=…; the path segments are appended as
            // is, while the query values are percent-encoded.
            urlBuilder.addEncodedPathSegment("episode")
                .addEncodedPathSegment("url")
                .addQueryParameter("category", param.category)
                .addQueryParameter("group_id", param.groupId)
                .addQueryParameter("lang", param.lang)
                .addQueryParameter("season_no", param.seasonNo)
                .addQueryParameter("episode_no", param.episodeNo)
            if (!TextUtils.isEmpty(param.device)) {
                urlBuilder.addQueryParameter("device", param.device)
            }
            val getUrl = urlBuilder.build().toString()
            SSServiceApi.createHttpRequestTask(context, getUrl, null, object : SSSApiHttpRequestTask.ResponseHandler {
                override fun handleResponse(httpOk: Boolean, response: String?) {
                    // The listener gets null on HTTP failure or a parse error, and an empty list
                    // when the reply has neither signed-URL key.
                    if (httpOk && response!=null) {
                        try {
                            val urls : ArrayList<SignedUrlInfo> = getSignedUrlArrayListInfo(response)
                            listener.onSSSApiVidSignedUrl(urls)
                        } catch (e: Exception) {
                            listener.onSSSApiVidSignedUrl(null)
                        }

                    } else {
                        listener.onSSSApiVidSignedUrl(null)
                    }
                }
            })
        }
    }

    fun vidSignedUrl(uid : String?, listener: OnSSSApiVidSignedUrlListener) {
        val url = apiUrl.toHttpUrlOrNull()
        url?.let {
            // Make a GET request
            val urlBuilder = it.newBuilder()
            urlBuilder.addEncodedPathSegment("episode")
                .addEncodedPathSegment("url")
                .addQueryParameter("uid", uid)

            val getUrl = urlBuilder.build().toString()
            SSServiceApi.createHttpRequestTask(context, getUrl, null, object : SSSApiHttpRequestTask.ResponseHandler {
                override fun handleResponse(httpOk: Boolean, response: String?) {
                    if (httpOk && response!=null) {
                        try {
                            val urls : ArrayList<SignedUrlInfo> = getSignedUrlArrayListInfo(response)
                            listener.onSSSApiVidSignedUrl(urls)
                        } catch (e: Exception) {
                            listener.onSSSApiVidSignedUrl(null)
                        }

                    } else {
                        listener.onSSSApiVidSignedUrl(null)
                    }
                }
            })
        }
    }

    interface OnSSSApiVidSignedUrlListener {
        fun onSSSApiVidSignedUrl(signedUrls: ArrayList<SignedUrlInfo>?)
    }

    interface OnSSSApiVidGeoIpListener {
        fun onSSSApiVidGeoIp(succ: Boolean, ip: String, country: String)
    }

    /**
     * Delegates with an empty ip, so the request goes out with no ip parameter.
     */
    fun vidRequestGeoIp(listener: OnSSSApiVidGeoIpListener) {
        vidRequestGeoIp("", listener)
    }

    fun vidRequestGeoIp(ip: String, listener: OnSSSApiVidGeoIpListener) {
        val url = apiUrl.toHttpUrlOrNull()
        url?.let {
            // Make a GET request
            val urlBuilder = it.newBuilder()
            urlBuilder.addEncodedPathSegment("ip")
            // An empty ip leaves the URL as <base>/ip.
            if (ip.isNotEmpty()) {
                urlBuilder.addQueryParameter("ip", ip)
            }

            val getUrl = urlBuilder.build().toString()
            SSServiceApi.createHttpRequestTask(context, getUrl, null, object : SSSApiHttpRequestTask.ResponseHandler {
                override fun handleResponse(httpOk: Boolean, response: String?) {
                    if (httpOk && response!=null) {
                        try {
                            val res = JSONObject(response)
                            val gotIp = res.getString("ip")
                            val country = res.getString("country");
                            // A "NOT FOUND" country in any letter case still counts as success,
                            // but it is reported as an empty country. A missing ip or country key
                            // throws and is reported as (false, "", "").
                            if (!country.equals("NOT FOUND", ignoreCase = true)) {
                                listener.onSSSApiVidGeoIp(true, gotIp, country)
                            } else {
                                listener.onSSSApiVidGeoIp(true, gotIp, "")
                            }

                        } catch (e: Exception) {
                            listener.onSSSApiVidGeoIp(false, "", "")
                        }

                    } else {
                        listener.onSSSApiVidGeoIp(false, "", "")
                    }
                }
            })
        }
    }
}
