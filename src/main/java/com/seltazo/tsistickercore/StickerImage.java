/*
 * Shows a sticker bitmap that the user can move, resize and rotate with a corner handle. onDraw
 * places the bitmap at mRegion's top-left, rotates it by mAngle and scales it by the transform
 * matrix, with an outline and a handle circle at the bottom-right corner. onTouchEvent starts a
 * move when the first pointer lands in the region, or a transform when it lands in the handle box
 * mtBtnRegion. Each move then updates the region, scale, angle and handle box, and up or cancel
 * clears the selection. A bitmap must be set and setPosition called before drawing or touch
 * handling gives sensible results.
 */
package com.seltazo.tsistickercore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;

public class StickerImage extends View {
	private Bitmap          mBm;
	private final Paint     mPaint = new Paint();
	private final Paint		mRoundPaint = new Paint();
	private final Paint     mBtnPaint = new Paint();

	/**
	 * Unscaled bitmap size, the base for scaling and for setPosition.
	 */
	private final Point     mSize = new Point();
    private final PointF    mStartPos = new PointF();
	/**
	 * Sticker bounds in view coordinates at the current scale, before rotation.
	 */
	private final RectF		mRegion = new RectF();
	/**
	 * Square touch box for the handle, 2 times T_BTN_RADIUS wide, centred on the rotated
	 * bottom-right corner.
	 */
	private final RectF		mtBtnRegion = new RectF();

	private boolean			mMoveSelected = false;
	private boolean			mTransformSelected = false;
	private final int		T_BTN_RADIUS = 20;

    private float	    	mScale = 1.0f;
    /**
     * Diagonal of the unscaled bitmap, the reference length for scale and angle.
     */
    private double			mOrgBevel = 0.0;
    private float			mAngle = 0.0f;

    private boolean         mFlipHorizontal = false;

    private Matrix          transform = new Matrix();

    public StickerImage(Context inContext) {
        super(inContext);

        mRoundPaint.setStyle(Paint.Style.STROKE);
        mRoundPaint.setStrokeWidth(6);

        mBtnPaint.setStyle(Paint.Style.FILL_AND_STROKE );
        mBtnPaint.setStrokeWidth(6);
        mBtnPaint.setColor(Color.YELLOW);
    }

	public final Bitmap getBitmap() {
		return mBm;
	}

	public final void setBitmap(Bitmap bm) {
		mBm = bm;

		mSize.x = mBm.getWidth();
		mSize.y = mBm.getHeight();

		mScale = 1.0f;
		mAngle = 0.0f;
		// A 300 by 400 bitmap gives a diagonal of 500.
		mOrgBevel = Math.sqrt( Math.pow(mSize.x,2) + Math.pow(mSize.y,2) );
	}

	public final void setAssetsPath(Context c, String path)
	{
    	try {
			// On failure the previous bitmap and transform state stay unchanged.
			StickerActivity.ImageData img_data = StickerActivity.getImageFromPath(c, path, 300, 300, StickerActivity.TYPE_ASSETS);
			mBm = img_data.bm;

			mSize.x = mBm.getWidth();
			mSize.y = mBm.getHeight();

			mScale = 1.0f;
			mAngle = 0.0f;
			mOrgBevel = Math.sqrt( Math.pow(mSize.x,2)+Math.pow(mSize.y,2) );
    	}
    	catch (IOException e) {
			Log.e("StickerImage::Img", "load image failed", e);
    	}
	}

	@Override
	protected void onDraw(Canvas canvas) {
        // The handle box is drawn before the canvas moves, so it stays in view coordinates.
        mBtnPaint.setColor(Color.BLUE);
		canvas.drawRect(mtBtnRegion, mBtnPaint);

		// The translate and rotate apply to everything drawn after them, turning the bitmap,
		// outline and handle about the region's top-left corner.
		canvas.translate(mRegion.left, mRegion.top);
		canvas.rotate(mAngle);
		// Only the image is mirrored, in place, so the outline and handle stay where they are touched
		canvas.save();
		if( mFlipHorizontal )
			canvas.scale(-1, 1, mRegion.width() / 2, 0);
		canvas.drawBitmap(mBm, transform, mPaint);
		canvas.restore();

        // Draw Bounding Round
		canvas.drawRect(-2, -2, mRegion.width() + 2, mRegion.height() + 2, mRoundPaint);

        //Draw transform circle
        if( mTransformSelected )
        	mBtnPaint.setColor(Color.RED);
        else
        	mBtnPaint.setColor(Color.YELLOW);
        canvas.drawCircle(mRegion.width() + 2, mRegion.height() + 2, T_BTN_RADIUS, mBtnPaint);
	}

	// return sticker rotation degree
	public float getRotationDegree() {
		return mAngle;
	}

	// return sticker size
    public final Point getSize() {
    	return new Point((int)mRegion.width(), (int)mRegion.height());
    }

	// return sticker position
    public final Point getPosition() {
		return new Point((int)mRegion.left, (int)mRegion.top);
    }

    // update sticker position
    public final void setPosition(Point inPosition) {
    	// Uses the unscaled size; position (10,20) with a 100 by 50 bitmap gives region
    	// (10,20,110,70) and handle box (90,50,130,90).
    	int right = inPosition.x + mSize.x;
    	int bottom = inPosition.y + mSize.y;
		mRegion.set(inPosition.x, inPosition.y, right, bottom);
		mtBtnRegion.set(right -T_BTN_RADIUS, bottom -T_BTN_RADIUS, right +T_BTN_RADIUS, bottom +T_BTN_RADIUS);
    }

    public void flipImage() {
    	mFlipHorizontal = !mFlipHorizontal;
    }

    private boolean isStickerSelected() {
    	return (mMoveSelected || mTransformSelected);
    }

    private void resetStickerSelected() {
		mMoveSelected = false;
        mTransformSelected = false;
    }

	@Override
    public boolean onTouchEvent(MotionEvent event) {
		boolean iHandled = false;

		int eventType = event.getActionMasked();
		int pointIdx = event.getActionIndex();
        // Only actions on pointer index 0 are handled here; others go to View.
        if( pointIdx != 0 ) {
    		Log.d("StickerImage::Img", "not my point!");
            return super.onTouchEvent(event);
        }

	    float curPosX = event.getX(pointIdx);
	    float curPosY = event.getY(pointIdx);

	    // Keep handling a selected sticker even when the touch leaves its region,
	    // otherwise the selection would never be released.
	    if( isStickerSelected() || mRegion.contains(curPosX, curPosY) || mtBtnRegion.contains(curPosX, curPosY) )
        {
    		// Mine target
    		Log.d("StickerImage::Img", "get point index" + pointIdx);

    		if( eventType == MotionEvent.ACTION_DOWN )
	    	{
				// get the start point.....
        		mStartPos.x = curPosX;
				mStartPos.y = curPosY;

				// bring this one to front....
				bringToFront();
				// The handle box wins over the region when both contain the touch.
				if( mtBtnRegion.contains(curPosX, curPosY) )
					mTransformSelected = true;
				else
					// When user touch in bounding... move it...
					mMoveSelected = true;

	        	iHandled = true;
	    	}
	    	else if( eventType == MotionEvent.ACTION_MOVE )
	    	{
				// Deltas are from the previous event, since mStartPos is updated after every move.
				float deltaX = curPosX - mStartPos.x;
	        	float deltaY = curPosY - mStartPos.y;

	        	if ( mTransformSelected )
				{
		    		// Scale the image to fit new region..
					double new_bevel = Math.sqrt( Math.pow(curPosX -mRegion.left, 2) + Math.pow(curPosY -mRegion.top, 2) );
	        		mScale= (float)(new_bevel / mOrgBevel);

	        		// Get rotate degrees.....
					double r_bevel = Math.sqrt( Math.pow(curPosX -mRegion.left -mSize.x, 2) + Math.pow(curPosY -mRegion.top -mSize.y, 2) );
					// Rounding can take the cosine just past 1, and the corner itself gives no angle
					if( new_bevel > 0 )
						mAngle = (float)(180.0 * ( Math.acos(Math.min(1.0, Math.max(-1.0, (Math.pow(mOrgBevel,2) +Math.pow(new_bevel,2) -Math.pow(r_bevel,2))/(2.0*mOrgBevel*new_bevel)))) / Math.PI ));
					// Check direction of rotation
					if( curPosY < (mRegion.top +mSize.y*mScale) )
						mAngle = -mAngle;

					// Update sticker region to fit new
		    		mRegion.set(mRegion.left, mRegion.top, mRegion.left+(mSize.x*mScale), mRegion.top+(mSize.y*mScale));
				}
	        	else
	        		mRegion.offset(deltaX, deltaY);

	        	transform.reset();
	        	transform.mapRect(mRegion);
	        	// The handle turns with the sticker, about its top-left corner as onDraw turns it
	        	transform.setRotate(mAngle, mRegion.left, mRegion.top);
	    	    // The handle follows the region's bottom-right corner, rotated by mAngle about the
	    	    // top-left.
	    	    float[] pts = { mRegion.right, mRegion.bottom };
	    	    transform.mapPoints(pts);
	    		mtBtnRegion.set(pts[0]- T_BTN_RADIUS, pts[1]- T_BTN_RADIUS, pts[0]+ T_BTN_RADIUS, pts[1]+ T_BTN_RADIUS);
	    		// The image is drawn at the sticker's scale; the canvas already turns it
	    		transform.setScale(mScale, mScale);

	    		mStartPos.x = curPosX;
	        	mStartPos.y = curPosY;

	        	// Redraws with the new region, angle and scale.
	        	invalidate();

	        	iHandled = true;
	    	}
	    	else // ACTION_UP or ACTION_CANCEL
	    	{
	    		// Clearing the selection means later touches outside the region are ignored again.
	    		resetStickerSelected();
			}
		}
	    else
    		Log.d("StickerImage::Img", "Leave area!");

    	return iHandled || super.onTouchEvent(event);
    }
}
