/*
 * A Button that, when marked as new, draws a "new" badge bitmap flush with its top-right corner
 * over the normal content. Both badge sizes are decoded once into static fields shared by all
 * instances, and useSmallICON chooses which one is drawn.
 */
package com.seltazo.tsistickercore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

import com.seltazo.babysticker.R;

public class UpdateButton  extends Button {
	/**
	 * Static, so the first instance's initialize decodes each bitmap and later instances reuse it.
	 */
	private static Bitmap mNewICON = null;
	private static Bitmap mNewICONs = null;
	private final Paint mNewIconPaint = new Paint();
	
	private Matrix transform;
	private boolean mIsNew = false;
	private boolean mUseSmall = false;

	public UpdateButton(Context context) {
        super(context);
        initialize(context);
	}
	
	public UpdateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
	}
	
	public UpdateButton(Context context, AttributeSet attrs, int defStyle) {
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
	
	@Override
	public void onDraw(Canvas canvas) {
	    // The parent draws first so the badge lands on top of the text and background.
	    super.onDraw(canvas);
	    
	    if(mIsNew) {
	    	Bitmap icon = mUseSmall ? mNewICONs : mNewICON;
	    	
	    	// For example, a 200-pixel-wide button and a 40-pixel badge give x = 160 and y = 0.
	    	int x = (getWidth()) - icon.getWidth();
	    	int y = 0;
	    	transform.setTranslate(x, y);
		    canvas.drawBitmap(icon, transform, mNewIconPaint);
	    }
	}
}
