/*
 * Hosts a camera preview inside a ViewGroup for native code and reports results back to it.
 * setPlaceHolder must come first: initCamera turns relative coordinates into a pixel rectangle
 * against that view, and startCamera passes the rectangle and face flag to a new CameraHelper.
 * endCamera then tears the helper down on the main thread. Capture results, photo-album outcomes
 * and state codes go back through the external notify functions, and each is sent only while a
 * queue message is set.
 */
package kr.co.sysavan.anicommon

import android.content.Context
import android.graphics.RectF
import android.media.MediaScannerConnection
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import java.io.File
import java.lang.ref.WeakReference
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage
import kr.co.sysavan.sspatcher.SSFileHelper
import org.cocos2dx.lib.Cocos2dxGLSurfaceView

object CameraProxy {
    const val TAG = "CameraProxy"
    /**
     * Plain int state codes passed on as they are. Nothing in this object compares against them;
     * callers pass one of them to notifyCameraProxyState.
     */
    const val CAMERAPROXY_STATE_NONE = 1
    const val CAMERAPROXY_STATE_WAITING_START = 2
    const val CAMERAPROXY_STATE_READY = 3
    const val CAMERAPROXY_STATE_WAITING_CAPTURE = 4
    const val CAMERAPROXY_STATE_SHUTTERED = 5
    const val CAMERAPROXY_STATE_ERROR_IOS_PERMISSION_DENIED = 6
    const val CAMERAPROXY_STATE_ERROR_UNKNOWN = 7
    const val CAMERAPROXY_STATE_ERROR_ANDROID_PERMISSION_DENIED = 8
    /**
     * Of these results, registerToPhotoAlbum only ever reports SUCCESS or ERROR_UNKNOWN.
     */
    const val CAMERAPROXY_REGISTERPHOTOALBUM_RESULT_SUCCESS = 0
    const val CAMERAPROXY_REGISTERPHOTOALBUM_RESULT_ERROR_ACCESS_DENIED_IOS = 1
    const val CAMERAPROXY_REGISTERPHOTOALBUM_RESULT_ERROR_UNKNOWN = 2

    private var queueMessage: CommonGLQueueMessage? = null
    /**
     * Starts empty, so every get() returns null until setPlaceHolder runs; the weak reference does
     * not keep the view alive.
     */
    private var placeHolder = WeakReference<ViewGroup>(null)
    @JvmField
    var gCameraRect: RectF? = null
    @JvmField
    var gStartFaceCameraStart = false
    @JvmField
    var gHandler = Handler(Looper.getMainLooper())
    @JvmField
    var gAppContext: Context? = null

    @JvmStatic
    external fun nativeNotifyOnCameraProxyState(status: Int)

    @JvmStatic
    external fun nativeNotifyOnCameraProxyCaptureComplete(jpgFileName: String, success: Boolean, savedPath: String)

    @JvmStatic
    external fun nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete(path: String, result: Int)

    @JvmStatic
    fun setQueueMessage(glQueue: CommonGLQueueMessage?) {
        queueMessage = glQueue
    }

    @JvmStatic
    fun setPlaceHolder(vg: ViewGroup) {
        placeHolder = WeakReference(vg)
        // The application context is kept because registerToPhotoAlbum needs a context for media
        // scanning, even after the holder view is gone.
        gAppContext = vg.context.applicationContext
    }

    @JvmStatic
    fun relayOnResume() {
        val helper = cameraHelper
        if (helper != null) {
            // Only when a helper exists is the surface switched back to translucent before the
            // helper resumes.
            Cocos2dxGLSurfaceView.setFormatTranslucent()
            helper.relayOnResume()
        }
    }

    @JvmStatic
    fun relayOnPause() {
        val helper = cameraHelper
        if (helper != null) {
            helper.relayOnPause()
        }
    }

    @JvmStatic
    fun initCamera(
        camLeft: Float,
        camTop: Float,
        camWidth: Float,
        camHeight: Float,
        faceCameraStart: Boolean
    ) {
        val cameraPlaceHolder = placeHolder.get()

        // If the holder has been collected, the call is ignored and the previous rect and flag
        // stay. Example: holder 1080x1920 with left 0.1, top 0.2, width 0.5, height 0.25 gives
        // RectF(108, 384, 648, 864). A holder not yet laid out has size 0 and yields an empty
        // rect.
        if (cameraPlaceHolder != null) {
            // Relative coordinates are scaled to the place holder's size
            gCameraRect = RectF(
                cameraPlaceHolder.width * camLeft,
                cameraPlaceHolder.height * camTop,
                cameraPlaceHolder.width * (camLeft + camWidth),
                cameraPlaceHolder.height * (camTop + camHeight)
            )
            gStartFaceCameraStart = faceCameraStart
        }
    }

    @JvmStatic
    fun startCamera() {
        // All helper work runs on the main looper. If the holder is gone by then, the runnable
        // returns without creating a helper.
        gHandler.post(Runnable {
            Cocos2dxGLSurfaceView.setFormatTranslucent()

            val cameraPlaceHolder = placeHolder.get() ?: return@Runnable

            // Throws IllegalStateException if startCamera runs twice without an endCamera in
            // between.
            check(cameraHelper == null)
            cameraHelper = CameraHelper()

            cameraHelper?.init(
                cameraPlaceHolder, gCameraRect, gStartFaceCameraStart,
                object : CameraHelper.OnCameraHelperListener {
                    override fun onCaptureComplete(jpgFileName: String, success: Boolean, savedPath: String) {
                        queueMessage?.run {
                            nativeNotifyOnCameraProxyCaptureComplete(
                                jpgFileName, success, savedPath
                            )
                        }
                    }

                })
            // Resumes at once so the preview starts without waiting for the next activity resume.
            cameraHelper?.relayOnResume()
        }
        )
    }

    @JvmStatic
    fun endCamera() {
        gHandler.post(Runnable {
            // The helper is stopped before it is released. Clearing the field lets the next
            // startCamera pass its check.
            Cocos2dxGLSurfaceView.setFormatOpaque()

            cameraHelper?.let {
                it.stopCamera()
                it.release()
            }
            cameraHelper = null

            placeHolder.get()?.let {
                // Removes every child of the holder, not only views the helper added.
                it.removeAllViews()
            }
        }
        )
    }

    @JvmStatic
    fun switchFace() {
        gHandler.post(Runnable {
            // Does nothing when no camera has been started.
            cameraHelper?.switchCamera()
        }
        )
    }

    @JvmStatic
    fun capture(jpgFileName: String) {
        gHandler.post(Runnable {
            cameraHelper?.capture(jpgFileName)
        })
    }

    @JvmStatic
    fun registerToPhotoAlbum(path: String, folderName: String) {
        // The copy runs on the calling thread. The copy's name is the current epoch milliseconds,
        // an underscore and the original name, e.g. /x/a.jpg becomes 1234_a.jpg, so repeated
        // registrations of one file do not collide.
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), folderName)
        folder.mkdirs()

        val origin = File(path)

        val newTitle = System.currentTimeMillis().toString() + "_" + origin.name
        val dst = File(folder,newTitle)

        val result = SSFileHelper.copyFile(dst, origin)
        if (result) {
            // The scan is started from the main thread. The listener reports the scanned path,
            // with SUCCESS when the scan produced a uri and ERROR_UNKNOWN when it did not.
            gHandler.post(Runnable {
                MediaScannerConnection.scanFile(gAppContext, arrayOf(
                    dst.absolutePath
                ), null, MediaScannerConnection.OnScanCompletedListener { filePath, uri ->
                    val success = uri != null
                    queueMessage?.run {
                        nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete(
                            filePath,
                            if (success) CAMERAPROXY_REGISTERPHOTOALBUM_RESULT_SUCCESS else CAMERAPROXY_REGISTERPHOTOALBUM_RESULT_ERROR_UNKNOWN)
                    }
                })
            })
        } else {
            // On copy failure the original path is reported, not the destination.
            queueMessage?.run {
                nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete(
                    path, CAMERAPROXY_REGISTERPHOTOALBUM_RESULT_ERROR_UNKNOWN)
            }
        }
    }

    @JvmStatic
    fun notifyCameraProxyState(state: Int) {
        queueMessage?.run {
            nativeNotifyOnCameraProxyState(state) }
    }

    /**
     * A null value means no camera is running. The field is set and cleared only inside runnables
     * posted to the main looper.
     */
    private var cameraHelper: CameraHelper? = null
}
