package kr.co.sysavan.utils

import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.IntentFilter
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import host.Start
import kr.co.sysavan.SSGameUtils
import kr.co.sysavan.sspatcher.SSFileHelper
import kr.co.sysavan.sspatcher.SSInterProcessDataProvider
import kr.co.sysavan.sspatcher.SSTestMode
import kr.co.sysavan.sspatcher.SSUDID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import java.io.File
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
class SharedDataTest {
    private lateinit var app: Application
    private val sameSigner = Signature("0a1b2c3d")
    private val otherSigner = Signature("4e5f6a7b")

    /** Another app's side of SSIPDP: rows per authority, as its SSContentProviderImpl would give them. */
    class OtherAppProvider : ContentProvider() {
        companion object {
            val rows = HashMap<String, Map<String, String>>()
        }

        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor {
            val key = uri.pathSegments.getOrNull(1)
            val cursor = MatrixCursor(arrayOf("k", "v"))
            rows[uri.authority].orEmpty().filterKeys { key == null || it == key }.forEach { (k, v) -> cursor.addRow(arrayOf(k, v)) }
            return cursor
        }

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private fun signedBy(s: Signature) = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(s)) }

    private fun otherApp(pkg: String, signer: Signature, action: String, rows: Map<String, String>) {
        val pm = shadowOf(app.packageManager)
        val filter = ComponentName(pkg, "$pkg.FilterActivity")
        pm.addActivityIfNotPresent(filter)
        pm.addIntentFilterForActivity(filter, IntentFilter(action))
        pm.getInternalMutablePackageInfo(pkg).signingInfo = signedBy(signer)
        Robolectric.buildContentProvider(OtherAppProvider::class.java).create("$pkg.ssipdp")
        OtherAppProvider.rows["$pkg.ssipdp"] = rows
    }

    /** SSUDID keeps the id for the process; a new process starts without it. */
    private fun newProcess() {
        SSUDID::class.java.getDeclaredField("uniqueDeviceId").apply { isAccessible = true }.set(null, "")
    }

    private fun rows(uri: String) = HashMap<String, String>().also { map ->
        app.contentResolver.query(Uri.parse(uri), null, null, null, null)!!.use { while (it.moveToNext()) map[it.getString(0)] = it.getString(1) }
    }

    @Before
    fun start() {
        Start.launch()
        newProcess()
        OtherAppProvider.rows.clear()
        app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy(sameSigner)
    }

    @Test
    fun deviceIdFromPrivateFileThenOtherAppThenNew() {
        otherApp("kr.co.sysavan.friend_android_googlemarket", sameSigner, "kr.co.sysavan.action.SSIPDP",
            mapOf("SSUDID.ssudid" to "friend-udid-0001"))
        // the first application of the process keeps the files (SSFileHelper holds its filesDir)
        val file = SSFileHelper.getPrivateLocalFile("sysavan/.common/sspatcheruid")
        file.delete() // a fresh install: the start's parts have already asked for an id
        assertEquals("friend-udid-0001", SSGameUtils.getUniqueDeviceId())
        assertEquals("friend-udid-0001", file.readText())
        assertEquals("friend-udid-0001", SSInterProcessDataProvider.getSharedValue(app, SSUDID.SHAREDDATA_KEY_UDID))

        newProcess()
        file.writeText("file-udid-0002")
        assertEquals("file-udid-0002", SSGameUtils.getUniqueDeviceId())

        newProcess()
        file.delete()
        OtherAppProvider.rows.clear()
        val fresh = SSGameUtils.getUniqueDeviceId()
        assertTrue(fresh.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")))
        assertEquals(fresh, file.readText())
        file.writeText("changed")
        assertEquals(fresh, SSGameUtils.getUniqueDeviceId())
    }

    @Test
    fun providerServesValuesAndRegisteredFilesOnly() {
        val base = "content://${app.packageName}.ssipdp/"
        SSInterProcessDataProvider.setSharedValue(app, "color", "blue")
        assertEquals("blue", rows(base + "ss_keyvalue_v1")["color"])
        assertEquals(mapOf("color" to "blue"), rows(base + "ss_keyvalue_v1/color"))

        val shared = File(app.filesDir, "shared/a b.txt").apply { parentFile!!.mkdirs(); writeText("shared text") }
        val uri = SSInterProcessDataProvider.setSharedFile(app, shared)!!
        assertEquals(base + "ss_sharedfile_v1" + Uri.encode(shared.canonicalPath, "/"), uri.toString())
        assertEquals("shared text", app.contentResolver.openInputStream(uri)!!.reader().readText())

        val secret = File(app.filesDir, "secret.txt").apply { writeText("no") }
        assertThrows(FileNotFoundException::class.java) {
            app.contentResolver.openInputStream(Uri.parse(base + "ss_sharedfile_v1" + secret.canonicalPath))
        }
    }

    @Test
    fun otherAppsFoundByActionAndAcceptedBySignature() {
        SSInterProcessDataProvider.setSharedValue(app, "own", "value")
        otherApp("kr.co.sysavan.friend", sameSigner, "kr.co.sysavan.action.SSIPDP", mapOf("level" to "3", "name" to "friend"))
        otherApp("com.example.stranger", otherSigner, "kr.co.sysavan.action.SSIPDP", mapOf("level" to "99"))
        otherApp("com.example.unrelated", sameSigner, "com.example.action.OTHER", mapOf("level" to "7"))

        val all = SSInterProcessDataProvider.queryAll(app)
        assertEquals(setOf("kr.co.sysavan.friend"), all.map { it.pkgName }.toSet())
        assertEquals(mapOf("level" to "3", "name" to "friend"), all.toMap())
        assertEquals(listOf("3"), SSInterProcessDataProvider.queryByKey(app, "level").map { it.value })

        assertFalse(SSTestMode.isActivated(app))
        otherApp("com.example.strangetester", otherSigner, "kr.co.sysavan.action.SSTESTMODE", mapOf("TESTMODE.testmode" to "true"))
        assertFalse(SSTestMode.isActivated(app))
        otherApp("kr.co.sysavan.tester", sameSigner, "kr.co.sysavan.action.SSTESTMODE", mapOf("TESTMODE.testmode" to "true"))
        assertTrue(SSTestMode.isActivated(app))
    }
}
