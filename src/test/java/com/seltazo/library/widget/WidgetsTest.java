/*
 * Renders widgets under native graphics. It checks FitSideImageView's size worked out from an
 * image's aspect ratio, the new badge the two update buttons draw, and that ImageManager's file
 * and stream decoding give the same scaled, turned bitmap.
 */
package com.seltazo.library.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.LinearLayout;

import com.seltazo.babylifeutil.ImageManager;
import com.seltazo.tsistickercore.UpdateButton;
import com.seltazo.tsistickercore.UpdateImageButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

	@Test
	public void fitSideImageViewTakesTheFreeSideFromTheImage() {
		Application app = RuntimeEnvironment.getApplication();
		FitSideImageView view = new FitSideImageView(app);
		view.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		// Width is fixed at 300 and height is free up to 500: 300 × 100 / 200 gives 150, within
		// the limit.
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST));
		assertEquals(150, view.getMeasuredHeight());
		// Height is fixed at 50: 50 × 200 / 100 gives a width of 100.
		view.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
		assertEquals(100, view.getMeasuredWidth());
	}

	private static Bitmap drawn(View v) {
		// The bitmap takes the view's laid-out size, so the view must be measured and laid out
		// first; draw paints the view and its children onto it.
		Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		return bm;
	}

	@Test
	public void updateButtonsDrawTheNewBadgeAtTheirTopRightBelowAnotherView() {
		Application app = RuntimeEnvironment.getApplication();
		LinearLayout column = new LinearLayout(app);
		column.setOrientation(LinearLayout.VERTICAL);
		// A plain 120x60 view on top pushes the buttons to tops 60 and 120, so a badge placed from
		// the parent's origin would land in the wrong spot.
		column.addView(new View(app), 120, 60);
		UpdateButton button = new UpdateButton(app);
		UpdateImageButton imageButton = new UpdateImageButton(app);
		column.addView(button, 120, 60);
		column.addView(imageButton, 120, 60);
		button.setBackgroundColor(Color.WHITE);
		imageButton.setBackgroundColor(Color.WHITE);
		column.measure(MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(180, MeasureSpec.EXACTLY));
		column.layout(0, 0, 120, 180);
		Bitmap plain = drawn(column);
		button.setAsNew(true);
		imageButton.setAsNew(true);
		Bitmap badged = drawn(column);
		// For each button, a pixel near its left edge must stay the same, and one 5 px from its
		// right edge and 3 px below its top must change.
		for (int top : new int[] { 60, 120 }) {
			assertEquals(plain.getPixel(5, top + 5), badged.getPixel(5, top + 5));
			assertNotEquals(plain.getPixel(115, top + 3), badged.getPixel(115, top + 3));
		}
	}

	@Test
	public void imageManagerDecodesAStreamAsItDecodesTheFile() throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg");
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// 100 wide, then turned a quarter.
		for (Bitmap bm : new Bitmap[] { ImageManager.decodeFile(f.getPath(), 100, 90),
				ImageManager.decodeStream(new FileInputStream(f), 100, 90) }) {
			// The 400x200 JPEG decoded to 100 wide becomes 100x50, and the 90 degree turn swaps it
			// to 50x100.
			assertEquals("50x100", bm.getWidth() + "x" + bm.getHeight());
		}
	}
}
