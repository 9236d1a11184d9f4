/*
 * An image view that lets the user pan and pinch-zoom a loaded image through a matrix while
 * keeping it placed within the display area. setImageDrawable records the image and display sizes
 * and fits the image, centred, into the display. Until then, touches are ignored. The touch
 * listener switches between NONE, DRAG and ZOOM. On each move it rebuilds the matrix from
 * savedMatrix, taken at the start of the gesture. After every event it clamps the translation so a
 * larger image leaves no gap at an edge, and a smaller one is centred on that axis.
 */
package com.melmevel.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.melmevel.utils.SizeUtils;

public class TouchImageView extends NetworkedCacheableImageView {
	Matrix matrix;
	// We can be in one of these 3 states
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	/**
	 * The gesture state. DRAG is set on the first finger, ZOOM on a second finger spread far
	 * enough apart, and NONE when any finger lifts.
	 */
	int mode = NONE;

	// Remember some things for zooming
	private PointF start = new PointF();
	private PointF mid = new PointF();
	/**
	 * The finger spacing when the second finger went down. It is the base of the scale ratio
	 * during ZOOM.
	 */
	private float oldDist = 1f;
	/**
	 * A snapshot of the matrix at gesture start. Moves apply their full offset or ratio to it, so
	 * steps within one gesture do not compound.
	 */
	Matrix savedMatrix;
	private Context context;
	/**
	 * When true, each ACTION_DOWN asks the parent not to intercept, so a drag pans the zoomed
	 * image instead of going to the parent.
	 */
	private boolean isZoomed = false;
	private boolean isDrawableSet = false;

	private int imageWidth;
	private int imageHeight;

	/**
	 * The display area used for fitting and clamping. It is the view size, or the screen minus the
	 * status and action bars if the view is not laid out yet.
	 */
	private int displayWidth;
	private int displayHeight;

	public TouchImageView(Context context) {
		super(context);
		setupImageView(context);
	}

	public TouchImageView(Context context, AttributeSet attrSet) {
		super(context, attrSet);
		setupImageView(context);
	}

	private void setupImageView(Context context) {
		this.context = context;
		super.setClickable(true);
		setScaleType(ImageView.ScaleType.MATRIX);

		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent rawEvent) {
				if (!isDrawableSet)
					return false;
				WrapMotionEvent event = WrapMotionEvent.wrap(rawEvent);

				switch (event.getAction() & MotionEvent.ACTION_MASK) {

				case MotionEvent.ACTION_DOWN:
					savedMatrix.set(matrix);
					start.set(event.getX(), event.getY());
					mode = DRAG;
					if (isZoomed) {
						// An unzoomed image leaves interception on, so the parent can still take
						// swipes.
						v.getParent().requestDisallowInterceptTouchEvent(true);
					}
					break;

				case MotionEvent.ACTION_POINTER_DOWN:
					oldDist = spacing(event);
					// Spacing of 10 px or less is ignored, and the gesture stays a DRAG.
					if (oldDist > 10f) {
						savedMatrix.set(matrix);
						midPoint(mid, event);
						mode = ZOOM;
					}
					break;

				case MotionEvent.ACTION_UP:
					int xDiff = (int) Math.abs(event.getX() - start.x);
					int yDiff = (int) Math.abs(event.getY() - start.y);
					// Movement under 8 px on both axes since ACTION_DOWN counts as a tap.
					if (xDiff < 8 && yDiff < 8) {
						performClick();
					}
					v.getParent().requestDisallowInterceptTouchEvent(false);
				// ACTION_UP falls through to here, so lifting any finger resets mode to NONE, and
				// later moves do nothing until the next ACTION_DOWN.
				case MotionEvent.ACTION_POINTER_UP:
					mode = NONE;
					break;

				case MotionEvent.ACTION_MOVE:

					if (mode == DRAG) {
						matrix.set(savedMatrix);
						matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
					} else if (mode == ZOOM) {
						float newDist = spacing(event);
						if (newDist > 10f) {
							matrix.set(savedMatrix);
							// For example, fingers that started 100 px apart and are now 150 px
							// apart give 1.5, applied to savedMatrix.
							float wantedScale = newDist / oldDist;
							float[] values = new float[9];
							matrix.getValues(values);

							float currentImageScaleX = values[Matrix.MSCALE_X];
							float currentImageScaleY = values[Matrix.MSCALE_Y];

							float wantedImageWidth = currentImageScaleX * imageWidth * wantedScale;
							float wantedImageHeight = currentImageScaleY * imageHeight * wantedScale;

							isZoomed = true; // TODO: Actually determine this
							// If the image would shrink below the display on both axes, the scale
							// becomes the smaller fit ratio instead. For example, a 1000x500 image
							// at scale 1 on an 800x600 display gives fitX 0.8 and fitY 1.2, so 0.8
							// is used, making it 800x400.
							if (wantedScale < 1 && wantedImageWidth < displayWidth && wantedImageHeight < displayHeight) {
								float fitXScale = displayWidth / (currentImageScaleX * imageWidth);
								float fitYScale = displayHeight / (currentImageScaleY * imageHeight);
								if (fitXScale < fitYScale) {
									wantedScale = fitXScale;
								} else {
									wantedScale = fitYScale;
								}
								isZoomed = false;
							} else if (wantedScale > 1 &&
									wantedImageWidth >= displayWidth * 3 &&
									wantedImageHeight >= displayHeight * 3) {

								// The cap is three times the display. With the same 1000x500 image
								// on 800x600, fitX is 2.4 and fitY is 3.6, so the larger one, 3.6,
								// is used.
								float fitXScale = displayWidth * 3 / (currentImageScaleX * imageWidth);
								float fitYScale = displayHeight * 3 / (currentImageScaleY * imageHeight);
								if (fitXScale > fitYScale) {
									wantedScale = fitXScale;
								} else {
									wantedScale = fitYScale;
								}
							}
							// Scaling is about the finger midpoint recorded at the second finger
							// down.
							matrix.postScale(wantedScale, wantedScale, mid.x, mid.y);
						}
					}
					break;
				}

				// This clamp runs after every event type, not just moves. For example, with a
				// display width of 800, an image width of 1200 and a translate of -500, the
				// translate becomes -400 so the right edge lines up. A 600-wide image gets a
				// translate of 100 so it is centred.
				float[] values = new float[9];
				matrix.getValues(values);
				
				float imageXTranslate = values[Matrix.MTRANS_X];
				float imageYTranslate = values[Matrix.MTRANS_Y];

				float currentWidth = values[Matrix.MSCALE_X] * imageWidth;
				float currentHeight = values[Matrix.MSCALE_Y] * imageHeight;
				if (currentWidth >= displayWidth) {
					if (imageXTranslate > 0) {
						values[Matrix.MTRANS_X] = 0;
					} else if (imageXTranslate < displayWidth - currentWidth) {
						values[Matrix.MTRANS_X] = displayWidth - currentWidth;
					}
				} else {
					values[Matrix.MTRANS_X] = (displayWidth - currentWidth) / 2;
				}
				if (currentHeight < displayHeight) {
					values[Matrix.MTRANS_Y] = (displayHeight - currentHeight) / 2;
				} else {
					if (imageYTranslate > 0) {
						values[Matrix.MTRANS_Y] = 0;
					} else if (imageYTranslate < displayHeight - currentHeight) {
						values[Matrix.MTRANS_Y] = displayHeight - currentHeight;
					}
				}
				matrix.setValues(values);

				setImageMatrix(matrix);
				invalidate();
				// The event is consumed, so the listener keeps getting the rest of the gesture.
				return true;
			}

		});

	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// A null drawable is ignored entirely, so the previous image and matrix stay.
		if (drawable != null) {
			super.setImageDrawable(drawable);
			isDrawableSet = true;
			imageWidth = drawable.getIntrinsicWidth();
			imageHeight = drawable.getIntrinsicHeight();

			// getWidth and getHeight return 0 before layout, which triggers the screen-size
			// fallback below.
			displayWidth = getWidth();
			displayHeight = getHeight();

			if (displayWidth==0 || displayHeight==0) {
				displayWidth = SizeUtils.getScreenSize(context)[0];
				displayHeight = SizeUtils.getScreenSize(context)[1]-SizeUtils.getStatusBarHeight(context)
						-SizeUtils.getActionBarDefaultHeight(context);
			}

			Log.d("touch image view", "image w=" + imageWidth + ",h=" + imageHeight + ", display w="
					+ displayWidth + ",h=" + displayHeight);

			matrix = getImageMatrix();
			RectF drawableRect = new RectF(0, 0, imageWidth, imageHeight);
			RectF viewRect = new RectF(0, 0, displayWidth, displayHeight);
			// CENTER keeps the aspect ratio and centres the whole drawable in the display rect.
			matrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
			setImageMatrix(matrix);

			// savedMatrix is only created here, which is why the touch listener bails out until
			// isDrawableSet is true.
			savedMatrix = new Matrix();
			savedMatrix.set(matrix);
		}
	}

	/** Determine the space between the first two fingers */
	private float spacing(WrapMotionEvent event) {
		// This is the straight-line distance between pointers 0 and 1. For example, points (0,0)
		// and (30,40) are 50 apart.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/** Calculate the mid point of the first two fingers */
	private void midPoint(PointF point, WrapMotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
}
