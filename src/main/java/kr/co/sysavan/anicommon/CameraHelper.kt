/*
 * Shows a live camera preview inside a host ViewGroup, keeps it aligned with the display rotation,
 * and captures a rotated, mirrored and cropped photo into an app-private folder. init must run
 * first: it picks the camera, copies the crop rectangle and creates the folder that startCamera
 * and capture rely on. startCamera and stopCamera open and release the device, and the rotation
 * poll calls them again whenever the screen turns. capture moves the state from Previewing to
 * TakingPicture, processes the JPEG on a background task, stops the camera, saves the file and
 * reports through the listener. States are also reported via CameraProxy.notifyCameraProxyState.
 */
package kr.co.sysavan.anicommon

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.hardware.Camera
import android.os.AsyncTask
import android.text.TextUtils
import android.util.Log
import android.view.Surface
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.content.ContextCompat
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class CameraHelper {

    /**
     * jpgFileName echoes the name passed to capture, while savedPath is the file actually written.
     * savedPath is an empty string when success is false.
     */
    interface OnCameraHelperListener {
        fun onCaptureComplete(jpgFileName: String, success: Boolean, savedPath: String)
    }

    @JvmField
    var camera: Camera? = null
    /**
     * Replaced by a new view on each startCamera call that has both a context and rectFCamera,
     * then added to surfacePlaceHolder.
     */
    internal var preview: CameraPreviewView? = null
    @JvmField
    var cameraHelperListener: OnCameraHelperListener? = null
    @JvmField
    var surfacePlaceHolder: ViewGroup? = null
    /**
     * Copied in init so later changes to the caller's rectangle do not reach the preview views
     * created from it.
     */
    @JvmField
    var rectFCamera: RectF? = null
    @JvmField
    var numberOfCameras: Int = 0
    /**
     * Gates startCamera, capture, switchCamera and the rotation poll; all of them act only while
     * Previewing.
     */
    @JvmField
    var currentState: State = State.Previewing
    @JvmField
    var currentCameraId: Int = 0
    @JvmField
    var currentCameraInfo: Camera.CameraInfo? = null
    @JvmField
    var localFolder: File? = null
    /**
     * Holds a Surface.ROTATION_* constant, not degrees, because the poll compares it with
     * display.rotation. It stays at -1 until setRotation first runs.
     */
    @JvmField
    var cameraRotation = -1
    /**
     * Degrees passed to Camera.setDisplayOrientation; capture reuses it to rotate the decoded
     * picture the same way.
     */
    @JvmField
    var displayOrientation: Int = 0

    enum class State {
        Previewing, TakingPicture, DoneTakingPicture, SavingPicture
    }

    /**
     * Stores the host view, listener and crop rectangle, picks the starting camera and creates the
     * folder for saved photos; it does not open the camera.
     */
    fun init(
            vg: ViewGroup, cameraRect: RectF?,
            faceCameraStart: Boolean,
            listener: OnCameraHelperListener) {

        surfacePlaceHolder = vg
        cameraHelperListener = listener
        rectFCamera = RectF(cameraRect)

        numberOfCameras = Camera.getNumberOfCameras()
        // If no camera has the requested facing, id 0 is kept.
        currentCameraId = 0

        for (i in 0 until numberOfCameras) {
            val tempCameraInfo = Camera.CameraInfo()
            Camera.getCameraInfo(i, tempCameraInfo)
            // The first camera whose facing matches the flag is chosen: front when faceCameraStart
            // is true, back otherwise.
            if (tempCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && faceCameraStart
               || tempCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK && !faceCameraStart) {
                currentCameraId = i
                break
            }
        }

        setCurrentState(State.Previewing)

        // The folder sits under the app's internal files directory; mkdirs does nothing when it
        // already exists.
        localFolder = File(surfacePlaceHolder!!.context.filesDir, "temp_camera")
        localFolder!!.mkdirs()
    }

    fun release() {
        // Only clears the image shown in the preview; the camera itself is released by stopCamera.
        if (preview != null) preview!!.setImagePreview(null)
    }

    fun relayOnResume() {
        Log.i(TAG, "onResume()")
        startCamera()
    }

    fun relayOnPause() {
        stopCamera()
    }

    fun setCurrentState(state: State) {
        currentState = state
    }

    fun startCamera() {
        // After a capture the state is DoneTakingPicture, so resuming does not reopen the camera
        // until setCurrentState(State.Previewing) is called.
        if (currentState != State.Previewing) {
            return
        }

        if (preview != null) {
            preview!!.setImagePreview(null)
        }

        val context = CameraProxy.gAppContext
        // Without a context or rectangle, the previous preview instance, if any, is reused below.
        if (context != null && rectFCamera != null) {
            preview = CameraPreviewView(context, rectFCamera!!)
        }

        if (surfacePlaceHolder != null) {
            // Removing all children keeps exactly one preview view in the placeholder.
            surfacePlaceHolder!!.removeAllViews()
            surfacePlaceHolder!!.addView(preview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            CameraProxy.notifyCameraProxyState(CameraProxy.CAMERAPROXY_STATE_WAITING_START)
        }

        try {
            // Camera.open throws when the camera cannot be opened; the catch below turns that into
            // an error state.
            camera = Camera.open(currentCameraId)
            currentCameraInfo = Camera.CameraInfo()
            Camera.getCameraInfo(currentCameraId, currentCameraInfo)

            // setRotation reads currentCameraInfo, so it must run after getCameraInfo has filled
            // it.
            setRotation()

            if (preview != null) preview!!.setCamera(camera as Camera, displayOrientation)

            CameraProxy.notifyCameraProxyState(CameraProxy.CAMERAPROXY_STATE_READY)

            // CAMERA_ORIENTATION_CHANGE_POLL
            CameraProxy.gHandler.post(mCheckRotation)
        } catch (e: Exception) {
            // A denied CAMERA permission is reported separately from every other open failure.
            if (ContextCompat.checkSelfPermission(CameraProxy.gAppContext!!, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                CameraProxy.notifyCameraProxyState(CameraProxy.CAMERAPROXY_STATE_ERROR_ANDROID_PERMISSION_DENIED)
            } else {
                CameraProxy.notifyCameraProxyState(CameraProxy.CAMERAPROXY_STATE_ERROR_UNKNOWN)
            }
        }
    }

    /**
     * Maps the display rotation to degrees and combines it with the sensor orientation. For
     * example, a back camera with orientation 90 on a display at ROTATION_0 gives (90 - 0 + 360) %
     * 360 = 90, and a front camera with orientation 270 at ROTATION_90 gives (270 + 90) % 360 = 0,
     * then (360 - 0) % 360 = 0.
     */
    private fun setRotation() {
        if (camera != null) {
            val windowManager = CameraProxy.gAppContext?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = windowManager.defaultDisplay
            val rotation = display.rotation

            var degrees: Int
            when (rotation) {
                Surface.ROTATION_0 -> degrees = 0
                Surface.ROTATION_90 -> degrees = 90
                Surface.ROTATION_180 -> degrees = 180
                Surface.ROTATION_270 -> degrees = 270
                else -> degrees = 0
            }

            if (currentCameraInfo != null) {
                var displayOrientation: Int
                if (currentCameraInfo!!.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    displayOrientation = (currentCameraInfo!!.orientation + degrees) % 360
                    // The front camera's preview is mirrored, so the angle is inverted; the outer
                    // % 360 turns 360 back into 0.
                    displayOrientation = (360 - displayOrientation) % 360

                } else {  // back-facing
                    // Adding 360 keeps the result non-negative before the modulo.
                    displayOrientation = (currentCameraInfo!!.orientation - degrees + 360) % 360
                }

                if (camera != null) camera!!.setDisplayOrientation(displayOrientation)

                cameraRotation = rotation
                this.displayOrientation = displayOrientation
            }
        }
    }

    @JvmField
    val mCheckRotation = object : Runnable {
        override fun run() {
            if (currentState == State.Previewing && camera != null) {
                val windowManager = CameraProxy.gAppContext?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val display = windowManager.defaultDisplay

                if (display.rotation != cameraRotation) {
                    stopCamera()
                    startCamera()
                } else {
                    CameraProxy.gHandler.postDelayed(this, 300)
                }
            }
        }
    }

    /**
     * With no camera open, this only reports NONE and leaves camera null. Otherwise the preview is
     * detached before stopPreview and release.
     */
    fun stopCamera() {
        CameraProxy.notifyCameraProxyState(CameraProxy.CAMERAPROXY_STATE_NONE)

        if (camera != null) {
            if (preview != null) {
                preview?.setCamera(null, 0)
            }

            camera!!.stopPreview()
            camera!!.release()
        }
        camera = null
    }

    fun switchCamera() {
        // Switching only happens while previewing. The id cycles, so with two cameras id 1 becomes
        // (1 + 1) % 2 = 0.
        if (numberOfCameras == 1) return

        if (currentState == State.Previewing) {
            stopCamera()
            currentCameraId = (currentCameraId + 1) % numberOfCameras
            startCamera()
        }
    }

    /**
     * An empty or null name falls back to tempSavedCamera.jpg.
     */
    fun capture(fileName: String) {
        if (currentState != State.Previewing) return

        CameraProxy.notifyCameraProxyState(CameraProxy.CAMERAPROXY_STATE_WAITING_CAPTURE)

        setCurrentState(State.TakingPicture)
        takePictureReal(if (TextUtils.isEmpty(fileName)) "tempSavedCamera.jpg" else fileName)
    }

    private fun takePictureReal(jpgFileName: String) {
        val fileFullPath = File(localFolder, jpgFileName)
        // Removes any earlier file with the requested name from localFolder.
        fileFullPath.delete()

        if (camera != null) {
            // The shutter callback reports SHUTTERED, no raw callback is given, and the JPEG
            // callback does the processing.
            camera!!.takePicture(object : Camera.ShutterCallback {
                override fun onShutter() {
                    CameraProxy.notifyCameraProxyState(CameraProxy.CAMERAPROXY_STATE_SHUTTERED)
                }
            }, null, object : Camera.PictureCallback {
                override fun onPictureTaken(data: ByteArray?, camera: Camera?) {
                    // Decoding and drawing run in doInBackground; onPostExecute then updates the
                    // state and calls the listener.
                    object : AsyncTask<Void, Void, String?>() {
                        override fun doInBackground(vararg voids: Void): String? {
                            data?.let { Log.d(TAG, "onPictureTaken datalen=" + it.size) }

                            var src: Bitmap? = null
                            // The preview's captureRateRt is treated as fractions of the image:
                            // its width and height scale the decoded size, and left and top give
                            // the crop offset.
                            val invRect = RectF(preview?.captureRateRt)
                            var output: Bitmap? = null

                            var scale = 1

                            var nwidth = invRect.width()
                            var nheight = invRect.height()

                            // At 90 or 270 degrees the sensor image's axes are swapped relative to
                            // the screen, so the width and height fractions are swapped too.
                            val isFlipped = displayOrientation == 90 || displayOrientation == 270
                            if (isFlipped) {
                                nwidth = invRect.height()
                                nheight = invRect.width()
                            }

                            if (data != null) {
                                try {
                                    val option = BitmapFactory.Options()
                                    // This first pass reads only the dimensions, to choose a
                                    // sample size before the full decode.
                                    option.inJustDecodeBounds = true

                                    BitmapFactory.decodeByteArray(data, 0, data.size, option)
                                    if (option.outWidth > 0) {
                                        val wscale = (option.outWidth * nwidth).toInt()
                                        val hscale = (option.outHeight * nheight).toInt()
                                        // The sample size is chosen so the smaller crop side is
                                        // about 1024 pixels or less. For example, 4000x3000 with
                                        // fractions 0.5 gives min(2000, 1500) = 1500, and (1500 +
                                        // 1023) / 1024 = 2.
                                        scale = (Math.min(wscale, hscale) + 1023) / 1024
                                        scale = Math.max(1, scale)
                                    }
                                } catch (ignore: Exception) {
                                }

                                // Each OutOfMemoryError frees partial bitmaps and retries with
                                // inSampleSize one larger; a decode exception or a null result
                                // ends the loop with no source.
                                while (true) {
                                    val option = BitmapFactory.Options()
                                    option.inSampleSize = scale
                                    option.inPurgeable = false

                                    var newSrc: Bitmap? = null
                                    var newOutput: Bitmap? = null
                                    try {
                                        System.gc()
                                        newSrc = try {
                                            BitmapFactory.decodeByteArray(data, 0, data.size, option)
                                        } catch (e: Exception) {
                                            break
                                        }
                                        if (newSrc == null) {
                                            break
                                        }

                                        try {
                                            val w = (newSrc.width * nwidth).toInt()
                                            val h = (newSrc.height * nheight).toInt()
                                            // The output is exactly the crop size in RGB_565, with
                                            // sides swapped when the picture is rotated by 90 or
                                            // 270.
                                            newOutput = if (isFlipped) Bitmap.createBitmap(h, w, Bitmap.Config.RGB_565) else Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)

                                            val value = String.format("crop = %d %d", w, h)
                                            Log.d(TAG, value)
                                        } catch (e: Exception) {
                                            // keep the decoded source even without a crop target
                                        }

                                        src = newSrc
                                        output = newOutput
                                        break
                                    } catch (e: OutOfMemoryError) {
                                        newOutput?.recycle()
                                        newSrc?.recycle()
                                    }

                                    scale++
                                }
                            }

                            val fSrcBmp = src
                            // Whether or not decoding worked, the decoded image is handed to the
                            // preview and the camera is stopped through CameraProxy.gHandler.
                            CameraProxy.gHandler.post {
                                if (preview != null) preview!!.setImagePreview(fSrcBmp)

                                stopCamera()
                            }

                            if (output != null && src != null) {
                                val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
                                val canvas = Canvas(output)

                                var dw = src.width
                                var dh = src.height

                                // dw and dh are the source's dimensions after rotation, the frame
                                // that the crop offsets refer to.
                                if (isFlipped) {
                                    dw = src.height
                                    dh = src.width
                                }

                                // Offsets scale the rotated size. For example, dw 3000 with
                                // invRect.left 0.1 gives cx 300.
                                val cx = (dw * invRect.left).toInt()
                                val cy = (dh * invRect.top).toInt()

                                val captureRect = RectF(cx.toFloat(), cy.toFloat(), (cx + output.width).toFloat(), (cy + output.height).toFloat())
                                val cropRect = RectF(0f, 0f, output.width.toFloat(), output.height.toFloat())

                                val matrix = Matrix()
                                // Pre-operations apply to points in reverse order. The source is
                                // mirrored for the front camera, centred on the origin, rotated by
                                // displayOrientation, then moved to the centre of the rotated
                                // frame. Finally the crop window starting at (cx, cy) is mapped
                                // onto the output.
                                matrix.setRectToRect(captureRect, cropRect, Matrix.ScaleToFit.FILL)
                                matrix.preTranslate((dw / 2).toFloat(), (dh / 2).toFloat())
                                matrix.preRotate(displayOrientation.toFloat())

                                matrix.preTranslate((-src.width / 2).toFloat(), (-src.height / 2).toFloat())

                                if (currentCameraInfo != null && currentCameraInfo!!.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                                    matrix.preScale(-1f, 1f, src.width.toFloat() / 2, 0f)
                                }

                                canvas.drawBitmap(src, matrix, paint)
                            }

                            // The saved name comes from the current time in milliseconds, not from
                            // jpgFileName.
                            val value = String.format("aniphoto_%d.jpg", System.currentTimeMillis())
                            var savedPath = File(localFolder, value).absolutePath

                            if (output != null) {
                                if (!saveBitmapFile(output, savedPath)) {
                                    savedPath = null
                                }
                            } else {
                                savedPath = null
                            }

                            // Only output is recycled here; src was passed to the preview.
                            if (output != null) output.recycle()

                            System.gc()
                            return savedPath
                        }

                        override fun onPostExecute(s: String?) {
                            // Leaves the state at DoneTakingPicture, which blocks capture,
                            // switchCamera and startCamera until it is reset.
                            setCurrentState(State.DoneTakingPicture)
                            if (cameraHelperListener != null) cameraHelperListener!!.onCaptureComplete(jpgFileName, s != null, s ?: "")
                        }
                    }.execute()
                }
            })
        }
    }

    /**
     * Decodes from the app's assets or from a file path, raising inSampleSize by one after each
     * OutOfMemoryError. The result is null for a null path, a missing placeholder or an
     * IOException.
     */
    fun loadImage(isFromAsset: Boolean, imgPath: String?): Bitmap? {
        var bitmap: Bitmap? = null
        var scale = 1

        if (imgPath != null) {
            do {
                // retried with a larger sample size when decoding runs out of memory
                var retry = false
                val option = BitmapFactory.Options()
                option.inSampleSize = scale
                var stream: InputStream? = null

                if (surfacePlaceHolder != null) {
                    try {
                        stream = if (isFromAsset) surfacePlaceHolder!!.context.assets.open(imgPath) else FileInputStream(imgPath)
                        bitmap = BitmapFactory.decodeStream(stream, null, option)
                    } catch (e: IOException) {
                        Log.e(TAG, "", e)
                    } catch (e: OutOfMemoryError) {
                        scale++
                        retry = true
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close()
                            } catch (e: IOException) {
                            }

                        }
                    }

                }
            } while (retry)
        }
        return bitmap
    }

    companion object {
        const val TAG = "CameraHelper"

        /**
         * A path ending in "png" is written as PNG; anything else is JPEG at quality 85. Success
         * is set only after the stream closes, and the partial file is deleted when it is false.
         */
        fun saveBitmapFile(bmp: Bitmap?, path: String): Boolean {
            var success = false
            var os: OutputStream? = null

            Log.d(TAG, "saveBitmapFile :$path")

            try {
                os = BufferedOutputStream(FileOutputStream(path))

                bmp?.compress(if (path.endsWith("png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 85, os)

                try {
                    os.close()

                    success = true
                } catch (e1: IOException) {
                }

            } catch (e: Exception) {
                Log.e(TAG, "", e)

                try {
                    os?.close()
                } catch (e1: IOException) {
                }
            } finally {
                try {
                    os?.close()
                } catch (e: IOException) {
                }
            }

            Log.d(TAG, "saveBitmapFile finish")

            if (!success) File(path).delete()
            return success
        }
    }
}
