/*
 * Drives StickerActivity and StickerResult through user jobs under Robolectric: sharing and
 * picking photos, camera capture and save, a cancelled camera, story pages, and photo and text
 * stickers. The Gallery provider is registered for the media authority so image queries resolve to
 * a real file. Helpers write JPEGs, read the shown bitmap, and replay an activity result around
 * the stop and restart that a real return causes.
 */
package com.seltazo.tsistickercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.seltazo.babysticker.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Main-screen and result-screen jobs as a user runs them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorJobsTest {
	/**
	 * The uri handed back as the gallery's choice; Gallery's query ignores it and returns the file
	 * set in Gallery.file.
	 */
	private static final Uri PICKED = Uri.parse("content://media/external/images/media/1");

	/** The media store: an image's row gives only its file (_data); scanned paths are kept. */
	public static class Gallery extends ScreensTest.MediaStoreStandIn {
		/**
		 * Static because Robolectric creates the provider itself; each test sets it before the
		 * activity queries.
		 */
		static String file;
		/**
		 * A blocking queue, so the save test can wait with a timeout for the scan of its saved
		 * file.
		 */
		static final BlockingQueue<String> scanned = new LinkedBlockingQueue<String>();

		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// Built on the caller's own projection, so any column names are accepted; every column
			// but the first stays null.
			MatrixCursor c = new MatrixCursor(p);
			Object[] row = new Object[p.length];
			row[0] = file; // _data comes first in both of ImageManager's projections
			c.addRow(row);
			return c;
		}

		@Override public Bundle call(String method, String arg, Bundle extras) {
			// Recorded before the super call, so the path is queued whatever super answers.
			scanned.add(arg);
			return super.call(method, arg, extras);
		}
	}

	private static File photo(File f, int w, int h) throws Exception {
		// A new ARGB bitmap is all transparent zero pixels and JPEG has no alpha, so the photo
		// written is black throughout.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	private static Bitmap shown(Activity a) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.selectedImage)).getDrawable()).getBitmap();
	}

	private static String size(Bitmap b) {
		return b.getWidth() + "x" + b.getHeight();
	}

	/** The main screen goes to the back while the camera or gallery runs, and gets its answer on return. */
	private static void answer(ActivityController<StickerActivity> c, Intent started, int result, Intent data) {
		// Pausing and stopping first makes the result arrive in the order a device gives it,
		// before restart and resume.
		c.pause().stop();
		shadowOf(c.get()).receiveResult(started, result, data);
		c.restart().resume();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the positive button posted to the main looper before the test reads
		// the outcome.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sharedAndPickedPhotosAreShownUpright() throws Exception {
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		// A 200x100 photo tagged rotate 90 must be shown as 100x200 on every path below.
		File f = photo(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "p.jpg"), 200, 100);
		ExifInterface exif = new ExifInterface(f.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		Gallery.file = f.getPath();

		// Shared by another app as a file.
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
		ActivityController<StickerActivity> c = Robolectric.buildActivity(StickerActivity.class, send).setup().visible();
		// A visible buttonArea shows the shared photo was taken in and the editor opened.
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.buttonArea).getVisibility());
		assertEquals("100x200", size(shown(c.get())));

		// Left, then picked from the gallery; the gallery row has no orientation, so the file's EXIF turns it.
		c.get().onLeave(null);
		confirm();
		((ViewGroup) c.get().findViewById(R.id.actionLayout)).getChildAt(1).performClick();
		// Child 1 of actionLayout is the gallery button, and child 0 is the camera button.
		answer(c, shadowOf(c.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(PICKED));
		assertEquals("100x200", size(shown(c.get())));
		// The device turns: the picked photo stays.
		c.recreate();
		assertEquals("100x200", size(shown(c.get())));
	}

	@Test
	public void cameraPhotoIsSavedToTheAlbumAndTheResultScreenLeadsOn() throws Exception {
		// AsyncTasks run their work on the calling thread, so the save is finished by the time
		// confirm returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		ActivityController<StickerActivity> c = Robolectric.buildActivity(StickerActivity.class).setup().visible();
		StickerActivity a = c.get();
		ViewGroup start = (ViewGroup) a.findViewById(R.id.actionLayout);
		// Child 0 of actionLayout starts the camera.
		start.getChildAt(0).performClick();
		IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		// The camera writes to the file m_imageUri names (a real media store hands it a content uri for that file).
		photo(new File(((Uri) ReflectionHelpers.getField(a, "m_imageUri")).getPath()), 400, 300);
		answer(c, camera.intent, Activity.RESULT_OK, null);
		// With no result data, the photo is read from m_imageUri's file.
		assertEquals("400x300", size(shown(a)));
		List<Intent> sent = shadowOf(a.getApplication()).getBroadcastIntents();
		// The last broadcast asks the media scanner to add the camera file.
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(sent.size() - 1).getAction());

		// Save: a preview to confirm, the JPEG in DCIM/<app name>, scanned and counted, then the result screen.
		a.onSave(null);
		// onSave first shows a confirm dialog whose view is the preview image.
		assertNotNull(((ImageView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getDrawable());
		confirm();
		IntentForResult result = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(StickerResult.class.getName(), result.intent.getComponent().getClassName());
		File saved = new File(result.intent.getStringExtra(StickerResult.INPUT_FILENAME));
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
				a.getString(R.string.app_name)), saved.getParentFile());
		assertEquals("400x300", size(BitmapFactory.decodeFile(saved.getPath())));
		// The loop drains scan requests until the saved path appears or 5 s pass with none; on
		// timeout scan is null and the assertion fails.
		String scan;
		while ((scan = Gallery.scanned.poll(5, TimeUnit.SECONDS)) != null && !scan.equals(saved.getPath()));
		assertEquals(saved.getPath(), scan);
		String stats = a.getSharedPreferences("smile_sticker_pref", 0).getString(StickerActivity.PREFERENCE_SAVE_STATISTIC, "");
		// Save counts are kept as a JSON object keyed by day in yyyy-MM-dd, so one save gives 1
		// under today.
		assertEquals(1, new JSONObject(stats).getInt(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));

		// Share to another app: a chooser over ACTION_SEND with the image.
		StickerResult r = Robolectric.buildActivity(StickerResult.class, result.intent).setup().get();
		((ViewGroup) r.findViewById(R.id.text_saved_album).getParent()).getChildAt(2).performClick();
		// Child 2 of the row holding text_saved_album is the share button; children 5, 6 and 7 are
		// used below.
		Intent chooser = shadowOf(r).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND + " image/jpeg " + Uri.fromFile(saved),
				share.getAction() + " " + share.getType() + " " + share.getParcelableExtra(Intent.EXTRA_STREAM));

		// Take another, pick another, main screen: each answer resets the main screen and starts what it asks.
		String[] next = { MediaStore.ACTION_IMAGE_CAPTURE, Intent.ACTION_PICK, null };
		for (int i = 0; i < next.length; i++) {
			// A fresh StickerResult each round, so every button is tried from the same saved file.
			r = Robolectric.buildActivity(StickerResult.class, result.intent).setup().get();
			((ViewGroup) r.findViewById(R.id.text_saved_album).getParent()).getChildAt(5 + i).performClick();
			// Cleared so that only activities started while handling the result are seen below.
			shadowOf(a).clearNextStartedActivities();
			shadowOf(a).receiveResult(result.intent, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
			assertEquals(View.VISIBLE, start.getVisibility());
			// Each answer also clears the shown photo.
			assertNull(shown(a));
			Intent started = shadowOf(a).getNextStartedActivity();
			// Rounds 0 and 1 start the camera and the gallery; round 2, the main screen, starts
			// nothing, so started is null.
			assertEquals(next[i], started == null ? null : started.getAction());
		}
	}

	@Test
	public void aCancelledCameraLeavesTheStartScreenAsItWas() throws Exception {
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		ActivityController<StickerActivity> c = Robolectric.buildActivity(StickerActivity.class).setup().visible();
		StickerActivity a = c.get();
		((ViewGroup) a.findViewById(R.id.actionLayout)).getChildAt(0).performClick();
		// The path is read before the cancel, so the test can check afterwards that nothing is
		// left there.
		File made = new File(((Uri) ReflectionHelpers.getField(a, "m_imageUri")).getPath());
		answer(c, shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(View.VISIBLE, a.findViewById(R.id.actionLayout).getVisibility());
		assertFalse(made.exists());
		// Back on the untouched start screen finishes the activity with no confirm dialog.
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void storyButtonsNameTheirPageCounts() {
		StickerActivity a = Robolectric.buildActivity(StickerActivity.class).setup().visible().get();
		for (int pages = 1; pages <= 4; pages++) {
			a.onWriteStory(null);
			// The dialog's children are the story buttons in order, so child pages - 1 is the
			// pages-page button.
			Button b = (Button) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(pages - 1);
			assertEquals(pages + "-page story", b.getText().toString());
			b.performClick();
			// The click sets mMaxStoryLength to the page count, read through reflection.
			assertEquals(pages, (int) ReflectionHelpers.getField(a, "mMaxStoryLength"));
		}
	}

	@Test
	public void galleryPhotoStickerGetsAWhiteBorderAndTextTakesTheGridColour() throws Exception {
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		Gallery.file = photo(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "s.jpg"), 100, 80).getPath();
		StickerActivity a = Robolectric.buildActivity(StickerActivity.class).setup().visible().get();
		a.onWriteMind(null);
		a.onReselectSticker(null);
		((ViewGroup) a.findViewById(R.id.stickerTapArea)).getChildAt(3).performClick();
		// Child 3 of stickerTapArea starts the gallery pick, and the result is handed straight
		// back without pausing the activity.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(PICKED));
		// The black 100x80 photo is added centred at (200, 200): white at its edge, black inside.
		StickerImageMTouch mt = ReflectionHelpers.getField(a, "m_stickerMT");
		Bitmap drawn = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		mt.draw(new Canvas(drawn));
		// The 100 px wide photo centred at x 200 spans 150 to 250, so x 151 falls in the white
		// border while the centre stays black.
		assertEquals(Color.WHITE, drawn.getPixel(151, 200));
		assertEquals(Color.BLACK, drawn.getPixel(200, 200));

		// Empty text adds nothing; "Hi" is added and takes the seventh colour of the grid.
		ArrayList<StickerImageMTouch.StickerDataSet> all = new ArrayList<StickerImageMTouch.StickerDataSet>();
		for (String text : new String[] { "", "Hi" }) {
			a.onAddText(null);
			((EditText) a.findViewById(R.id.inputEdit)).setText(text);
			a.findViewById(R.id.textFinishBtn).performClick();
			// The list is refilled, not appended to: the second call gives 2, not 1 + 2.
			mt.getAllStickerDataSet(all);
			assertEquals(text.isEmpty() ? 1 : 2, all.size());
		}
		a.onTextColor(null);
		((AdapterView<?>) a.findViewById(R.id.colorGrid)).performItemClick(null, 6, 6);
		// Position 6 of colorGrid is the seventh colour; the expected value below is taken as it
		// stands.
		a.findViewById(R.id.textColorFinishBtn).performClick();
		assertEquals(-16720893, ((StickerImageMTouch.StickerTextDataSet) mt.getSelectedStickerDataSet()).textPaint.getColor());
	}

	private static void startTwoPageStoryWithASticker(StickerActivity a) {
		// Picks the second story button, for two pages, then the first sticker of stickerGrid.
		a.onWriteStory(null);
		((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(1).performClick();
		((AdapterView<?>) a.findViewById(R.id.stickerGrid)).performItemClick(null, 0, 0);
	}

	@Test
	public void twoPageStoryTurnsPagesAndIsSavedAsOneImage() throws Exception {
		// AsyncTasks run inline, so the story's save is done when confirm returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		StickerActivity a = Robolectric.buildActivity(StickerActivity.class).setup().visible().get();
		StickerImageMTouch mt = ReflectionHelpers.getField(a, "m_stickerMT");
		ArrayList<StickerImageMTouch.StickerDataSet> page = new ArrayList<StickerImageMTouch.StickerDataSet>();
		startTwoPageStoryWithASticker(a);

		// Next: a blank second page.
		a.onSave(null);
		// onSave on a page before the last turns to the next page, which starts blank.
		mt.getAllStickerDataSet(page);
		assertEquals(0, page.size());
		a.onAddText(null);
		((EditText) a.findViewById(R.id.inputEdit)).setText("Two");
		a.findViewById(R.id.textFinishBtn).performClick();

		// Previous brings the first page's sticker back, next the second page's text.
		a.onLeave(null);
		// onLeave turns back a page and restores the first page's image sticker.
		mt.getAllStickerDataSet(page);
		assertEquals(StickerImageMTouch.StickerImgDataSet.class, page.get(0).getClass());
		a.onSave(null);
		mt.getAllStickerDataSet(page);
		assertEquals("Two", ((StickerImageMTouch.StickerTextDataSet) page.get(0)).textMsg);

		// Leaving on the second page: the next story starts again on its first page.
		a.onBackPressed();
		// Confirming ends the story. A new one opens on a blank second page after one next, and
		// the old text is gone.
		confirm();
		startTwoPageStoryWithASticker(a);
		a.onSave(null);
		mt.getAllStickerDataSet(page);
		assertEquals(0, page.size());

		// Save: both 600x400 pages (the paper is 600 wide on this 320 px screen; two pages are 2/3 high) stacked.
		a.onSave(null);
		confirm();
		// The saved path comes from the StickerResult start intent, as in the camera test.
		String saved = shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra(StickerResult.INPUT_FILENAME);
		assertEquals("600x800", size(BitmapFactory.decodeFile(saved)));
	}
}
