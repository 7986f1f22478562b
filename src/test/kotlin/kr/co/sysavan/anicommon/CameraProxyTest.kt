/*
 * Drives CameraProxy in a Robolectric sandbox with shadow cameras and a shadow sensor picture,
 * reading the proxy's native callbacks back from NativeRecorder. Each camera test idles the main
 * looper, calls initCamera and startCamera, then waits until the tail of the recorded state
 * sequence matches what it expects. Teardown ends the camera and idles again, so the next test
 * meets a stopped proxy. The tests cover capture geometry, reopening on a face switch or an
 * activity pause, failure reports, and copying a file into the photo album.
 */
package kr.co.sysavan.anicommon

import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PixelFormat
import android.hardware.Camera
import android.os.Environment
import android.os.Looper
import android.app.Instrumentation
import host.NativeRecorder
import host.ShadowCameraSensor
import host.Start
import java.io.ByteArrayOutputStream
import java.io.File
import org.cocos2dx.lib.Cocos2dxGLSurfaceView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaScannerConnection

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraProxyTest {
    // the proxy and the recorder live on from test to test in one sandbox
    @Before
    fun clear() {
        // Camera info and the sensor picture are reset, so a test that adds no cameras sees
        // opening fail.
        ShadowCamera.clearCameraInfo()
        ShadowCameraSensor.picture = null
        NativeRecorder.clear()
    }

    @After
    fun end() {
        // Ends the camera even when a test failed midway. The idle then lets the end's posted work
        // run before the next test.
        CameraProxy.endCamera()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun addCameras() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT; orientation = 270 })
    }

    /**
     * The first argument of each state callback, in the order they were recorded.
     */
    private fun states() = NativeRecorder.calls("nativeNotifyOnCameraProxyState").map { it.args[0] }

    private fun startCamera() {
        // Idles first so work posted by the launch has run before initCamera.
        shadowOf(Looper.getMainLooper()).idle()
        CameraProxy.initCamera(0.3f, 0.1f, 0.4f, 0.8f, false)
        CameraProxy.startCamera()
        // A successful start ends with states 2 then 3 in these tests.
        awaitStates(2, 3)
    }

    private fun awaitStates(vararg expected: Int) {
        val end = System.currentTimeMillis() + 5000
        // Polls for up to five seconds. await on a name never expected serves only as a 50 ms
        // pause, and only the last expected.size states are compared, so earlier states don't
        // matter.
        while (states().takeLast(expected.size) != expected.toList() && System.currentTimeMillis() < end) {
            NativeRecorder.await("none", 50)
        }
        // Asserted again after the loop, so a timeout fails with both lists shown.
        assertEquals(expected.toList(), states().takeLast(expected.size))
    }

    @Test
    fun captureGivesTheCroppedRotatedShot() {
        addCameras()
        // an 800x600 sensor shot whose red tells the sensor x and green the sensor y
        val pixels = IntArray(800 * 600) { Color.rgb(it % 800 * 255 / 799, it / 800 * 255 / 599, 0) }
        ShadowCameraSensor.picture = ByteArrayOutputStream().also {
            // Quality 100 keeps JPEG loss small, so the colours read back stay within the
            // tolerances below.
            Bitmap.createBitmap(pixels, 800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, it)
        }.toByteArray()
        val activity = Start.launch()
        startCamera()
        // The GL surface is translucent while the camera is shown.
        assertEquals(PixelFormat.TRANSLUCENT, Cocos2dxGLSurfaceView.getFormat())

        CameraProxy.capture("a.jpg")
        val done = NativeRecorder.await("nativeNotifyOnCameraProxyCaptureComplete", 5000)
        assertNotNull(done)
        assertEquals("GLThread", done!!.thread)
        assertEquals(listOf("a.jpg", true), done.args.take(2))
        // This is the whole sequence since clear() emptied the recorder: 2 and 3 from the start,
        // then 4, 5 and 1 through the capture.
        assertEquals(listOf(2, 3, 4, 5, 1), states())
        val saved = File(done.args[2] as String)
        assertEquals(File(activity.filesDir, "temp_camera"), saved.parentFile)
        // the back camera turns the shot by 90 degrees and the rect, narrower than the preview
        // centred on it, takes the middle of the turned 600x800 frame at its full height: the
        // point at (0.8, 0.8) of the crop comes from sensor x 640, y 600 - (600 - w) / 2 - 0.8 w
        val options = BitmapFactory.Options()
        val shot = saved.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size, options) }
        assertEquals("image/jpeg", options.outMimeType)
        assertEquals(800, shot.height)
        // (width * 4 / 5, height * 4 / 5) is the point at (0.8, 0.8) of the crop.
        val c = shot.getPixel(shot.width * 4 / 5, shot.height * 4 / 5)
        // Red maps back to sensor x; 0.8 of 800 is 640, and 20 allows for JPEG loss.
        assertEquals(640.0, Color.red(c) * 799 / 255.0, 20.0)
        // Green maps back to sensor y. With crop width w, 600 - (600 - w) / 2 - 0.8 w simplifies
        // to 300 - 0.3 w.
        assertEquals(300 - 0.3 * shot.width, Color.green(c) * 599 / 255.0, 10.0)

        CameraProxy.endCamera()
        shadowOf(Looper.getMainLooper()).idle()
        // Ending the camera turns the surface opaque again.
        assertEquals(PixelFormat.OPAQUE, Cocos2dxGLSurfaceView.getFormat())
    }

    @Test
    fun switchFaceAndPauseReopenTheCamera() {
        addCameras()
        val activity = Start.launch()
        startCamera()
        // The back camera, id 0, is opened first.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        CameraProxy.switchFace()
        // Switching closes the camera (state 1) and runs the start states again on camera 1.
        awaitStates(1, 2, 3)
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())

        // A pause alone brings the state to 1, and the resume starts the camera again.
        Instrumentation().callActivityOnPause(activity)
        awaitStates(1)
        Instrumentation().callActivityOnResume(activity)
        awaitStates(1, 2, 3)
    }

    @Test
    fun anEmptyShotReportsFailure() {
        addCameras()
        Start.launch()
        startCamera()
        CameraProxy.capture("b.jpg")
        val done = NativeRecorder.await("nativeNotifyOnCameraProxyCaptureComplete", 5000)
        // Without a sensor picture the capture reports failure with an empty path.
        assertEquals(listOf("b.jpg", false, ""), done!!.args)
    }

    @Test
    fun aCameraThatFailsToOpenReportsPermissionOrUnknown() {
        // no camera info: opening fails
        Start.launch()
        shadowOf(Looper.getMainLooper()).idle()
        CameraProxy.initCamera(0f, 0f, 1f, 1f, true)
        CameraProxy.startCamera()
        // Without the CAMERA permission the failed open ends in state 8; once the permission is
        // granted, the same failure ends in state 7.
        awaitStates(2, 8)
        CameraProxy.endCamera()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        CameraProxy.startCamera()
        awaitStates(1, 2, 7)
    }

    @Test
    fun registerToPhotoAlbumCopiesAndScans() {
        val activity = Start.launch()
        val photo = File(activity.filesDir, "p.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // The copy goes to DCIM/wordpower under a name ending in _p.jpg; the idle lets the copy
        // and the media scan happen.
        CameraProxy.registerToPhotoAlbum(photo.path, "wordpower")
        shadowOf(Looper.getMainLooper()).idle()
        val copies = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "wordpower").listFiles()!!
        assertEquals(1, copies.size)
        assertTrue(copies[0].name.endsWith("_p.jpg"))
        assertTrue(copies[0].readBytes().contentEquals(byteArrayOf(1, 2, 3)))
        assertEquals(setOf(copies[0].absolutePath), ShadowMediaScannerConnection.getSavedPaths())

        val missing = File(activity.filesDir, "none.jpg").path
        CameraProxy.registerToPhotoAlbum(missing, "wordpower")
        val failed = NativeRecorder.await("nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete", 3000)
        // A missing source is not copied and reports its path with code 2.
        assertEquals(listOf(missing, 2), failed!!.args)
    }
}
