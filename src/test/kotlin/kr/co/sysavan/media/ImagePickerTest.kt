/*
 * Drives the image picker from request to result. A pick starts an ACTION_PICK activity for images
 * whose output extra points at a temporary file under the configured temporary folder. An OK
 * result copies that file to the destination and reports the destination path to native on the GL
 * thread. A cancelled pick reports an empty path and leaves the earlier copy untouched.
 */
package kr.co.sysavan.media

import android.app.Activity
import android.content.Intent
import android.net.Uri
import host.NativeRecorder
import host.Start
import kr.co.sysavan.SSGameImagePicker
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImagePickerTest {
    @Test
    fun pickedImageIsCopiedToTheDestinationAndCancelKeepsIt() {
        val activity = Start.launch()
        // The temporary folder is relative; the assertion on the output file shows it lands under
        // the app's files directory.
        SSGameImagePicker.setTemporaryPath("picker")
        val dst = File(activity.filesDir, "photo.jpg").absolutePath

        SSGameImagePicker.pickImageToFile(dst, 256)
        // The pick activity is only recorded as started once the main looper has been idled.
        shadowOf(activity.mainLooper).idle()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1682023, started.requestCode)
        val intent = started.intent
        assertEquals(Intent.ACTION_PICK, intent.action)
        assertEquals("image/*", intent.type)
        assertEquals(256, intent.getIntExtra("outputX", 0))
        // The temporary file's path is taken from the output Uri so the test can write into it the
        // way a picker app would.
        val temp = File(intent.getParcelableExtra<Uri>("output")!!.path!!)
        assertEquals(File(activity.filesDir, "picker/__temp__image__.jpg"), temp)
        val jpeg = byteArrayOf(-1, -40, -1, -32, 1, 2, 3)
        // These bytes are the picked image; after the OK result the destination must hold exactly
        // them.
        temp.writeBytes(jpeg)

        // An empty result Intent is enough, because the image is read from the temporary file and
        // not from the returned data.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent())
        val done = NativeRecorder.await("onSSGameImagePickerResult", 5_000)!!
        assertEquals(listOf<Any>(dst), done.args)
        assertEquals("GLThread", done.thread)
        assertArrayEquals(jpeg, File(dst).readBytes())

        // Clearing the recorder makes the await below return the cancel report instead of the
        // first pick's report.
        NativeRecorder.clear()
        SSGameImagePicker.pickImageToFile(dst, 256)
        shadowOf(activity.mainLooper).idle()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf<Any>(""), NativeRecorder.await("onSSGameImagePickerResult", 5_000)!!.args)
        // After the cancel the destination still holds the first pick's bytes, so a cancel neither
        // deletes nor overwrites it.
        assertArrayEquals(jpeg, File(dst).readBytes())
    }
}
