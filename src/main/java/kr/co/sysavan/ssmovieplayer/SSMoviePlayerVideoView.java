/*
 * Lays out a SurfaceView for video and an ImageView on the same rectangle inside this ViewGroup.
 * The rectangle is either set directly by the caller or derived from a packed view mode and the
 * video size. The low byte of the mode picks a scale rule, bits 0x0F00 the horizontal alignment
 * and bits 0xF000 the vertical one. Each setter stores its state and requests a layout, and
 * onLayout calls adjustViewRect and places both children there.
 */
package kr.co.sysavan.ssmovieplayer;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Locale;

public class SSMoviePlayerVideoView extends ViewGroup {
	///////////////////////////////////////////////////////////////////////////////////////////////
	// Static ///////////////////////////////////////////////////////////////////////////////////////////////////////////
	static final String TAG = "SSMoviePlayerVideoView";
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// Constants ///////////////////////////////////////////////////////////////////////////////////////
	public final static int VIEWMODE_CUSTOM = 0xffff;
	/**
	 * Scale values fill the low byte and are ORed with one X and one Y alignment, e.g.
	 * VIEWMODE_SCALE_FULL_INSIDE | VIEWMODE_ALIGN_BOTTOM = 0x2005.
	 */
	public final static int VIEWMODE_SCALE_FIT_XY = 0x00;
	public final static int VIEWMODE_SCALE_ORIGINAL = 0x01;
	public final static int VIEWMODE_SCALE_FIT_WIDTH = 0x02;
	public final static int VIEWMODE_SCALE_FIT_HEIGHT = 0x03;
	public final static int VIEWMODE_SCALE_FULL_CROP = 0x04;
	public final static int VIEWMODE_SCALE_FULL_INSIDE = 0x05;
	/**
	 * The center values are zero, so a mode with no alignment bits is centered on both axes.
	 */
	public final static int VIEWMODE_ALIGN_CENTER = 0x0000;
		public final static int VIEWMODE_ALIGN_CENTER_X = 0x0000;
		public final static int VIEWMODE_ALIGN_CENTER_Y = 0x0000;
	public final static int VIEWMODE_ALIGN_LEFT = 0x0100;
	public final static int VIEWMODE_ALIGN_RIGHT = 0x0200;
	public final static int VIEWMODE_ALIGN_TOP = 0x1000;
	public final static int VIEWMODE_ALIGN_BOTTOM = 0x2000;


	///////////////////////////////////////////////////////////////////////////////////////////////
	// Variables ///////////////////////////////////////////////////////////////////////////
	SurfaceView mSurfaceView;
	ImageView mImageView;
	
	/**
	 * In custom mode this holds the caller's rectangle; in every other mode adjustViewRect
	 * overwrites it on each layout.
	 */
	Rect mViewRect = new Rect();
	int mViewMode = VIEWMODE_SCALE_FIT_XY;
	/**
	 * These act as divisors for the scale ratios in adjustViewRect.
	 */
	int mVideoWidth = 1;
	int mVideoHeight = 1;
	
	SurfaceHolder mHolder;

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Function: Initialize ///////////////////////////////////////////////////////////////////////////////////////
	public SSMoviePlayerVideoView(Context context) {
		super(context);

		// Adding order matters: onLayout reads child 0 and child 1, and the image, added second,
		// is drawn over the surface.
		mSurfaceView = new SurfaceView(context);
		addView(mSurfaceView);

		mImageView = new ImageView(context);
		addView(mImageView);
		// FIT_XY stretches the image to exactly the rectangle the video gets.
		mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
	}
	
	public SurfaceView getSurfaceView() {
		return mSurfaceView;
	}
	
	public ImageView getImageView() {
		return mImageView;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Function: View mode ///////////////////////////////////////////////////////////////////////////////////////
	public void setViewMode(int viewMode) {
		mViewMode = viewMode;
		requestLayout();
	}
	
	public void setCustomVideoPosition(int x, int y, int width, int height) {
		mViewMode = VIEWMODE_CUSTOM;
		// The rectangle is in this view's coordinates and is kept as is, because adjustViewRect
		// skips custom mode.
		mViewRect.set(x, y, x + width, y + height);
		requestLayout();
	}
	
	public void setVideoSize(int width, int height) {
		mVideoWidth = width;
		mVideoHeight = height;
		requestLayout();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Function: Adjust ///////////////////////////////////////////////////////////////////////////////////////
	protected void adjustViewRect(int width, int height) {
		
		if (mViewMode != VIEWMODE_CUSTOM) {
			int	scaleType, alignX, alignY;
			int vw;
			int vh;
			int x;
			int y;
			float ratio;
			
			scaleType	= mViewMode & 0x00FF;
			alignX	= mViewMode & 0x0F00;
			alignY	= mViewMode & 0xF000;
			
			vw = 0;
			vh = 0;
			
			if (scaleType == VIEWMODE_SCALE_ORIGINAL) {
				vw = mVideoWidth;
				vh = mVideoHeight;
			} else if (scaleType == VIEWMODE_SCALE_FULL_CROP) {
				// Example: view 1080x1920 and video 1920x1080 give ratios 0.5625 and 1.7778. The
				// max gives 3413x1920, so the centered x of (1080-3413)/2 = -1166 reaches past
				// both side edges.
				ratio = Math.max((float)width / mVideoWidth, (float)height / mVideoHeight);
				vw = (int)(mVideoWidth * ratio);
				vh = (int)(mVideoHeight * ratio);
			} else if (scaleType == VIEWMODE_SCALE_FULL_INSIDE) {
				// With the same numbers the min ratio 0.5625 gives 1080x607, and centering gives y
				// = (1920-607)/2 = 656.
				ratio = Math.min((float)width / mVideoWidth, (float)height / mVideoHeight);
				vw = (int)(mVideoWidth * ratio);
				vh = (int)(mVideoHeight * ratio);			
			} else if (scaleType == VIEWMODE_SCALE_FIT_XY) {
				// FIT_XY ignores the video's aspect ratio.
				vw = width;
				vh = height;			
			} else if (scaleType == VIEWMODE_SCALE_FIT_WIDTH) {
				ratio = (float)width / mVideoWidth;
				vw = (int)(mVideoWidth * ratio);
				vh = (int)(mVideoHeight * ratio);			
			} else if (scaleType == VIEWMODE_SCALE_FIT_HEIGHT) {
				ratio = (float)height / mVideoHeight;
				vw = (int)(mVideoWidth * ratio);
				vh = (int)(mVideoHeight * ratio);			
			} else {
				// An unknown scale type leaves vw and vh at 0, so both children get an empty
				// rectangle.
				Log.e(TAG, String.format(Locale.US, "Invalid ScaleType %d", scaleType));
			}
			
			x = 0;
			y = 0;
			
			// An alignment value that matches none of these, such as 0x0300, leaves x at 0.
			if (alignX == VIEWMODE_ALIGN_CENTER) {
				x = (width - vw) / 2;
			} else if (alignX == VIEWMODE_ALIGN_LEFT) {
				x = 0;
			} else if (alignX == VIEWMODE_ALIGN_RIGHT) {
				x = width - vw;
			}
			
			if (alignY == VIEWMODE_ALIGN_CENTER) {
				y = (height - vh) / 2;
			} else if (alignY == VIEWMODE_ALIGN_TOP) {
				y = 0;
			} else if (alignY == VIEWMODE_ALIGN_BOTTOM) {
				y = height - vh;
			}
			
			mViewRect.set(x, y, x + vw, y + vh);
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Function: Layout ///////////////////////////////////////////////////////////////////////////////////////	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The video size plays no part here; under AT_MOST, such as wrap_content, this can resolve
		// to the suggested minimum.
		int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
	    int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
	    setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// With fewer than two children nothing is laid out.
		if (getChildCount() > 1) {
			View kid1 = getChildAt(0);
			View kid2 = getChildAt(1);
			
			// The span from left to right and from top to bottom is this view's own size, the area
			// the alignment is measured against.
			adjustViewRect(right - left, bottom - top);
			
			kid1.layout(mViewRect.left, mViewRect.top, mViewRect.right, mViewRect.bottom);
			kid2.layout(mViewRect.left, mViewRect.top, mViewRect.right, mViewRect.bottom);
		}
	}
	
}
