/*
 * Resolves one device identifier per process and keeps it in three places: the in-memory
 * uniqueDeviceId, a file in private storage and, when resource flags allow, a file in shared
 * external storage. getSSUDID picks its value in this order: the cached value, a valid private
 * file, a valid external file, a value queried from another app, and finally a new random UUID. It
 * then fills in whichever files lack the value and publishes it through SSInterProcessDataProvider
 * under SHAREDDATA_KEY_UDID. refreshForSharedData only fills that shared key when it is empty.
 * Both entry points are synchronized on the object and share the cached field.
 */
package kr.co.sysavan.sspatcher

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.util.UUID
import java.util.regex.Pattern

object SSUDID {
    private const val TAG = "sspatcher_ssudid"
    private const val UDID_FILE_NAME_INTERNAL = "sspatcheruid"
    private const val UDID_FILE_NAME_EXTERNAL = "sspatcheruidnew"
    private const val EXTERNAL_COMMON_PATH = "sysavan/.common"

    /**
     * Accepts strings of at least four ASCII letters, digits or hyphens, so a UUID string from
     * UUID.randomUUID() matches.
     */
    private val UDIDPattern = Pattern.compile("^[0-9A-Za-z-]{4,}?$")

    const val SHAREDDATA_KEY_UDID = "SSUDID.ssudid"

    @JvmStatic
    @Synchronized
    fun refreshForSharedData(context: Context) {
        SSSharedAppContext.initialize(context)

        // An existing shared value is left unchanged; otherwise the cached value or the private
        // file is used, without validation, and nothing is stored if both are empty.
        var value = SSInterProcessDataProvider.getSharedValue(context, SHAREDDATA_KEY_UDID)
        if (value.isEmpty()) {
            value = uniqueDeviceId
            if (value.isEmpty()) {
                val root = SSFileHelper.getPrivateLocalFile(EXTERNAL_COMMON_PATH)
                val file = File(root, UDID_FILE_NAME_INTERNAL)
                value = SSFileHelper.readTextFromFile(file) ?: ""
            }

            if (value.isNotEmpty()) {
                SSInterProcessDataProvider.setSharedValue(context, SHAREDDATA_KEY_UDID, value)
            }
        }
    }

    @Synchronized
    fun getSSUDID(context: Context): String {
        SSSharedAppContext.initialize(context)

        if (uniqueDeviceId.isNotEmpty()) {
            return uniqueDeviceId
        }

        var useExternal = false
        try {
            // External storage is used when the force flag is set, or when the under-M flag is set
            // and the device runs below API 23; if reading either resource throws, only private
            // storage is used.
            useExternal = context.resources.getBoolean(R.bool.sspatcher_ssudid_use_external_force) ||
                    (context.resources.getBoolean(R.bool.sspatcher_ssudid_use_external_under_android_m) &&
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        } catch (e: Exception) {
            SSLog.e(TAG, "", e)
        }

        SSLog.i(TAG, "Use external storage for saving SSUDID : $useExternal")

        val privateFileRoot = SSFileHelper.getPrivateLocalFile(EXTERNAL_COMMON_PATH)
        val privateFile = File(privateFileRoot, UDID_FILE_NAME_INTERNAL)

        val sharedFileRoot = SSFileHelper.getSharedExternalFile(EXTERNAL_COMMON_PATH)
        val sharedFile = File(sharedFileRoot, UDID_FILE_NAME_EXTERNAL)

        var privateUDID = SSFileHelper.readTextFromFile(privateFile) ?: ""
        // With external storage off, the shared file is never read, so externalUDID stays empty.
        var externalUDID = (if (useExternal) SSFileHelper.readTextFromFile(sharedFile) else null) ?: ""

        var udid: String
        var needSavePrivate = false
        var needSaveExternal = useExternal

        // The private file wins; the external file is written in that case only when it is empty,
        // so a different non-empty external value stays as it is.
        if (isValidSSUDID(privateUDID)) {
            udid = privateUDID
            needSavePrivate = false
            needSaveExternal = if (externalUDID.isNotEmpty()) false else useExternal
        } else if (isValidSSUDID(externalUDID)) {
            udid = externalUDID
            needSavePrivate = true
            needSaveExternal = false
        } else {
            udid = getUDIDFromOtherAppOrGenerate(context)
            needSavePrivate = true
            needSaveExternal = useExternal
        }

        // Write failures are only logged, and the identifier is still cached and returned.
        if (needSavePrivate) {
            privateFileRoot.mkdirs()
            if (SSFileHelper.writeTextToFile(privateFile, udid) == false) {
                Log.e(TAG, "It's failed to write UDID in internal storage")
            }
        }

        if (needSaveExternal) {
            sharedFileRoot.mkdirs()
            if (SSFileHelper.writeTextToFile(sharedFile, udid) == false) {
                Log.e(TAG, "It's failed to write UDID in external storage")
            }
        }

        // After this, later calls in the same process return early without touching any file.
        uniqueDeviceId = udid
        SSInterProcessDataProvider.setSharedValue(context, SHAREDDATA_KEY_UDID, uniqueDeviceId)
        SSLog.i(TAG, "UDID : $udid $privateUDID $externalUDID")
        return udid
    }

    @JvmStatic
    fun isValidSSUDID(udid: String): Boolean {
        if (udid.isEmpty()) {
            return false
        }

        try {
            val matcher = UDIDPattern.matcher(udid)
            return matcher.matches()
        } catch (e: Exception) {
            SSLog.e(TAG, "", e)
        }

        return false
    }

    /**
     * An empty string means the identifier is not yet resolved in this process; only getSSUDID
     * sets it.
     */
    private var uniqueDeviceId: String = ""

    private fun getUDIDFromOtherAppOrGenerate(context: Context): String {
        // The value from another app is not validated here, and only an empty reply leads to a new
        // UUID.
        var udid = SSInterProcessDataProvider.querySSUDID(context)
        SSLog.i(TAG, "UDID from Other app : $udid")

        if (udid.isEmpty()) {
            SSLog.i(TAG, "UDID is generated by using UUID")
            udid = UUID.randomUUID().toString()
        }

        return udid
    }
}
