package com.seltazo.library.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;

import com.seltazo.tsistickercore.UpdateButton;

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
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST));
		assertEquals(150, view.getMeasuredHeight());
		view.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
		assertEquals(100, view.getMeasuredWidth());
	}

	@Test
	public void updateButtonDrawsTheNewBadgeAtItsRightEdge() {
		UpdateButton button = new UpdateButton(RuntimeEnvironment.getApplication());
		button.setBackgroundColor(Color.WHITE);
		button.layout(0, 0, 120, 60);
		Bitmap plain = Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888);
		button.draw(new Canvas(plain));
		button.setAsNew(true);
		Bitmap badged = Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888);
		button.draw(new Canvas(badged));
		assertEquals(plain.getPixel(5, 5), badged.getPixel(5, 5));
		assertNotEquals(plain.getPixel(115, 3), badged.getPixel(115, 3));
	}
}
