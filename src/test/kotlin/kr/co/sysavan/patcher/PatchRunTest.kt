/*
 * Covers a complete patch run and two later starts. The first run downloads the list and the files
 * from a local test server. It reports progress and completion to native on the GL thread and
 * deletes a file whose MD5 does not match the list. A restart with the server stopped completes
 * from the cached version config and list. So does a start against a new server whose list cannot
 * be downloaded, keeping the old list.
 */
package kr.co.sysavan.patcher

import host.NativeRecorder
import host.Start
import kr.co.sysavan.SSGamePatcher
import kr.co.sysavan.sspatcher.FileHelper
import kr.co.sysavan.sspatcher.SSFileHelper
import kr.co.sysavan.sspatcher.SSPatcher
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PatchRunTest {
    @Test
    fun firstRunFetchesListAndFilesAndALaterRunNeedsNoServer() {
        // A linked map keeps the listing order, so list entry 1 is stage/1.json.
        val files = linkedMapOf("/patch/words.txt" to "apple\n", "/patch/stage/1.json" to "{\"stage\":1}", "/patch/bad.txt" to "good")
        val server = Start.servePatch(14.0, files)
        // The list keeps the checksum of good, while the server now serves tampered.
        server.put("/patch/bad.txt", "tampered") // served bytes no longer match the listed MD5
        Start.launch()

        SSGamePatcher.initPatcher("1", "1")
        val done = NativeRecorder.await("onPatchComplete", 30_000)
        assertNotNull(done)
        assertEquals("GLThread", done!!.thread)
        // On a first install the first two native calls must be the install notice and then the
        // list of files to update.
        assertEquals(listOf("onFirstTimeAppInstall", "onCheckToBeUpdatedFile"), NativeRecorder.calls().map { it.name }.take(2))
        val listed = JSONArray(NativeRecorder.calls("onCheckToBeUpdatedFile")[0].args[0] as String)
        assertEquals(3, listed.length())
        // Progress starts at 0 of 3 and rises once per listed file, the rejected one included,
        // giving four reports.
        assertEquals(listOf(listOf(0, 3), listOf(1, 3), listOf(2, 3), listOf(3, 3)),
            NativeRecorder.calls("onNotiDownloadStatus").map { it.args })

        // the patched files, as the game queries them
        val stage = server.url() + "/patch/stage/1.json"
        // The host and the query string are dropped and the path segments are joined with
        // underscores: /patch/stage/1.json?v=2 becomes patch_stage_1.json.
        assertEquals("patch_stage_1.json", SSGamePatcher.convertUrlToLocalPath("$stage?v=2"))
        assertTrue(SSGamePatcher.isPatchFileExist(stage))
        assertEquals("{\"stage\":1}", SSGamePatcher.getTextDataFromUrl(stage))
        // The stored file's MD5 equals the checksum the list gave for it.
        assertEquals(listed.getJSONObject(1).getString("checksum"), SSGamePatcher.calcMD5(SSGamePatcher.getPatchFilePath(stage)))
        val bad = server.url() + "/patch/bad.txt"
        assertFalse(SSGamePatcher.isPatchFileExist(bad)) // the MD5 mismatch deleted it
        // A missing patch file reads as an empty string, and its MD5 is empty too.
        assertEquals("", SSGamePatcher.getTextDataFromUrl(bad))
        assertEquals("", SSGamePatcher.calcMD5(SSGamePatcher.getPatchFilePath(bad)))
        assertEquals(listed.toString(), JSONArray(SSGamePatcher.getListConfig()).toString())
        // the legacy helper reads a file in a subfolder, as its doc's example
        SSFileHelper.writeTextToFile(SSFileHelper.getPrivateLocalFile("path/file.txt"), "abc")
        assertEquals("abc", FileHelper.inst().readTextFileFromLocal("path/file.txt"))

        // the next start, with the server gone: completes on the cached version config and list
        server.stop()
        NativeRecorder.clear()
        // Clearing the singleton makes the next initPatcher build a new patcher, as a fresh app
        // start would.
        SSPatcher.instance = null
        SSGamePatcher.initPatcher("1", "1")
        assertNotNull(NativeRecorder.await("onPatchComplete", 30_000))
        // No install notice on this start, since the app has run before.
        assertTrue(NativeRecorder.calls("onFirstTimeAppInstall").isEmpty())
        assertEquals(listed.toString(), JSONArray(SSGamePatcher.getListConfig()).toString())
        // The server is stopped, so the text can only come from the file stored by the first run.
        assertEquals("apple\n", SSGamePatcher.getTextDataFromUrl(server.url() + "/patch/words.txt"))

        // a later run whose new list can't be downloaded starts on the cached list
        NativeRecorder.clear()
        SSPatcher.instance = null
        // A new server offers a different file, and its list is removed so the list download
        // fails.
        val moved = Start.servePatch(14.0, mapOf("/patch/new.txt" to "new"))
        moved.remove("/list.json")
        SSGamePatcher.initPatcher("1", "1")
        assertNotNull(NativeRecorder.await("onPatchComplete", 30_000))
        // The list in use is still the cached one from the first run, not the new server's.
        assertEquals(listed.toString(), JSONArray(SSGamePatcher.getListConfig()).toString())
        moved.stop()
    }
}
