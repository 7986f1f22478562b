/*
 * Shares string key-value pairs and registered files with cooperating apps through a content
 * provider, and reads the same data from the providers of peer apps. Locally, values are kept in
 * one private SharedPreferences file and file registrations in another. SSContentProviderImpl
 * serves both under the authority "<package>.ssipdp", routing each URI path to a full key-value
 * listing, a single-key lookup or a read-only file open. The querying side finds peers by
 * resolving activities for a fixed intent action, may filter them by the MD5 digest of their
 * signing certificates, then queries each peer's provider and tags every returned row with its
 * package name. A file must go through setSharedFile before any peer can open it, because openFile
 * refuses paths that have no registration entry.
 */
package kr.co.sysavan.sspatcher

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.text.TextUtils
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import java.security.MessageDigest
import java.util.Locale

/**
 * Inter-process data provider
 */
object SSInterProcessDataProvider {
    private const val TAG = "sspatcher_ssipdp"


    /**
     * One row read from a peer provider, together with the package it came from.
     */
    class QueryResultItem (
            val pkgName: String,
            val key: String,
            val value: String)

    class QueryResultItemList : ArrayList<QueryResultItem>() {
        override operator fun contains(element: QueryResultItem): Boolean = super.contains(element)
        override val size: Int get() = super.size
        override fun indexOf(element: QueryResultItem): Int = super.indexOf(element)
        override fun lastIndexOf(element: QueryResultItem) : Int = super.lastIndexOf(element)
        override fun remove(element: QueryResultItem) : Boolean = super.remove(element)
        override fun removeAt(index: Int) : QueryResultItem = super.removeAt(index)

        /**
         * Merges rows into a single key-to-value map, dropping the package name. When several
         * packages return the same key, the row later in list order wins:
         * [(a,"k","1"),(b,"k","2")] gives {k=2}.
         */
        fun toMap() : Map<String, String> {
            val ret = HashMap<String, String>()
            for (item in this) {
                ret[item.key] = item.value
            }
            return ret
        }
    }

    /**
     * Serves this app's shared values and registered files to other processes. Insert, update and
     * delete change nothing and report 0 or null, so the provider is read-only.
     */
    class SSContentProviderImpl : ContentProvider() {

        /**
         * Authority this instance answers to. With no context it is the empty string, which never
         * equals a real URI authority, so getUriMatchCode then returns -1 for every request.
         */
        private val authorityName: String
            get() {
                context?.let {
                    return SSInterProcessDataProvider.getSSIPDPSharedDataAuthority(it.packageName)
                }
                return ""
            }

        override fun onCreate(): Boolean {
            // Called once when the provider is created, before any query reaches it; the non-null
            // assertion throws if no context is attached.
            SSUDID.refreshForSharedData(context!!)
            return true
        }

        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
            return 0
        }

        override fun getType(uri: Uri): String? {
            // Only shared-file URIs get a MIME type, taken from the path by SSFileHelper with
            // "application/octet-stream" as the fallback; key-value URIs return null.
            val matchCode = getUriMatchCode(uri)
            return when(matchCode) {
                URIMATCHCODE_SHAREDFILE_V1_ONE -> {
                    val filePath = uri.path!!
                    SSFileHelper.getMimeTypeFromPath(filePath) ?: "application/octet-stream"
                }
                else -> null
            }
        }

        override fun insert(uri: Uri, values: ContentValues?): Uri? {
            return null
        }

        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
            return 0
        }

        @Throws(FileNotFoundException::class)
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
            val matchCode = getUriMatchCode(uri)
            when(matchCode) {
            URIMATCHCODE_SHAREDFILE_V1_ONE -> {
                // uri.path is decoded, so characters percent-encoded by setSharedFile come back as
                // written. Example: "/ss_sharedfile_v1/data/x/f.txt" drops the first 16+2=18
                // characters, leaving "data/x/f.txt", which then gets its leading "/" back.
                var filePath = uri.path!!
                // strip the leading "/" + SUBPATH_SHAREDFILE_V1 + "/"
                filePath = filePath.substring(SUBPATH_SHAREDFILE_V1.length + 2)
                if (!filePath.startsWith("/")) {
                    filePath = "/$filePath"
                }
                // Canonical form resolves ".." and symlinks, so the lookup key takes the same
                // shape as the canonicalPath that setSharedFile stored.
                val file = File(filePath).canonicalFile
                val registered = context
                        ?.getSharedPreferences(PREF_NAME_FOR_SHAREDFILE, Context.MODE_PRIVATE)
                        ?.contains(file.path) ?: false
                // Only the presence of the key is checked; the JSON value stored with it is not
                // read. A missing context also counts as unregistered.
                if (!registered) {
                    throw FileNotFoundException("Not a shared file : $uri")
                }
                // The file is opened read-only whatever mode the caller requested.
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            }
            }
            // Key-value and unmatched URIs fall through to ContentProvider's default openFile.
            return super.openFile(uri, mode)
        }

        /**
         * Answers with a cursor of columns (k, v). It returns null when the URI does not match or
         * no context is attached.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
            context?.let {
                val matchCode = getUriMatchCode(uri)
                when(matchCode) {
                URIMATCHCODE_KEYVALUE_V1_ALL -> {
                    val ret = MatrixCursor(COLUMN_NAMES_KEYVALUE_V1)
                    val map = SSInterProcessDataProvider.getSharedValues(it)
                    // getSharedValues has already dropped non-String entries, so every row holds
                    // text.
                    for (key in map.keys) {
                        ret.addRow(arrayOf(key, map[key]))
                    }
                    return ret
                }
                URIMATCHCODE_KEYVALUE_V1_ONE -> {
                    // The decoded last segment is the key. An absent key still yields one row,
                    // with the value "" from getSharedValue's default, so a caller cannot tell a
                    // missing key from an empty value.
                    val key = uri.lastPathSegment
                    val ret = MatrixCursor(COLUMN_NAMES_KEYVALUE_V1)
                    if (key != null) {
                        ret.addRow(arrayOf(key, SSInterProcessDataProvider.getSharedValue(it, key)))
                        return ret
                    }
                }
                }
            }
            return null
        }

        /**
         * The authority is compared case-insensitively, and tests run in order, so the single-key
         * case must precede the plain prefix test. "/ss_keyvalue_v1" gives 1,
         * "/ss_keyvalue_v1/foo" gives 2, "/ss_keyvalue_v1/" gives 1 (nothing follows the slash),
         * "/ss_sharedfile_v1/a" gives 3, anything else gives -1.
         */
        private fun getUriMatchCode(uri: Uri): Int {
            if (authorityName.equals(uri.authority, ignoreCase = true)) {
                var subPath = uri.path!!
                if (!TextUtils.isEmpty(subPath)) {
                    if (subPath[0] == '/') {
                        subPath = subPath.substring(1)
                    }
                }

                if (subPath.startsWith(SUBPATH_KEYVALUE_V1 + "/") && subPath.length > SUBPATH_KEYVALUE_V1.length + 1) {
                    return URIMATCHCODE_KEYVALUE_V1_ONE
                } else if (subPath.startsWith(SUBPATH_KEYVALUE_V1)) {
                    return URIMATCHCODE_KEYVALUE_V1_ALL
                } else if (subPath.startsWith(SUBPATH_SHAREDFILE_V1)) {
                    return URIMATCHCODE_SHAREDFILE_V1_ONE
                }
            }
            return -1
        }

        /**
         * Route codes returned by getUriMatchCode; -1 means no route.
         */
        companion object {
            private val URIMATCHCODE_KEYVALUE_V1_ALL = 1
            private val URIMATCHCODE_KEYVALUE_V1_ONE = 2
            private val URIMATCHCODE_SHAREDFILE_V1_ONE = 3
        }
    }

    class FilterActivity : Activity()

    /**
     * Path prefixes used both when serving and when querying, so peers must agree on these exact
     * strings.
     */
    const val SUBPATH_KEYVALUE_V1 = "ss_keyvalue_v1"
    const val SUBPATH_SHAREDFILE_V1 = "ss_sharedfile_v1"
    /**
     * Values and file registrations live in separate preference files. The second maps a canonical
     * file path to a small JSON record.
     */
    private const val PREF_NAME_FOR_SHAREDVALUE = "ssipdataprovider"
    private const val PREF_NAME_FOR_SHAREDFILE = "ssipdataprovider_sharedfile"

    private const val ACTION_SSIPDP_SHAREDDATA = "kr.co.sysavan.action.SSIPDP"
    private const val ACTION_SSTESTMODE_SHAREDDATA = "kr.co.sysavan.action.SSTESTMODE"

    /**
     * Accepted certificate digests, held as upper-case colon-separated hex. This field is declared
     * before the init block, so it exists by the time init adds to it; moving it below init would
     * make those calls fail.
     */
    private val gSignatures : HashSet<String> = HashSet()
    init {
        addCertificatedSignatureMD5("BD:6F:05:2B:92:93:B4:A6:9B:CA:60:52:C6:FE:28:B8")
        addCertificatedSignatureMD5("A4:F6:2D:07:59:F2:D8:F0:CE:8E:65:83:49:30:9E:75")
        addCertificatedSignatureMD5("2F:19:DE:2A:41:EE:19:A8:21:CB:CA:6E:40:7E:F4:E3")
        addCertificatedSignatureMD5("54:2F:DE:0E:E2:DE:42:84:FB:18:7D:10:1E:34:EF:D5")
        addCertificatedSignatureMD5("81:AE:6B:46:CF:5E:97:E0:9A:35:B9:F8:6A:06:6C:B3")
        addCertificatedSignatureMD5("6D:36:FC:04:4B:9F:D3:0D:48:16:65:1F:7B:DD:C0:A8")
        addCertificatedSignatureMD5("EA:53:0E:2F:58:09:78:05:78:CC:BC:E4:AF:A1:34:24")
        addCertificatedSignatureMD5("7C:73:73:3B:1E:7F:A4:10:F9:D8:EE:C2:2A:C9:DC:FD")
        addCertificatedSignatureMD5("CF:66:FB:C7:34:EC:40:95:E3:B9:9E:3B:B9:08:4C:8D")
        addCertificatedSignatureMD5("82:1D:E9:E9:2E:56:29:13:61:C7:28:BA:1F:9D:5B:2B")
        addCertificatedSignatureMD5("19:F8:12:95:DE:1F:BC:2E:05:6A:12:83:AE:CC:BF:6D")
        addCertificatedSignatureMD5("0B:D6:BB:38:ED:59:8A:95:0B:CC:8C:AC:03:33:65:57")
    }

    @Synchronized
    fun setSharedValue(c: Context, key: String, value: String) {
        var sharedPreferences = c.applicationContext.getSharedPreferences(PREF_NAME_FOR_SHAREDVALUE, Context.MODE_PRIVATE)
        var editor = sharedPreferences.edit()
        editor.putString(key, value)
        editor.apply()
    }

    @Synchronized
    @JvmOverloads
    fun getSharedValue(c: Context, key: String, defaultValue: String = ""):String {
        // The elvis operator replaces a null result with the default, so the return value is never
        // null.
        return c.applicationContext.getSharedPreferences(PREF_NAME_FOR_SHAREDVALUE, Context.MODE_PRIVATE).getString(key, defaultValue) ?: defaultValue
    }

    /**
     * Returns a new map each call. Non-String preference entries fail the cast, are logged and
     * skipped, and the remaining entries are still copied.
     */
    @Synchronized
    fun getSharedValues(c: Context): Map<String, String> {
        val ret = HashMap<String, String>()
        var sharedPreferences = c.applicationContext.getSharedPreferences(PREF_NAME_FOR_SHAREDVALUE, Context.MODE_PRIVATE)

        try {
            val values = sharedPreferences.all
            for ( (key, value) in values) {
                try {
                    ret[key] = value as String
                } catch (e: Exception) {
                    SSLog.e(TAG, "", e)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "", e)
        }

        return ret
    }

    @Synchronized
    fun setSharedFile(c: Context, f: File) : Uri? {
        var ret: Uri? = null

        if (f.exists() && !f.isDirectory) {
            try {
                val filePath = f.canonicalPath
                val sharedPreferences = c.getSharedPreferences(PREF_NAME_FOR_SHAREDFILE, Context.MODE_PRIVATE)
                val editor = sharedPreferences.edit()
                val fileInfo = JSONObject()
                fileInfo.put("reg_time", System.currentTimeMillis())
                editor.putString(filePath, fileInfo.toString())

                val builder = Uri.Builder()
                builder.scheme("content")
                builder.authority(getSSIPDPSharedDataAuthority(c.packageName))
                builder.appendPath(SUBPATH_SHAREDFILE_V1)
                var encodedPath = Uri.encode(filePath, "/")
                if (encodedPath.startsWith("/")) {
                    encodedPath = encodedPath.substring(1)
                }
                builder.appendEncodedPath(encodedPath)
                ret = builder.build()
                // The edit is applied only after the URI is built, so an exception raised while
                // building skips the registration as well.
                editor.apply()
            } catch (e: Exception) {
                Log.e(TAG, "", e)
            }

        }

        return ret
    }

    private fun addCertificatedSignatureMD5(md5: String) {
        // Upper-cased so the set matches the upper-case strings produced in verifySignature.
        gSignatures.add(md5.uppercase(Locale.US))
    }

    /**
     * Example: "com.example.app" gives "com.example.app.ssipdp"; the provider and its callers both
     * rely on this mapping.
     */
    fun getSSIPDPSharedDataAuthority(pkgName: String): String {
        return pkgName + ".ssipdp"
    }

    private fun getSSIPCSupportedPkgInfos(context: Context): List<ResolveInfo> =
            getSSIPCSupportedPkgInfos(context, ACTION_SSIPDP_SHAREDDATA)

    /**
     * Returns one ResolveInfo per activity that handles the action, skipping this app's own
     * package (compared case-insensitively). A package with two such activities appears twice and
     * is queried twice. A boolean resource decides whether each package must pass verifySignature.
     */
    private fun getSSIPCSupportedPkgInfos(context: Context, action: String): List<ResolveInfo> {
        val pkgInfos = ArrayList<ResolveInfo>()
        val intent = Intent(action)

        val packageManager = context.applicationContext.packageManager
        val resolveInfos = packageManager.queryIntentActivities(intent, 0)
        val useCheckSignature = context.resources.getBoolean(R.bool.sspatcher_ssipdp_use_check_signature)

        SSLog.i(TAG, "Use check signature : $useCheckSignature")

        val myPkgName = context.getPackageName()
        for (resolveInfo in resolveInfos) {
            val pkgName = resolveInfo.activityInfo.packageName
            if (!myPkgName.equals(pkgName, ignoreCase = true)) {
                if (useCheckSignature) {
                    if (verifySignature(context, pkgName)) {
                        pkgInfos.add(resolveInfo)
                    } else {
                        SSLog.e(TAG, "Not certificated unknown package : $pkgName")
                    }
                } else {
                    pkgInfos.add(resolveInfo)
                }
            }
        }

        return pkgInfos
    }

    /**
     * subPath is concatenated into the URI without encoding, so Uri.parse reads characters such as
     * "/" or "#" inside a key as URI structure.
     */
    private fun queryRaw(context: Context, pkgName: String, subPath: String?,
                         projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        val authority = getSSIPDPSharedDataAuthority(pkgName)
        return context.getContentResolver().query(Uri.parse("content://" + authority + if (TextUtils.isEmpty(subPath)) "" else "/" + subPath), projection, selection, selectionArgs, sortOrder)
    }

    /**
     * API 28 and later read apkContentsSigners, older releases read the signatures field. Any
     * exception, such as an unknown package, is logged and an empty array is returned.
     */
    private fun getSignatures(context: Context, pkgName: String): Array<Signature?> {
        var signatures: Array<Signature?> = arrayOf()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val pkgInfo = context.packageManager.getPackageInfo(pkgName, PackageManager.GET_SIGNING_CERTIFICATES)
                var signingInfo = pkgInfo.signingInfo
                signatures = signingInfo.apkContentsSigners
            } else {
                val pkgInfo = context.packageManager.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES)
                signatures = pkgInfo.signatures
            }
        } catch (e: Exception) {
            Log.e(TAG, "", e)
        }

        return signatures
    }

    /**
     * A package passes when it has exactly one signer equal to this app's first signer, or when
     * any of its signers' MD5 digests is in gSignatures. Exceptions are logged and count as
     * failure.
     */
    private fun verifySignature(context: Context, pkgName: String): Boolean {
        try {
            var signatures = getSignatures(context, pkgName)
            // NOTE : 자신과 같은 서명을 쓰는 것도 검사를 통과 처리하기로 함
            val myPkgName = context.packageName
            var mySignatures = getSignatures(context, myPkgName)
            if (signatures.size == 1 && signatures[0] == mySignatures[0]) {
                return true
            }

            for (signature in signatures) {
                if (signature == null) continue

                // Formats the digest as colon-separated hex pairs, padding single digits with a
                // zero: bytes 0x05, 0xAB give "05:AB".
                val md = MessageDigest.getInstance("MD5")
                md.update(signature.toByteArray())
                val bytes = md.digest()
                val hexString = StringBuilder()
                for (i in bytes.indices) {
                    if (i != 0) hexString.append(":")
                    val appendString = Integer.toHexString(0xFF and bytes[i].toInt())
                    if (appendString.length == 1) hexString.append("0")
                    hexString.append(appendString)
                }
                val signatureString = hexString.toString().uppercase(Locale.US)

                if (gSignatures.contains(signatureString)) {
                    return true
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "", e)
        }

        return false
    }

    /**
     * Reads column 0 as the key and column 1 as the value, then closes the cursor. A null cursor,
     * such as when a peer has no matching provider, adds nothing.
     */
    private fun cursorToItemList(cursor: Cursor?, pkgName: String, itemList: QueryResultItemList) {
        if (cursor != null) {
            while (cursor.moveToNext()) {
                val key = cursor.getString(0)
                val value = cursor.getString(1)
                itemList.add(QueryResultItem(pkgName, key, value))
            }
            cursor.close()
        }
    }

    /**
     * Concatenates every peer's full key-value listing in discovery order.
     */
    fun queryAll(context: Context): QueryResultItemList {
        val pkgInfos = getSSIPCSupportedPkgInfos(context)
        val ret = QueryResultItemList()
        for (pkgInfo in pkgInfos) {
            val pkgName = pkgInfo.activityInfo.packageName
            val c = queryRaw(context, pkgName, SUBPATH_KEYVALUE_V1, null, null, null, null)
            cursorToItemList(c, pkgName, ret)
        }

        return ret
    }

    /**
     * The key is appended as a path segment, so each peer answers through its single-key route
     * with at most one row.
     */
    fun queryByKey(context: Context, key: String): QueryResultItemList {
        val pkgInfos = getSSIPCSupportedPkgInfos(context)
        val ret = QueryResultItemList()
        for (pkgInfo in pkgInfos) {
            val pkgName = pkgInfo.activityInfo.packageName
            val c = queryRaw(context, pkgName, SUBPATH_KEYVALUE_V1 + "/" + key, null, null, null, null)
            cursorToItemList(c, pkgName, ret)
        }

        return ret
    }

    /**
     * Returns the first value that passes SSUDID.isValidSSUDID, taken from the first peer that has
     * one, or "" if none does. Invalid values are skipped, and a read error ends only the current
     * peer's rows; the next peer is still tried.
     */
    fun querySSUDID(context: Context): String {
        var ret = ""
        try {
            val pkgInfos = getSSIPCSupportedPkgInfos(context)
            for (pkgInfo in pkgInfos) {
                val pkgName = pkgInfo.activityInfo.packageName
                val c = queryRaw(context, pkgName, SUBPATH_KEYVALUE_V1 + "/" + "SSUDID.ssudid", null, null, null, null)
                if (c != null) {
                    while (c.moveToNext()) {
                        try {
                            val key = c.getString(0)
                            val value = c.getString(1)
                            if ("SSUDID.ssudid" == key) {
                                if (!SSUDID.isValidSSUDID(value)) continue
                                ret = value
                                break
                            }
                        } catch (e: Exception) {
                            SSLog.e(TAG, "", e)
                            break
                        }

                    }
                    c.close()
                }

                if (!TextUtils.isEmpty(ret)) break
            }
        } catch (e: Exception) {
            SSLog.e(TAG, "", e)
        }

        return ret
    }

    /**
     * Discovers peers through a separate action and reads "TESTMODE.testmode". Kotlin's toBoolean
     * is true only for "true" ignoring case, and the search stops at the first peer that reports
     * true.
     */
    fun queryTestMode(context: Context): Boolean {
        var ret = false
        try {
            val pkgInfos = getSSIPCSupportedPkgInfos(context, ACTION_SSTESTMODE_SHAREDDATA)
            for (pkgInfo in pkgInfos) {
                val pkgName = pkgInfo.activityInfo.packageName
                val c = queryRaw(context, pkgName, SUBPATH_KEYVALUE_V1 + "/" + "TESTMODE.testmode", null, null, null, null)
                if (c != null) {
                    while (c.moveToNext()) {
                        val key = c.getString(0)
                        val value = c.getString(1).toBoolean()
                        if ("TESTMODE.testmode" == key) {
                            ret = value
                            break
                        }
                    }
                    c.close()
                }

                if (ret) break
            }
        } catch (e: Exception) {
            SSLog.e(TAG, "", e)
        }

        return ret
    }
    
    /**
     * Column order matters: cursorToItemList and the query loops read key and value by index 0 and
     * 1, not by name.
     */
    val COLUMN_NAMES_KEYVALUE_V1 = arrayOf("k", "v")
}
