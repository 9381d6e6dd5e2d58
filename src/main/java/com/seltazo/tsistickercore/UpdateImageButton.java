/*
 * An ImageButton that, when marked as new, draws a "new" badge bitmap at its top-right, either
 * against the view's right edge or against the right edge of a horizontally centered drawable.
 * Both badge sizes are decoded once into static fields shared by all instances, and the flags set
 * by useSmallICON and alignCenterRightTop are read at draw time.
 */
package com.seltazo.tsistickercore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.seltazo.babysticker.R;

public class UpdateImageButton extends ImageButton {
	
	/**
	 * Static, so the first instance's initialize decodes each bitmap and later instances reuse it.
	 */
	private static Bitmap mNewICON = null;
	private static Bitmap mNewICONs = null;
	private final Paint mNewIconPaint = new Paint();
	
	private Matrix transform;
	private boolean mIsNew = false;
	private boolean mUseSmall = false;
	private boolean mAlignCenterRT = false;

	public UpdateImageButton(Context context) {
        super(context);
        initialize(context);
	}
	
	public UpdateImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
	}
	
	public UpdateImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
	}
	
	/**
	 * Each constructor calls this; a badge decodes only while its field is still null.
	 */
	private void initialize(Context context) {
		transform = new Matrix();
		if(null == mNewICON) {
			Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.new_icon);
			if (null != bm) {
				mNewICON = bm;
			}
		}
		
		if(null == mNewICONs) {
			Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.new_icon_s);
			if (null != bm) {
				mNewICONs = bm;
			}
		}
	}
	
	public void setAsNew(boolean isNew) {
		mIsNew = isNew;
		// Redraws at once so the badge appears or disappears.
		invalidate();
	}
	
	public void setAsNumber(int number) {
		
	}
	
	public void useSmallICON(boolean bSmall) {
		// Takes effect on the next draw, because unlike setAsNew it does not call invalidate.
		mUseSmall = bSmall;
	}
	
	public void alignCenterRightTop(boolean alignCenterRT) {
		// Read only in onDraw and not redrawn here, so it applies from the next draw.
		mAlignCenterRT = alignCenterRT;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
	    // The parent draws first so the badge lands over the image.
	    super.onDraw(canvas);
	    
	    if(mIsNew) {
	    	Bitmap icon = mUseSmall ? mNewICONs : mNewICON;
	    	
	    	// By default the badge sits flush with the right edge, for example x = 200 − 40 = 160.
	    	int x = (getWidth()) - icon.getWidth();
	    	int y = 0;
	    	
	    	if(mAlignCenterRT) {
	    		// place the icon at the top right corner of the centered drawable
	    		x = ((getWidth()/2) + (this.getDrawable().getIntrinsicWidth()/2)) - icon.getWidth();
	    	}
	    	
	    	transform.setTranslate(x, y);
		    canvas.drawBitmap(icon, transform, mNewIconPaint);
	    }
	}
}
