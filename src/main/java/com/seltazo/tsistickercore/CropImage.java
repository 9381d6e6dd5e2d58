/*
 * An ImageView that lays a crop rectangle with a fixed aspect ratio over its drawable and lets the
 * user drag the rectangle or resize it from a handle at its bottom-right corner. setTargetRatio
 * finds where the drawable appears on screen (mBoundary) and fits the largest centered rectangle
 * of the wanted ratio into it (mRegion, copied into the live mZoomedRegion). If the view has no
 * drawable or size yet, onDraw retries later. Touch handling changes mZoomedRegion and the handle
 * box, then rebuilds the dimming strips before each redraw. The getters report mZoomedRegion in
 * the same coordinates as mBoundary.
 */
package com.seltazo.tsistickercore;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class CropImage extends ImageView {

	private final static String TAG = "CROP_IMAGE";

	private final Paint mBoundaryPaint = new Paint();
	private final Paint mRoundPaint = new Paint();
	private final Paint mBtnPaint = new Paint();
	private final PointF mStartPos = new PointF();
	/**
	 * The rectangle fitted by the last successful updateTargetView; pinch scaling sizes the crop
	 * relative to it.
	 */
	private final RectF mRegion = new RectF();
	/**
	 * The live crop rectangle that the user moves and resizes, and that every getter reports.
	 */
	private final RectF mZoomedRegion = new RectF();
	/**
	 * Hit box of the resize handle, a square with sides of 2 * T_BTN_RADIUS in the crop's
	 * bottom-right corner.
	 */
	private final RectF mtBtnRegion = new RectF();

	private final RectF mBoundary = new RectF();

	/**
	 * Four strips that cover the part of mBoundary outside the crop; they are filled with
	 * translucent white to dim it.
	 */
	private final RectF mBTop = new RectF();
	private final RectF mBBottom = new RectF();
	private final RectF mBLeft = new RectF();
	private final RectF mBRight = new RectF();

	private boolean mMoveSelected = false;
	private boolean mTransformSelected = false;
	private boolean mZoomSelected = false;

	private final int T_BTN_RADIUS = 20;

	/**
	 * Width divided by height; updateTargetView and resizing divide by it, so it must be positive.
	 */
	private float mPrefRatio = 1;

	private boolean mBoundaryGot = false;

	public CropImage(Context context) {
		super(context);
		initialize(context);
	}

	public CropImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public CropImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	private void initialize(Context context) {
		mBoundaryPaint.setStyle(Paint.Style.FILL);
		mBoundaryPaint.setColor(0xAAFFFFFF);

		mRoundPaint.setStyle(Paint.Style.STROKE);
		mRoundPaint.setStrokeWidth(6);

		mBtnPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mBtnPaint.setStrokeWidth(6);
		mBtnPaint.setColor(Color.YELLOW);
	}

	/**
	 * Returns early and leaves mBoundaryGot false when there is no drawable or the view is not
	 * measured yet; onDraw then calls it again.
	 */
	private void updateTargetView() {
		Drawable d = this.getDrawable();
		if (d == null) {
			Log.d(TAG, "Boundary get failed due to no drawable in target view");
			return;
		} else if (this.getMeasuredWidth() == 0
				|| this.getMeasuredHeight() == 0) {
			Log.d(TAG, "Boundary get failed");
			return;
		}

		Matrix drawMatrix = this.getImageMatrix();
		RectF srcRect = new RectF(0, 0, d.getIntrinsicWidth(),
				d.getIntrinsicHeight());
		RectF dstRect = new RectF(this.getLeft(), this.getTop(),
				this.getRight(), this.getBottom());
		// mapRect replaces dstRect with the drawable's intrinsic bounds mapped through the image
		// matrix, so mBoundary is where the image actually appears in view coordinates.
		drawMatrix.mapRect(dstRect, srcRect);
		mBoundary.set(dstRect);

		float destWidth;
		float destHeight;
		float destLeft, destRight, destBottom, destTop;

		// Fits the widest rectangle of mPrefRatio into mBoundary and centers it along the spare
		// axis. Example: a 400x300 boundary has a ratio of 1.33, so mPrefRatio 1 takes the else
		// branch and gives a 300x300 rectangle starting 50 in from the left.
		float rhsRatio = mBoundary.width() / mBoundary.height();
		if (mPrefRatio > rhsRatio) {
			destWidth = mBoundary.width();
			destHeight = destWidth / mPrefRatio;
			destLeft = mBoundary.left;
			destTop = mBoundary.top + (mBoundary.height() - destHeight) / 2;
			destRight = mBoundary.right;
			destBottom = destTop + destHeight;
		} else {
			destHeight = mBoundary.height();
			destWidth = destHeight * mPrefRatio;
			destTop = mBoundary.top;
			destLeft = mBoundary.left + (mBoundary.width() - destWidth)
					/ 2;
			destBottom = mBoundary.bottom;
			destRight = destLeft + destWidth;
		}

		mRegion.set(destLeft, destTop, destRight, destBottom);
		mZoomedRegion.set(mRegion);
		mtBtnRegion.set(destRight - T_BTN_RADIUS * 2, destBottom - T_BTN_RADIUS * 2,
				destRight, destBottom);

		updateBoundaryPart();
		mBoundaryGot = true;
	}

	/**
	 * Must run after each change to mZoomedRegion because onDraw fills these strips. Top and
	 * bottom span the full width, while left and right span only the crop's height, so the strips
	 * never overlap.
	 */
	private void updateBoundaryPart() {
		mBTop.set(mBoundary.left, mBoundary.top, mBoundary.right,
				mZoomedRegion.top);
		mBBottom.set(mBoundary.left, mZoomedRegion.bottom, mBoundary.right,
				mBoundary.bottom);
		mBLeft.set(mBoundary.left, mZoomedRegion.top, mZoomedRegion.left,
				mZoomedRegion.bottom);
		mBRight.set(mZoomedRegion.right, mZoomedRegion.top, mBoundary.right,
				mZoomedRegion.bottom);
	}

	public final void setTargetRatio(float targetRatio) {
		mPrefRatio = targetRatio;
		mBoundaryGot = false;
		mBoundarySet = true;
		updateTargetView();
		invalidate();
	}

	/**
	 * Only hides the overlay; the regions keep their values, so the getters still return the last
	 * crop.
	 */
	public void clearCropRegion() {
		mBoundarySet = false;
		mBoundaryGot = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Layout may not have happened when setTargetRatio ran, so the fit is retried on every
		// draw until it succeeds.
		if (!mBoundaryGot && mBoundarySet) {
			updateTargetView();
		}

		if (mBoundaryGot) {
			// A strip is empty when the crop touches that edge of the image, so it is skipped.
			if (mBTop.height() > 0) {
				canvas.drawRect(mBTop, mBoundaryPaint);
			}
			if (mBBottom.height() > 0) {
				canvas.drawRect(mBBottom, mBoundaryPaint);
			}
			if (mBLeft.width() > 0) {
				canvas.drawRect(mBLeft, mBoundaryPaint);
			}
			if (mBRight.width() > 0) {
				canvas.drawRect(mBRight, mBoundaryPaint);
			}

			canvas.drawRect(mZoomedRegion, mRoundPaint);

			if (mTransformSelected) {
				mBtnPaint.setColor(Color.RED);
			} else {
				mBtnPaint.setColor(Color.YELLOW);
			}

			canvas.drawCircle(mZoomedRegion.right - T_BTN_RADIUS, mZoomedRegion.bottom - T_BTN_RADIUS, T_BTN_RADIUS, mBtnPaint);
		}
	}

	public final PointF getSize() {
		return new PointF(mZoomedRegion.width(), mZoomedRegion.height());
	}

	public final PointF getPosition() {
		return new PointF(mZoomedRegion.left, mZoomedRegion.top);
	}

	public final RectF getCropRectF() {
		return new RectF(mZoomedRegion);
	}

	/**
	 * Each float edge is truncated toward zero.
	 */
	public final Rect getCropRect() {
		return new Rect((int) mZoomedRegion.left, (int) mZoomedRegion.top,
				(int) mZoomedRegion.right, (int) mZoomedRegion.bottom);
	}

	private boolean isRegionSelected() {
		return mMoveSelected || mTransformSelected || mZoomSelected;
	}

	/**
	 * Leaves mZoomSelected alone; only onScaleEnd clears it.
	 */
	private void resetRegionSelected() {
		mMoveSelected = false;
		mTransformSelected = false;
	}

	/**
	 * True from setTargetRatio until clearCropRegion; it tells onDraw to compute the fit.
	 */
	private boolean mBoundarySet;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		float x = event.getX();
		float y = event.getY();
		boolean used = true;
		// With no drag in progress, a touch outside both the crop and its handle goes to the
		// normal ImageView handling.
		if (!isRegionSelected() && !mZoomedRegion.contains(x, y) && !mtBtnRegion.contains(x, y)) {
			return super.onTouchEvent(event);
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mZoomSelected) {
				break;
			}
			mStartPos.x = x;
			mStartPos.y = y;

			bringToFront();

			// The handle lies inside the crop, so it is tested first; otherwise a press on it
			// would start a move.
			if (mtBtnRegion.contains(x, y)) {
				mTransformSelected = true;
			} else {
				mMoveSelected = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mZoomSelected) {
				if (mTransformSelected) {
					// Clamps the finger to the image so the resized corner cannot pass its edges,
					// and keeps the crop at least as large as its handle.
					if (x > mBoundary.right) {
						x = mBoundary.right;
					}
					if (x < mZoomedRegion.left + T_BTN_RADIUS * 2) {
						x = mZoomedRegion.left + T_BTN_RADIUS * 2;
					}
					if (y > mBoundary.bottom) {
						y = mBoundary.bottom;
					}
					if (y < mZoomedRegion.top + T_BTN_RADIUS * 2) {
						y = mZoomedRegion.top + T_BTN_RADIUS * 2;
					}

					// Keeps the top-left corner fixed and shrinks whichever side overshoots the
					// ratio. Example: with ratio 1, the corner at (100,100) and the finger at
					// (300,250), dW is 200 and dH is 150, so wr is 1.33 > 1, dW becomes 150, and
					// the crop is 150x150.
					float dW = x - mZoomedRegion.left;
					float dH = y - mZoomedRegion.top;
					float wr = dW / dH;
					if (wr > mPrefRatio) {
						dW = dH * mPrefRatio;
					} else {
						dH = dW / mPrefRatio;
					}

					mZoomedRegion.set(mZoomedRegion.left, mZoomedRegion.top,
							mZoomedRegion.left + dW, mZoomedRegion.top + dH);
				} else {
					// Deltas are measured from the previous event rather than the press, because
					// mStartPos is updated after every move.
					float dX = x - mStartPos.x;
					float dY = y - mStartPos.y;
					// Stop the region from moving out of boundary
					if (mZoomedRegion.right + dX > mBoundary.right) {
						dX = mBoundary.right - mZoomedRegion.right;
					}
					// Example: with the left edge at 10, the boundary's left edge at 0 and a dX of
					// -25, dX becomes -10, so the crop stops flush with the edge.
					if (mZoomedRegion.left + dX < mBoundary.left) {
						dX = mBoundary.left - mZoomedRegion.left;
					}
					if (mZoomedRegion.bottom + dY > mBoundary.bottom) {
						dY = mBoundary.bottom - mZoomedRegion.bottom;
					}
					if (mZoomedRegion.top + dY < mBoundary.top) {
						dY = mBoundary.top - mZoomedRegion.top;
					}

					mZoomedRegion.offset(dX, dY);
				}
				
				mtBtnRegion.set(mZoomedRegion.right - T_BTN_RADIUS * 2, mZoomedRegion.bottom - T_BTN_RADIUS * 2,
						mZoomedRegion.right, mZoomedRegion.bottom);
				
				// And set motion base position
				mStartPos.x = x;
				mStartPos.y = y;
			}

			// Still runs during a pinch, when the move and resize branches are skipped.
			updateBoundaryPart();
			invalidate();
			break;
		default:
			// Up, cancel and every other action end a move or resize, and the event is also passed
			// to ImageView.
			resetRegionSelected();
			used = super.onTouchEvent(event);
		}

		return used;
	}
	
	/**
	 * Cumulative pinch scale relative to mRegion, kept between mMinScale and mMaxScale, so the
	 * crop can shrink to a quarter of the fitted size but never grow past it.
	 */
	private float mSaveScale = 1;
    private float mMaxScale = 1;
    private float mMinScale = 0.25f;
	
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mZoomSelected = true;
			return true;
		}
		
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			mZoomSelected = false;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Each scale event changes the scale by at most 5 percent either way.
			float scaleFactor = Math.min(Math.max(.95f, detector.getScaleFactor()), 1.05f);
            float origScale = mSaveScale;
            mSaveScale *= scaleFactor;
            if (mSaveScale > mMaxScale) {
                mSaveScale = mMaxScale;
                scaleFactor = mSaveScale / origScale;
            } else if (mSaveScale < mMinScale) {
                mSaveScale = mMinScale;
                scaleFactor = mSaveScale / origScale;
            } 
            
            // Half of the size change is applied to each side so the center stays in place.
            // Example: with mRegion 300 wide, mSaveScale 0.9 and the crop 300 wide, diffWidth is
            // -15, which moves both edges 15 inward to a width of 270.
            float diffWidth = (mRegion.width() * mSaveScale - mZoomedRegion.width()) / 2;
            float diffHeight = (mRegion.height() * mSaveScale - mZoomedRegion.height()) / 2;
            
            mZoomedRegion.set(mZoomedRegion.left - diffWidth, mZoomedRegion.top - diffHeight, 
            		mZoomedRegion.right + diffWidth, mZoomedRegion.bottom + diffHeight);
            
            Log.d(TAG, "Save Sacle is " + mSaveScale);
            invalidate();
            return true;
		}
		
	}
}
