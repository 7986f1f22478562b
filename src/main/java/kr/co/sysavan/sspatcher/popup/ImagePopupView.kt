/*
 * Shows a bitmap in a transparent RelativeLayout and places invisible clickable views over regions
 * of the image. calculateScale finds the largest factor that fits the bitmap inside the display,
 * and the view is sized at 95% of that. The factor is computed once in init before create runs,
 * and addClickArea reuses it so that regions given in bitmap pixels line up with the drawn image.
 */
package kr.co.sysavan.sspatcher.popup

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.Display
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import kr.co.sysavan.sspatcher.SSLog
import kotlin.math.min

class ImagePopupView(context : Context, bitmap: Bitmap) : RelativeLayout(context) {
    companion object {
        private const val TAG : String = "DefaultImagePopupView"
        /**
         * Shrinks the fitted size to 95%, which leaves a small margin around the popup.
         */
        private const val DEFAULT_MARGIN : Float = 0.95f
    }

    /**
     * Must be set before create, because both create and addClickArea read it.
     */
    private var scale : Float

    init {
        scale = calculateScale(bitmap)
        create(bitmap)
    }

    private fun create(bitmap: Bitmap) : Unit {
        setBackgroundColor(Color.TRANSPARENT)

        val imageView = ImageView(context)
        imageView.setImageBitmap(bitmap)
        // FIT_XY stretches the image, but the width and height below use the same factor, so the
        // aspect ratio holds apart from integer truncation.
        imageView.scaleType = ImageView.ScaleType.FIT_XY
        addView(imageView, RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT)
        )

        // Example: a 1000x500 bitmap on a 1080x1920 window gives scale min(1.08, 3.84) = 1.08, so
        // the layout is 1026x513.
        layoutParams = RelativeLayout.LayoutParams(
            (bitmap.width * scale * DEFAULT_MARGIN).toInt(),
            (bitmap.height * scale * DEFAULT_MARGIN).toInt())
    }

    private fun calculateScale(bitmap: Bitmap) : Float {
        val windowSize : Point?
        val metrics = DisplayMetrics()
        val display : Display?

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display = context.display
            display?.getRealMetrics(metrics)
        } else {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            display = windowManager.defaultDisplay
            display.getMetrics(metrics)
        }

        try {
            windowSize = Point()

            display?.getSize(windowSize)

            val scaleX = windowSize.x.toFloat() / bitmap.width.toFloat()
            val scaleY = windowSize.y.toFloat() / bitmap.height.toFloat()

            // The smaller factor is the one that lets both dimensions fit inside the window.
            return min(scaleX, scaleY)
        } catch (e : Exception) {
            SSLog.e(TAG, e.toString())
        }

        return 1.0f
    }

    fun addClickArea(rect : Rect, clickListener : OnClickListener?) : Unit {
        val view = View(context)
        view.setOnClickListener(clickListener)

        // The rect is given in bitmap pixels and is scaled like the image into a new Rect, so the
        // caller's Rect is left as it is.
        val s = scale * DEFAULT_MARGIN
        // Example with s = 1.026: the rect (100,50,300,150) becomes (102,51,307,153), giving a
        // 205x102 view.
        val r = Rect(
            (rect.left * s).toInt(),
            (rect.top * s).toInt(),
            (rect.right * s).toInt(),
            (rect.bottom * s).toInt()
        )

        val param = RelativeLayout.LayoutParams(r.width(), r.height())
        // With no alignment rules set, RelativeLayout positions the view from its top-left corner,
        // so the margins act as the offset.
        param.leftMargin = r.left
        param.topMargin = r.top
        addView(view, param)
    }
}
