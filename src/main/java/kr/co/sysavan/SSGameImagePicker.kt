/*
 * Opens the system image picker with crop extras that ask for a square JPEG written into a private
 * temp file, then, when the activity result arrives, copies that file to the requested destination
 * and reports the destination path, or "" on cancel or copy failure, to the native callback. The
 * activity, temp directory and queue message must be set before a pick. The activity's result must
 * be forwarded to onSSGameImagePickerActivityResult. tempFilePath and dstFilePath carry state from
 * the launch to the result handler, so only one pick can be in flight at a time.
 */
package kr.co.sysavan

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlin.jvm.JvmStatic
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage
import kr.co.sysavan.sspatcher.SSFileHelper

object SSGameImagePicker{
    interface SSGameImagePickerQueueMessage : CommonGLQueueMessage

    private val tag = -1
    private var act: Activity? = null
    private val prevData = ""
    private var queueMessage: CommonGLQueueMessage? = null

    /**
     * Used both to launch the picker and to recognise its result; any other request code is left
     * for the caller to handle.
     */
    var REQCODE_IMAGEPICKER = 1682023
    fun setActivity(act: Activity) {
        SSGameImagePicker.act = act
    }
    fun setQueueMessage(q: CommonGLQueueMessage?) {
        queueMessage = q
    }

    enum class Msg {
        ShowMsgBox,
        MsgBoxMessage,
    }

    /**
     * Bound to the main looper, so the String overload can be called from any thread while the
     * intent is started on the UI thread.
     */
    var handler: Handler = Handler(Looper.getMainLooper())
    fun pickImageToFile(b: Bundle) {

        // A fixed file name means every pick reuses and overwrites the same temp file under
        // tempPath.
        tempFilePath = SSFileHelper.getPrivateLocalFile(SSFileHelper.safeMergePath(tempPath, "__temp__image__.jpg")).getAbsolutePath()
        val cropSize = b.getInt("cropSize")
        val f = File(tempFilePath)

        // The old file is removed and an empty one created for the crop output to write into; a
        // failure to create it is ignored.
        if(f.exists()) {
            f.delete()
        }
        try {
            f.createNewFile()
        } catch (e: IOException) {
        }

        val intent = Intent()
        intent.action = Intent.ACTION_PICK
        intent.type = "image/*"

        // These extras ask the picker to crop to a 1:1 area scaled to cropSize by cropSize, so
        // cropSize 256 asks for a 256x256 JPEG written to the temp file URI.
        intent.putExtra("crop", "true")
        intent.putExtra("output", Uri.fromFile(f))
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
        intent.putExtra("outputX", cropSize)
        intent.putExtra("outputY", cropSize)
        intent.putExtra("aspectX", 1)
        intent.putExtra("aspectY", 1)
        intent.putExtra("scale", true)
        intent.putExtra("scaleUpIfNeeded", true)

        // With no activity set, nothing is launched, but dstFilePath below is still updated.
        if (act != null) {
            act!!.startActivityForResult(intent, REQCODE_IMAGEPICKER)
        }

        // A missing key gives "", which is the path the result handler later copies to.
        dstFilePath = b.getString("dstFilename")?:""
    }
    fun pickImageToFile(dstFilename: String, cropSize: Int) {
        val b = Bundle()
        b.putString("dstFilename", dstFilename)
        b.putInt("cropSize", cropSize)
        // The work is posted to the main thread, so this returns before the picker opens.
        handler.post { pickImageToFile(b) }
    }



    private val arrBtns = ArrayList<String>()
    private var tempPath = ""
    /**
     * The path is resolved through getPrivateLocalFile both here and when the temp file is built.
     */
    fun setTemporaryPath(tempPath: String) {
        SSGameImagePicker.tempPath = tempPath

        // 혹시 없으면 만들어준다.
        SSFileHelper.getPrivateLocalFile(tempPath).mkdirs()
    }
    private var tempFilePath = ""
    @Throws(IOException::class)
    private fun copy(src: File, dst: File) {
        // Copies in 1 KB chunks until read returns -1; use closes both streams even on error, and
        // any IOException reaches the caller.
        FileInputStream(src).use { `in`: InputStream ->
            FileOutputStream(dst).use { out: OutputStream ->
                // Transfer bytes from in to out
                val buf = ByteArray(1024)
                var len: Int
                while(`in`.read(buf).also { len = it } > 0)
                {
                    out.write(buf, 0, len)
                }
            }
        }
    }
    /**
     * Implemented in native code; it receives the destination path, or "" when nothing was picked.
     */
    @JvmStatic
    external fun onSSGameImagePickerResult(dstFilename: String)
    private var dstFilePath = ""

    /**
     * Returns true only when the result belongs to the picker, so the caller knows it was
     * consumed.
     */
    fun onSSGameImagePickerActivityResult(reqCode: Int, resCode: Int, data: Intent?): Boolean {
        if(reqCode == REQCODE_IMAGEPICKER) {
            // A copy that fails is reported like a cancelled pick.
            var picked = resCode == Activity.RESULT_OK
            try {
                val tempImageFile = File(tempFilePath)
                val dstImageFile = File(dstFilePath)
                // Only a completed pick is copied; a cancelled one leaves the destination as it was
                // and the callback reports "" instead of the path.
                if (resCode == Activity.RESULT_OK) {
                    if (dstImageFile.exists()) {
                        dstImageFile.delete()
                    }
                    copy(tempImageFile, dstImageFile)
                }
                // The temp file is deleted on both outcomes.
                tempImageFile.delete()
            } catch (e: IOException) {
                picked = false
            }
            // The callback runs through the queue message; if none is set, the result is never
            // reported.
            if (queueMessage != null) {
                queueMessage!!.run(Runnable { if (picked) {
                    onSSGameImagePickerResult(dstFilePath)
                }
                else {
                    onSSGameImagePickerResult("")
                }
                })
            }

            return true
        }
        return false
    }
}
