/*
 * Loads a fixed asset image into a CropImage view and lets the user cycle the target aspect ratio
 * with a button. On edit, it cuts the selected crop rectangle out of the bitmap on screen and
 * shows the result in its place. Cancel reloads the asset and reapplies the current ratio.
 * mRatioIndex is the shared state, and onResume, onCancel and onRatioChange all apply it through
 * updateRatio.
 */
package com.seltazo.tsistickercore;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.seltazo.babysticker.R;

import java.io.IOException;

public class CropActivity extends Activity {
	private static final String TAG = "CTOP_ACTIVITY";
	private CropImage mSelectedImage;
	private Button mRatioBtn;
	/**
	 * Parallel arrays: label i describes value i, given as width over height (4:3 is about 1.333).
	 */
	private String[] mRatioText = new String[]{"4:3", "1:1", "3:4"};
	private float[] mRatioValue = new float[]{4.0f/3.0f, 1.0f, 3.0f/4.0f};
	private int mRatioIndex = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.crop);
    	mSelectedImage = (CropImage) findViewById(R.id.selectedImage);
    	mRatioBtn = (Button) findViewById(R.id.changeRatioBtn);
    	try {
			// On IOException the view is left without an image, and only the error is logged.
			Bitmap bm = StickerActivity.getImageFromPath(this, "miniHana/011_boy.sticker/4.png", 500, 500, StickerActivity.TYPE_ASSETS).bm;
			mSelectedImage.setImageBitmap(bm);
		} catch (IOException e) {
			Log.e(TAG, "get Bitmap failed", e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		updateRatio(mRatioIndex);
	}
	
	private void updateRatio(int ratioIndex) {
		// Indexes outside the ratio table are ignored.
		if(ratioIndex>=0 && ratioIndex < mRatioValue.length) {
			mRatioBtn.setText(mRatioText[ratioIndex]);
			mSelectedImage.setTargetRatio(mRatioValue[ratioIndex]);
		}
	}
	
	public void onCancel(View v) {
		try {
			Bitmap bm = StickerActivity.getImageFromPath(this, "miniHana/011_boy.sticker/4.png", 500, 500, StickerActivity.TYPE_ASSETS).bm;
			mSelectedImage.setImageBitmap(bm);
			updateRatio(mRatioIndex);
		} catch (IOException e) {
			Log.e(TAG, "get Image failed", e);
		}
	}
	
	public void onEdit(View v) {
		// The crop is cut from the image shown, which is an earlier crop after a second Crop.
		Bitmap bm = ((BitmapDrawable) mSelectedImage.getDrawable()).getBitmap();
		// The crop rectangle is in view coordinates. The steps below map it into bitmap pixels
		// using where the image matrix places the bitmap.
		Rect cropRegion = mSelectedImage.getCropRect();
		int width=cropRegion.width(), height=cropRegion.height();
		Matrix drawMatrix = mSelectedImage.getImageMatrix();
		RectF src = new RectF(0, 0, bm.getWidth(), bm.getHeight());
		RectF dst = new RectF();
		// dst is the bitmap's on-screen rectangle. asx and asy are bitmap pixels per view pixel,
		// and adx and ady are its top-left offset. For a 1000-wide bitmap shown 500 wide at left
		// 20, asx is 2, and a crop left of 120 maps to (120-20)*2 = 200.
		drawMatrix.mapRect(dst, src);
		float asx = bm.getWidth() / dst.width();
		float asy = bm.getHeight() / dst.height();
		float adx = dst.left;
		float ady = dst.top;
		cropRegion.left = (int)((cropRegion.left - adx) * asx);
		cropRegion.top = (int)((cropRegion.top - ady) * asy);
		cropRegion.right = cropRegion.left  + (int)(width * asx);
		cropRegion.bottom = cropRegion.top  + (int)(height * asy);
		// The output keeps the crop's view-pixel size, so drawBitmap rescales the source region
		// into it. In the example, a 100-view-pixel-wide crop covers 200 bitmap pixels and is
		// drawn into 100.
		Bitmap croppedImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(croppedImage);
		Rect dstRect = new Rect(0, 0, width, height);
		canvas.drawBitmap(bm, cropRegion, dstRect, null);
		mSelectedImage.setImageBitmap(croppedImage);
		mSelectedImage.clearCropRegion();
	}

	public void onRatioChange(View v) {
		// The modulo wraps the index, 0 to 1 to 2 and back to 0.
		mRatioIndex = (mRatioIndex + 1) % mRatioValue.length;
		updateRatio(mRatioIndex);
	}
}
