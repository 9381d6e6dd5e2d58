/*
 * Drives the sticker editing views with synthetic touch events and checks both their data and
 * their pixels. For StickerImageMTouch, touch builds multi-pointer MotionEvents and pinch scripts
 * a two-finger gesture. The tests read the selected sticker's PositionAndScale, and compare where
 * red text is drawn on screen with where it lands in the JPEG written by save. Other tests cover
 * restoring a page from its data sets, changing text at a set scale, refusing an unreadable asset,
 * and StickerImage's one-finger corner handle. Native graphics mode makes drawing and decoding
 * real, so the pixel checks carry meaning.
 */
package com.seltazo.tsistickercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.seltazo.babysticker.R;

import java.io.FileInputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.metalev.multitouch.controller.MultiTouchController.PointInfo;
import org.metalev.multitouch.controller.MultiTouchController.PositionAndScale;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerTouchTest {

	/** Sends one event with the given pointers (x, y pairs) to the view. */
	private static void touch(StickerImageMTouch v, int action, float... xy) {
		// Pointers arrive as x, y pairs and a trailing odd value is ignored; ids run 0 to n-1 in
		// order, so a finger keeps its id across events.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
		}
		// Sent through dispatchTouchEvent, so the view's whole dispatch path runs; all times are
		// 0, and x and y precision are 1.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** Fingers down at (200, 200) and (300, 200); the second moves to (x, y) and lifts. */
	private static void pinch(StickerImageMTouch v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, 200, 200);
		// The pointer index bits mark pointer 1 as the finger going down; the first finger's
		// coordinates must come along with it.
		touch(v, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				200, 200, 300, 200);
		touch(v, MotionEvent.ACTION_MOVE, 200, 200, x, y);
		touch(v, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				200, 200, x, y);
	}

	@Test
	public void dragPinchAndTurnAreWhatGetsSaved() throws Exception {
		// AsyncTasks run inline, so work started by the text and save steps is finished before the
		// checks.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		StickerActivity a = Robolectric.buildActivity(StickerActivity.class).setup().visible().get();
		a.onWriteMind(null);
		GridView grid = (GridView) a.findViewById(R.id.stickerGrid);
		// Adds the grid's first sticker before the text, which is why the text ends up on top.
		grid.performItemClick(null, 0, 0);
		a.onAddText(null);
		((EditText) a.findViewById(R.id.inputEdit)).setText("Hello sticker");
		a.findViewById(R.id.textFinishBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup draw = (ViewGroup) a.findViewById(R.id.drawLayout);
		// Taken as the last child of drawLayout; the cast fails if anything else is added after
		// the touch view.
		StickerImageMTouch mt = (StickerImageMTouch) draw.getChildAt(draw.getChildCount() - 1);

		// Both start at (200, 200); the text is on top. One finger drags it away.
		touch(mt, MotionEvent.ACTION_DOWN, 200, 200);
		touch(mt, MotionEvent.ACTION_MOVE, 230, 330);
		touch(mt, MotionEvent.ACTION_UP, 230, 330);
		PositionAndScale text = mt.getSelectedStickerDataSet().posAndScale;
		assertEquals(230, text.getXOff(), 0.01);
		assertEquals(330, text.getYOff(), 0.01);

		// Two fingers on the sticker: their distance halves and their line turns by atan(4/3).
		pinch(mt, 230, 240);
		// The second finger went from (300, 200) to (230, 240), so the vector (100, 0) became (30,
		// 40): length 100 to 50 gives scale 0.5, and the angle goes from 0 to atan2(40, 30). The
		// first finger, still down, then drags the sticker from (200, 200) to (190, 190).
		touch(mt, MotionEvent.ACTION_MOVE, 190, 190);
		touch(mt, MotionEvent.ACTION_UP, 190, 190);
		// With the text dragged away, the touch at (200, 200) picked the sticker, so the selected
		// set is now an image set.
		StickerImageMTouch.StickerImgDataSet sticker =
				(StickerImageMTouch.StickerImgDataSet) mt.getSelectedStickerDataSet();
		assertEquals(190, sticker.posAndScale.getXOff(), 0.01);
		assertEquals(190, sticker.posAndScale.getYOff(), 0.01);
		assertEquals(0.5, sticker.posAndScale.getScale(), 0.001);
		assertEquals(Math.atan2(4, 3), sticker.posAndScale.getAngle(), 0.001);

		// The saved image has the (red) text where it was left.
		ImageView photo = (ImageView) a.findViewById(R.id.selectedImage);
		// Mapping the unit square through the image matrix gives the image's offset inside the
		// photo view and its shown size per bitmap pixel, so 1 / width turns screen pixels back
		// into bitmap pixels.
		RectF shown = new RectF(0, 0, 1, 1);
		photo.getImageMatrix().mapRect(shown);
		float toBitmap = 1 / shown.width();
		// E.g. with the photo at left 0, the image shown from x 40 at half size gives (230 - 0 -
		// 40) * 2 = 380 as the bitmap column.
		assertTrue(hasRed(save(a), (int) ((230 - photo.getLeft() - shown.left) * toBitmap),
				(int) ((330 - photo.getTop() - shown.top) * toBitmap)));
	}

	@Test
	public void aPinchedTextIsSavedWhereItIsShown() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The second finger moves from 100 px away to 75 and to 150 px away.
		for (float secondX : new float[] { 275, 350 }) {
			// A second finger at 275 gives scale 0.75 and one at 350 gives 1.5, so the text is
			// checked both shrunk and grown.
			StickerActivity a = Robolectric.buildActivity(StickerActivity.class).setup().visible().get();
			a.onWriteMind(null);
			a.onAddText(null);
			((EditText) a.findViewById(R.id.inputEdit)).setText("Hello");
			a.findViewById(R.id.textFinishBtn).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			ViewGroup draw = (ViewGroup) a.findViewById(R.id.drawLayout);
			StickerImageMTouch mt = (StickerImageMTouch) draw.getChildAt(draw.getChildCount() - 1);
			pinch(mt, secondX, 200);
			// Lifting the first finger ends the gesture before the view is drawn.
			touch(mt, MotionEvent.ACTION_UP, 200, 200);
			Bitmap screen = Bitmap.createBitmap(mt.getWidth(), mt.getHeight(), Bitmap.Config.ARGB_8888);
			mt.draw(new Canvas(screen));

			ImageView photo = (ImageView) a.findViewById(R.id.selectedImage);
			RectF shown = new RectF(0, 0, 1, 1);
			photo.getImageMatrix().mapRect(shown);
			// The leftmost red column on screen, converted into bitmap pixels, must match the
			// saved JPEG's within 4 px, which allows for lossy compression and rounding.
			assertEquals((leftmostRed(screen) - photo.getLeft() - shown.left) / shown.width(), leftmostRed(save(a)), 4);
		}
	}

	/** Saves the page as a user confirms it, and reads the saved JPEG back. */
	private static Bitmap save(StickerActivity a) throws Exception {
		// The save waits for the confirm dialog; after the positive click and an idle, the started
		// activity's intent carries the written file path in input_filename.
		a.onSave(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String file = shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("input_filename");
		return BitmapFactory.decodeStream(new FileInputStream(file));
	}

	/**
	 * Scans column by column, so the first hit is the smallest x; the bounds are looser than
	 * hasRed's to survive JPEG and antialiasing; returns -1 when no red is found.
	 */
	private static int leftmostRed(Bitmap bm) {
		for (int x = 0; x < bm.getWidth(); x++) {
			for (int y = 0; y < bm.getHeight(); y++) {
				int c = bm.getPixel(x, y);
				if (Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60)
					return x;
			}
		}
		return -1;
	}

	/**
	 * Looks in a 41 by 21 box around (cx, cy); getPixel throws if the box leaves the bitmap, so
	 * the point must lie at least 20 px from the sides and 10 px from the top and bottom.
	 */
	private static boolean hasRed(Bitmap bm, int cx, int cy) {
		for (int x = cx - 20; x <= cx + 20; x++) {
			for (int y = cy - 10; y <= cy + 10; y++) {
				int c = bm.getPixel(x, y);
				if (Color.red(c) > 240 && Color.green(c) < 40 && Color.blue(c) < 40)
					return true;
			}
		}
		return false;
	}

	@Test
	public void aRestoredPageKeepsAPhotoStickersBorder() {
		StickerActivity a = Robolectric.buildActivity(StickerActivity.class).setup().visible().get();
		StickerImageMTouch mt = new StickerImageMTouch(a);
		// The last argument, 1, is the border type, read back after the round trip through
		// getAllStickerDataSet and resetWithAllStickerDataSet.
		mt.addImage(a, "Pebble/dots.sticker/1.png", StickerActivity.TYPE_ASSETS, 1);
		ArrayList<StickerImageMTouch.StickerDataSet> page = new ArrayList<StickerImageMTouch.StickerDataSet>();
		mt.getAllStickerDataSet(page);
		mt.resetWithAllStickerDataSet(a, page);
		assertEquals(1, ((StickerImageMTouch.StickerImgDataSet) mt.getSelectedStickerDataSet()).borderType);
	}

	@Test
	public void aScaledTextKeepsItsSizeWhenItsTextIsChanged() {
		StickerActivity a = Robolectric.buildActivity(StickerActivity.class).setup().visible().get();
		StickerImageMTouch mt = new StickerImageMTouch(a);
		mt.addText(a, "Hello");
		PositionAndScale twice = new PositionAndScale();
		// Sets the text at (200, 200) with scale 2 and no turn; changeText must keep that scale
		// rather than start again at 1.
		twice.set(200, 200, true, 2, false, 2, 2, true, 0);
		mt.setInitPositionAndScale(twice, new PointInfo());
		float width = mt.getScaledWidthHeight().x;
		mt.changeText("Hello");
		assertEquals(width, mt.getScaledWidthHeight().x, 0.01);
	}

	@Test
	public void anImageThatCannotBeReadIsNotAdded() {
		StickerActivity a = Robolectric.buildActivity(StickerActivity.class).setup().visible().get();
		StickerImageMTouch mt = new StickerImageMTouch(a);
		// The asset does not exist, so nothing may be added and nothing becomes selected.
		mt.addImage(a, "Pebble/dots.sticker/none.png", StickerActivity.TYPE_ASSETS, 0);
		assertNull(mt.getSelectedStickerDataSet());
	}

	/** One finger at (x, y) on the single-sticker view. */
	private static void touch(StickerImage v, int action, float x, float y) {
		// Passed straight to onTouchEvent with a single pointer and no meta state.
		v.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private static boolean drawnRed(StickerImage v, int x, int y) {
		Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(screen));
		// Only exact Color.RED counts, so antialiased edges never match; the points checked lie
		// well inside the image.
		return screen.getPixel(x, y) == Color.RED;
	}

	@Test
	public void aSingleStickerScalesTurnsAndFlipsByItsHandle() {
		StickerImage v = new StickerImage(RuntimeEnvironment.getApplication());
		Bitmap red = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		v.setBitmap(red);
		// The 100 by 100 image has its top-left at (100, 100), so its bottom-right corner, where
		// the handle is, is at (200, 200).
		v.setPosition(new Point(100, 100));

		// The handle, at the bottom-right corner, dragged out along the diagonal: twice the size, not turned.
		touch(v, MotionEvent.ACTION_DOWN, 200, 200);
		// Measured from (100, 100), the handle goes from (100, 100), about 141.4 long, to (200.25,
		// 200.25), about 283.2: twice the length in the same 45 degree direction, so the size
		// doubles and there is no turn.
		touch(v, MotionEvent.ACTION_MOVE, 300.25f, 300.25f);
		assertEquals(0, v.getRotationDegree(), 0.01);
		// Flipped, the image stays in its place.
		v.flipImage();
		// At twice the size the image spans x 100 to about 300, so (250, 150) must stay red after
		// the flip and (50, 150), left of the image, must not.
		assertTrue(drawnRed(v, 250, 150));
		assertFalse(drawnRed(v, 50, 150));

		// Straight down: turned 45 degrees about its top-left corner, and the handle goes along.
		touch(v, MotionEvent.ACTION_MOVE, 100, 383.19f);
		// From (100, 100) the vector becomes (0, 283.19), the same length as before but at 90
		// degrees instead of 45, so the image turns 45 degrees at the same size.
		touch(v, MotionEvent.ACTION_UP, 100, 383.19f);
		assertTrue(drawnRed(v, 170, 241));
		touch(v, MotionEvent.ACTION_DOWN, 100, 383);
		// Pulling the moved handle from about 283 to 141.5 below the top-left corner halves the
		// distance, so the width returns to 100.
		touch(v, MotionEvent.ACTION_MOVE, 100, 241.5f);
		assertEquals(100, v.getSize().x);
	}
}
