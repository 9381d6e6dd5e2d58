/*
 * Walks the note flow: onWriteNote starts NotePanelPicker for result, and the test builds the
 * picker from that intent. It picks a grid cell, finishes the picker and hands its result intent
 * back to StickerActivity, then reads the page bitmap from selectedImage. The first test picks an
 * asset pad and checks that the guide dialog shows only on the first note. The second test picks
 * the black and red cells.
 */
package com.seltazo.tsistickercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;

import com.seltazo.babylifeutil.AsyncImageViewSwitcher;
import com.seltazo.babysticker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotePanelPickerTest {

	@Test
	public void pickedPadBecomesTheNoteBackgroundAndTheGuideShowsOnce() throws Exception {
		// AsyncTask work now runs inline on the calling thread, so background loads finish within
		// the call that starts them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		StickerActivity a = Robolectric.buildActivity(StickerActivity.class).setup().visible().get();
		String[] pads = a.getAssets().list("NoteBG");

		a.onWriteNote(null);
		Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
		NotePanelPicker picker = Robolectric.buildActivity(NotePanelPicker.class, open).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = (GridView) picker.findViewById(R.id.panelGrid);
		// The pads, then white, black and red.
		assertEquals(pads.length + 3, grid.getAdapter().getCount());
		AsyncImageViewSwitcher cell = (AsyncImageViewSwitcher) grid.getChildAt(1);
		assertEquals(cell.getWidth(), cell.getHeight());
		// The switcher shows its child 1, the ImageView whose bitmap is read next.
		assertEquals(1, cell.getDisplayedChild());
		Bitmap thumb = ((BitmapDrawable) ((ImageView) cell.getChildAt(1)).getDrawable()).getBitmap();
		// Thumbnails are a third of the display width, e.g. 360 px on a 1080 px display.
		assertEquals(picker.getWindowManager().getDefaultDisplay().getWidth() / 3, thumb.getWidth());

		grid.performItemClick(cell, 1, 1);
		picker.onFinish(null);
		Intent result = shadowOf(picker).getResultIntent();
		// The default of 0 means a missing extra fails the check against type 1.
		assertEquals(1, result.getIntExtra(NotePanelPicker.OUTPUT_PANEL_TYPE, 0));
		// The picker's cell 1 is pads[1], so both must list the NoteBG assets in the same order.
		assertEquals("NoteBG/" + pads[1], result.getStringExtra(NotePanelPicker.OUTPUT_PANEL_PATH));
		shadowOf(a).receiveResult(open, Activity.RESULT_OK, result);

		Bitmap page = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.selectedImage)).getDrawable()).getBitmap();
		Bitmap pad = BitmapFactory.decodeStream(a.getAssets().open("NoteBG/" + pads[1]));
		// The centre is compared, away from the page's edge, which the second test shows is drawn
		// dark grey.
		assertEquals(pad.getPixel(pad.getWidth() / 2, pad.getHeight() / 2),
				page.getPixel(page.getWidth() / 2, page.getHeight() / 2));
		AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.write_note_guide), shadowOf(guide).getMessage().toString());

		// A second note shows no guide again.
		a.onWriteNote(null);
		open = shadowOf(a).getNextStartedActivityForResult().intent;
		picker = Robolectric.buildActivity(NotePanelPicker.class, open).setup().get();
		// Finishing without tapping a cell still yields a result intent for the activity.
		picker.onFinish(null);
		shadowOf(a).receiveResult(open, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		// The latest dialog is still the first guide, so none was shown this time.
		assertSame(guide, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aColourPadPaintsThePageInItsColour() {
		StickerActivity a = Robolectric.buildActivity(StickerActivity.class).setup().visible().get();
		// The last three cells are white, black and red.
		for (int fromLast : new int[] { 2, 1 }) {
			a.onWriteNote(null);
			Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
			NotePanelPicker picker = Robolectric.buildActivity(NotePanelPicker.class, open).setup().visible().get();
			GridView grid = (GridView) picker.findViewById(R.id.panelGrid);
			// With eight cells, fromLast 2 gives cell 6 (black) and 1 gives cell 7 (red).
			int cell = grid.getAdapter().getCount() - fromLast;
			grid.performItemClick(grid.getChildAt(cell), cell, cell);
			picker.onFinish(null);
			shadowOf(a).receiveResult(open, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
			Bitmap page = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.selectedImage)).getDrawable()).getBitmap();
			assertEquals(fromLast == 2 ? Color.BLACK : Color.RED, page.getPixel(page.getWidth() / 2, page.getHeight() / 2));
			assertEquals(Color.DKGRAY, page.getPixel(1, page.getHeight() / 2));
		}
	}
}
