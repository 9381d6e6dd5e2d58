/*
 * Measures an ImageView so it keeps its drawable's aspect ratio. When the parent fixes one side
 * exactly, the other side is computed from the drawable's intrinsic size, and both sizes are then
 * passed on as exact specs. Without a drawable, normal ImageView measuring applies.
 */
package com.seltazo.library.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class FitSideImageView extends ImageView {
	
	public FitSideImageView(Context context) {
		super(context);
	}
	
	public FitSideImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable tmpDrawable = getDrawable();
		if(tmpDrawable != null) {
			int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
			int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);
			int imgWidth = tmpDrawable.getIntrinsicWidth();
			int imgHeight = tmpDrawable.getIntrinsicHeight();
			int width = View.MeasureSpec.getSize(widthMeasureSpec);
			int height = View.MeasureSpec.getSize(heightMeasureSpec);
			if(widthSpecMode == MeasureSpec.EXACTLY) {
				// Multiplying before dividing keeps integer precision, for example a 200x100 image
				// with an exact width of 300 gives 100*300/200 = 150.
				height = imgHeight * width / imgWidth;
			} else if(heightSpecMode == MeasureSpec.EXACTLY) {
				width = imgWidth * height / imgHeight;
			}
			// If neither side is EXACTLY, the spec sizes are used unchanged but forced to EXACTLY.
			super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
}
