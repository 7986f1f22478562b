/*
 * Hosts a camera preview surface with an image overlay laid on top of it, both placed at the same
 * rectangle so that the preview covers the given camera rect. setCamera stores the camera and its
 * supported sizes, then asks for a layout. onMeasure picks a preview and picture size pair, and
 * onLayout scales and centers both children and derives captureRateRt. The surface callbacks
 * attach the display, apply the chosen sizes and start the preview, and stop it on destroy. The
 * camera must be set before surfaceCreated fires, because that is the only place the display is
 * attached.
 */
package kr.co.sysavan.anicommon

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.hardware.Camera
import android.text.TextUtils
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.ImageView
import java.io.IOException
import java.util.Collections
import kotlin.math.abs

/**
 * cameraRt is the area in this view's coordinates that the scaled preview must fully cover.
 */
class CameraPreviewView(context: Context, cameraRt: RectF) :
    ViewGroup(context), SurfaceHolder.Callback {

    companion object {
        const val TAG = "CameraProxy"
    }

    private var supportedPreviewSizes: List<Camera.Size>? = null
    private var supportedPicSizes: List<Camera.Size>? = null
    /**
     * Stays null until onLayout runs with changed bounds and a non-null camera rect.
     */
    var captureRateRt: RectF? = null


    private val surfaceView: SurfaceView
    var holder: SurfaceHolder
        private set
    var camera: Camera? = null

    /**
     * Assigned only in onMeasure, so it stays null until a camera has been set and a measure pass
     * has run.
     */
    var previewSize: Camera.Size? = null
        private set

    var picSize: Camera.Size? = null
        private set

    private var imageView: ImageView
    private var displayOrientation: Int = 0
    private var cameraRectF: RectF? = null

    /**
     * Bitmap currently shown in the overlay, owned by this view and recycled when a different one
     * replaces it.
     */
    private var imageViewBmp: Bitmap? = null

    init {
        surfaceView = SurfaceView(context)
        addView(surfaceView)
        imageView = ImageView(context)
        imageView.setLayerType(LAYER_TYPE_SOFTWARE, null)
        // FIT_XY stretches the overlay to exactly the surface's bounds, so overlay pixels line up
        // with preview pixels.
        imageView.scaleType = ImageView.ScaleType.FIT_XY
        addView(imageView)
        holder = surfaceView.holder
        holder.addCallback(this)
        // This flag has no effect on Android 3.0 and later, where the surface type is set
        // automatically.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
        cameraRectF = cameraRt
    }

    /**
     * With a null camera the stored sizes and orientation keep their old values, and no layout is
     * requested.
     */
    fun setCamera(cam: Camera?, dispOrientation: Int) {
        camera = cam

        if (camera != null) {
            supportedPreviewSizes = camera!!.parameters.supportedPreviewSizes
            supportedPicSizes = camera!!.parameters.supportedPictureSizes
            displayOrientation = dispOrientation
            requestLayout()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = ViewGroup.resolveSize(suggestedMinimumWidth, widthMeasureSpec)
        val height = ViewGroup.resolveSize(suggestedMinimumHeight, heightMeasureSpec)
        setMeasuredDimension(width, height)

        // Sizes are chosen only after setCamera, and the selection depends only on the size lists,
        // not on width or height.
        if (supportedPreviewSizes != null && supportedPicSizes != null) {
            val sizes = getOptimalPreviewSizeAndPicSize(
                supportedPreviewSizes!!,
                supportedPicSizes!!,
                width,
                height
            )
            previewSize = sizes[0]
            picSize = sizes[1]

            val w = previewSize!!.width
            Log.i(
                TAG,
                "preview = $widthMeasureSpec $heightMeasureSpec $w ${previewSize!!.height}"
            )

            Log.i(
                TAG,
                "pic = ${picSize!!.width} ${picSize!!.height}"
            )
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Child 0 is the surface and child 1 is the overlay, following the order of addView in
        // init.
        if (changed && childCount > 0) {
            val child = getChildAt(0)
            val imgViewChild = getChildAt(1)
            val width = r - l
            val height = b - t

            var previewWidth = width
            var previewHeight = height
            if (previewSize != null) {
                previewWidth = previewSize!!.width
                previewHeight = previewSize!!.height

                // Camera sizes are reported in landscape, so at 90 or 270 degrees width and height
                // swap to match the rotated display.
                if (displayOrientation == 90 || displayOrientation == 270) {
                    previewWidth = previewSize!!.height
                    previewHeight = previewSize!!.width
                }
            }

            if (cameraRectF != null) {
                val rt = cameraRectF!!
                val scaleX = rt.width() / previewWidth
                val scaleY = rt.height() / previewHeight
                // Taking the larger scale crops instead of letterboxing. For example, a 1080x1080
                // rect at the origin and a 720x1280 preview give a scale of 1.5 and a 1080x1920
                // surface at top -420, so captureRateRt becomes 0, 0.21875, 1, 0.78125.
                val scale = Math.max(scaleX, scaleY)
                val scaledWidth = (previewWidth * scale).toInt()
                val scaledHeight = (previewHeight * scale).toInt()

                Log.i(
                    TAG,
                    "onLayout ori=$previewWidth $previewHeight -> $scaledWidth $scaledHeight"
                )

                // scaledWidth / 2 is integer division, so an odd size shifts the surface half a
                // pixel left or up.
                val surfaceLeft = (rt.centerX() - scaledWidth / 2).toInt()
                val surfaceTop = (rt.centerY() - scaledHeight / 2).toInt()
                val surfaceRight = surfaceLeft + scaledWidth
                val surfaceBottom = surfaceTop + scaledHeight
                child.layout(surfaceLeft, surfaceTop, surfaceRight, surfaceBottom)
                imgViewChild.layout(surfaceLeft, surfaceTop, surfaceRight, surfaceBottom)

                // Camera rect relative to the laid-out preview, as fractions of its size
                this.captureRateRt = RectF(
                    (rt.left - surfaceLeft) / scaledWidth,
                    (rt.top - surfaceTop) / scaledHeight,
                    (rt.width() / scaledWidth) + ((rt.left - surfaceLeft) / scaledWidth),
                    (rt.height() / scaledHeight) + ((rt.top - surfaceTop) / scaledHeight)
                )
            }
        }
    }

    /**
     * An IOException from attaching the display is logged and swallowed, leaving the preview
     * blank.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        Log.i(TAG, "surfaceCreated")
        try {
            if (camera != null) {
                camera!!.setPreviewDisplay(holder)
            }
        } catch (e: IOException) {
            Log.e(TAG, "IOException caused by setPreviewDisplay()", e)
        }

    }

    /**
     * This only stops the preview; the camera itself is not released here.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        Log.i(TAG, "surfaceDestroyed")
        if (camera != null) {
            camera!!.stopPreview()
        }
    }

    // Picks the preview size whose aspect ratio best matches a picture size;
    // on ties, picture sizes larger than 2048 are skipped.
    private fun getOptimalPreviewSizeAndPicSize(
        arrPreviewSizes: List<Camera.Size>,
        arrPicSizes: List<Camera.Size>, w: Int, h: Int
    ): Array<Camera.Size?> {
        // Index 0 holds the preview size and index 1 the picture size; both stay null when either
        // list is empty.
        val retResult = arrayOfNulls<Camera.Size>(2)
        var targetRatio = -1.0f
        var ratioDiff = 999999.0f
        var bestRatioDiff = 999999.0f
        var arrPrevSizes: MutableList<Camera.Size> = ArrayList(arrPreviewSizes)
        var arrPSizes: MutableList<Camera.Size> = ArrayList(arrPicSizes)
        // Orders sizes by area, smallest first, and breaks equal areas by width.
        val comparator = object : Comparator<Camera.Size> {
            override fun compare(lhs: Camera.Size, rhs: Camera.Size): Int {
                if (lhs.width == rhs.width && lhs.height == rhs.height)
                    return 0
                if (lhs.width * lhs.height < rhs.width * rhs.height)
                    return -1
                return if (lhs.width * lhs.height > rhs.width * rhs.height)
                    1
                else if (lhs.width >= rhs.width)
                    1
                else
                    -1
            }
        }
        Collections.sort(arrPrevSizes, comparator)
        Collections.sort(arrPSizes, comparator)
        for (pictureSize in arrPSizes) {
            // For example, 4000x3000 gives 1.333, and a 640x480 preview matches it exactly while
            // 1280x720 is off by 0.444.
            targetRatio = pictureSize.width.toFloat() / pictureSize.height
            var optimalSize: Camera.Size? = null
            for (size in arrPrevSizes) {
                ratioDiff = abs(targetRatio - size.width.toFloat() / size.height)

                // Because of <=, the later and larger preview size wins among equal ratios. With
                // pictures 1600x1200 and 4000x3000 and previews 640x480 and 1280x960, the result
                // is 1280x960 with 1600x1200.
                if (ratioDiff <= bestRatioDiff) {
                    // Picture sizes run smallest first, so a tie lets a larger picture size
                    // replace the current pick unless its longer side exceeds 2048. bestRatioDiff is never
                    // reset, so the best difference is shared across all picture sizes.
                    if (ratioDiff == bestRatioDiff && Math.max(pictureSize.width, pictureSize.height) > 2048) {
                        continue
                    }
                    optimalSize = size
                    bestRatioDiff = ratioDiff
                    retResult[0] = optimalSize
                    retResult[1] = pictureSize
                }
            }
        }
        return retResult
    }

    /**
     * previewSize and picSize come from onMeasure; if either is still null, the camera keeps its
     * current setting for it.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {
        Log.i(TAG, "surfaceChanged $w $h")
        if (camera != null) {
            var parameters: Camera.Parameters? = null
            if (camera != null) {
                parameters = camera!!.parameters
            }
            if (parameters != null) {
                if (previewSize != null) {
                    parameters.setPreviewSize(previewSize!!.width, previewSize!!.height)
                }
                if (picSize != null) {
                    parameters.setPictureSize(picSize!!.width, picSize!!.height)
                }

                // Continuous-picture focus is applied only when the camera lists it among its
                // supported modes.
                val focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                val supportFocus = HashSet(parameters.supportedFocusModes)
                if (!TextUtils.isEmpty(focusMode) && supportFocus.contains(focusMode)) {
                    Log.d(TAG, "setFocusMode = $focusMode")
                    parameters.focusMode = focusMode
                }

                // JPEG quality is on a 0 to 100 scale.
                parameters.setJpegQuality(80)

                // Failures here and in startPreview are swallowed without a log, so a rejected
                // parameter set leaves no trace.
                try {
                    camera?.parameters = parameters
                } catch (e: Exception) {
                }

                // Lays out the children again with the sizes just applied before the preview
                // starts.
                requestLayout()

                try {
                    camera?.startPreview()
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * The previous bitmap is recycled unless it is the same object, so callers must not reuse it;
     * passing null clears the overlay.
     */
    fun setImagePreview(bmp: Bitmap?) {

        // Detaches the bitmap first so the ImageView never draws one that has been recycled.
        imageView.setImageBitmap(null)

        if (imageViewBmp != null && imageViewBmp != bmp) {
            if (!imageViewBmp!!.isRecycled) {
                imageViewBmp!!.recycle()
            }
        }

        imageViewBmp = null
        // System.gc only requests a collection; the runtime may ignore it.
        System.gc()

        imageViewBmp = bmp
        imageView.setImageBitmap(bmp)
    }
}
