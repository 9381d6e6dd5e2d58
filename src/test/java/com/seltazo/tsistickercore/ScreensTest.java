/*
 * Opens each screen with open, passing one string extra at most, then checks labels, visibility
 * and what clicks start. text, started and shown read a view's text, the next started intent and a
 * view's visibility. eachMainScreenControlRunsItsHandler walks StickerActivity's controls in one
 * sequence, so each step relies on the state earlier ones left: the story is left before the blank
 * page is written, and the sticker is removed before text is added. cropShowsImageAndCyclesRatio
 * moves CropImage's frame with the touch events drag builds.
 */
package com.seltazo.tsistickercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.seltazo.babysticker.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Each screen opens with its labels and controls; each main-screen control runs its handler. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Keys are unquoted and the empty string is single-quoted, which org.json's lenient parser
	 * accepts; tests override cost where the price matters.
	 */
	private static final String ITEM = "{company:Studio,name:Dots,description:Round,id:7,android_store_id:sku,"
			+ "cost:0.99,discount_info:'',path:dots}";

	/** The host's media store, which the camera intent's file uri is scanned by: it gives no content uri. */
	public static class MediaStoreStandIn extends ContentProvider {
		@Override public Bundle call(String method, String arg, Bundle extras) { return new Bundle(); }
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * An empty extra name and value are used for screens that need none; visible attaches the
	 * window so views are laid out and take clicks.
	 */
	private static <T extends Activity> T open(Class<T> c, String extra, String value) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), c).putExtra(extra, value);
		return Robolectric.buildActivity(c, i).setup().visible().get();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String started(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// Explicit intents report their class name and implicit ones their action; with no started
		// activity, i is null and the test fails here.
		return i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
	}

	private static int shown(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	@Test
	public void mainScreenShowsStartButtonsAndAssetStickers() {
		StickerActivity a = open(StickerActivity.class, "", "");
		ViewGroup start = (ViewGroup) a.findViewById(R.id.actionLayout);
		String[] labels = { "Take photo", "Pick photo", "Write", "Note", "Story" };
		// The labels fix the child order of actionLayout, which the next test clicks by index: 0
		// camera, 1 pick, 2 write, 3 note, 4 story.
		for (int i = 0; i < labels.length; i++)
			assertEquals(labels[i], ((TextView) start.getChildAt(i)).getText().toString());
		assertEquals("Store", a.findViewById(R.id.stickerStoreBtn).getContentDescription());
		assertEquals(View.VISIBLE, shown(a, R.id.bottomArea));
		assertEquals(View.INVISIBLE, shown(a, R.id.buttonArea));
		assertEquals(View.GONE, shown(a, R.id.stickerArea));
		assertEquals(View.GONE, shown(a, R.id.stickerAddArea));
		// Pebble, Marble and Clover, then the photo and store tabs; the grid shows Pebble's four.
		assertEquals(5, ((ViewGroup) a.findViewById(R.id.stickerTapArea)).getChildCount());
		assertEquals(4, ((AdapterView<?>) a.findViewById(R.id.stickerGrid)).getCount());
	}

	@Test
	public void eachMainScreenControlRunsItsHandler() {
		// Registered under MediaStore.AUTHORITY before the activity opens, so the camera button's
		// media store calls reach MediaStoreStandIn and get empty answers.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		StickerActivity a = open(StickerActivity.class, "", "");
		ViewGroup start = (ViewGroup) a.findViewById(R.id.actionLayout);
		start.getChildAt(0).performClick();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started(a));
		start.getChildAt(1).performClick();
		assertEquals(Intent.ACTION_PICK, started(a));
		// Index 3 (note) opens NotePanelPicker; index 2 (write) is left for the blank page later.
		start.getChildAt(3).performClick();
		assertEquals(NotePanelPicker.class.getName(), started(a));
		a.findViewById(R.id.stickerStoreBtn).performClick();
		assertEquals(StickerStore.class.getName(), started(a));
		a.findViewById(R.id.aboutUSBtn).performClick();
		assertEquals(AboutUSActivity.class.getName(), started(a));

		// A two page story turns "save" into "next"; leaving drops it.
		start.getChildAt(4).performClick();
		((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(1).performClick();
		ImageButton save = (ImageButton) a.findViewById(R.id.saveBtn);
		// getCreatedFromResId compares the resource the drawable came from, since drawables are
		// not compared by content.
		assertEquals(R.drawable.btn_next_story, shadowOf(save.getDrawable()).getCreatedFromResId());
		a.findViewById(R.id.leaveBtn).performClick();
		AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.warn_leave_no_save), shadowOf(leave).getMessage().toString());
		// The positive button confirms leaving without saving.
		leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs work posted by the dialog click before the screen is checked.
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, start.getVisibility());
		assertEquals(R.drawable.btn_save_photo, shadowOf(save.getDrawable()).getCreatedFromResId());

		// A blank page; a sticker from the second set, flipped, then removed.
		start.getChildAt(2).performClick();
		// Write gives a blank page, which makes the button area visible.
		assertEquals(View.VISIBLE, shown(a, R.id.buttonArea));
		a.findViewById(R.id.addStickerBtn).performClick();
		assertEquals(View.VISIBLE, shown(a, R.id.stickerArea));
		((ViewGroup) a.findViewById(R.id.stickerTapArea)).getChildAt(1).performClick();
		AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.stickerGrid);
		// The second set holds three stickers, against four for the first.
		assertEquals(3, grid.getCount());
		// The view passed is null and the position 0, so the handler picks the first sticker by
		// position alone.
		grid.performItemClick(null, 0, 0);
		assertEquals(View.GONE, shown(a, R.id.stickerArea));
		a.findViewById(R.id.flipStickerBtn).performClick();
		// The private field m_stickerMT is read by name through reflection, so renaming it breaks
		// this test.
		StickerImageMTouch touch = ReflectionHelpers.getField(a, "m_stickerMT");
		assertTrue(((StickerImageMTouch.StickerImgDataSet) touch.getSelectedStickerDataSet()).flipHorizontal);
		ViewGroup tools = (ViewGroup) a.findViewById(R.id.stickerAddArea);
		// Child 4 of the sticker tools removes the selected sticker, after which the tools hide.
		tools.getChildAt(4).performClick();
		assertEquals(View.GONE, tools.getVisibility());

		// Text: add it, then its content, colour and font panels.
		a.findViewById(R.id.addTextBtn).performClick();
		EditText input = (EditText) a.findViewById(R.id.inputEdit);
		input.setText("Hi");
		((View) input.getParent()).findViewById(R.id.textFinishBtn).performClick();
		// With a text selected, flip is hidden and the text buttons appear.
		assertEquals(View.GONE, shown(a, R.id.flipStickerBtn));
		assertEquals(View.VISIBLE, shown(a, R.id.textContentBtn));
		a.findViewById(R.id.textContentBtn).performClick();
		// The content panel opens holding the current text.
		assertEquals("Hi", input.getText().toString());
		((View) input.getParent()).findViewById(R.id.textCancelBtn).performClick();
		a.findViewById(R.id.textColorBtn).performClick();
		assertEquals(28, ((AdapterView<?>) a.findViewById(R.id.colorGrid)).getCount());
		a.findViewById(R.id.textColorCancelBtn).performClick();
		a.findViewById(R.id.textFontBtn).performClick();
		// The font panel is the list's parent. Its own cancel button is looked up inside it,
		// because the text and font panels share button ids.
		View fonts = (View) a.findViewById(R.id.fontList).getParent();
		assertEquals(View.VISIBLE, fonts.getVisibility());
		fonts.findViewById(R.id.textCancelBtn).performClick();
		// "Done" keeps the text (multi-touch mode); "Save" asks first.
		tools.getChildAt(5).performClick();
		// Unlike the remove button, child 5 keeps the tools shown.
		assertEquals(View.VISIBLE, tools.getVisibility());
		save.performClick();
		assertEquals(a.getString(R.string.warn_save), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void freeDetailsOfferDownload() throws Exception {
		// Cost 0 replaces ITEM's 0.99, so the screen takes the free path.
		String free = new JSONObject(ITEM).put("cost", 0).toString();
		View v = open(StickerDetails.class, StickerDetails.INPUT_ITEM_JSON, free).findViewById(android.R.id.content);
		assertEquals("Dots", text(v, R.id.stickerItemName));
		assertEquals("Round", text(v, R.id.stickerDescription));
		// The price text ends with two spaces.
		assertEquals("Free  ", text(v, R.id.stickerPrice));
		assertEquals("Download", text(v, R.id.purchaseBtn));
		assertTrue(v.findViewById(R.id.purchaseBtn).isEnabled());
	}

	@Test
	public void aboutListsEntriesWithIconsAndMailButtons() {
		ListView list = (ListView) open(AboutUSActivity.class, "", "").findViewById(R.id.aboutList);
		// three entries and the footer
		assertEquals(4, list.getAdapter().getCount());
		// getView with a null convertView inflates row 2 directly, whichever rows the list has
		// laid out.
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("Drawing club", text(row, R.id.aboutName));
		assertNotNull(((ImageView) row.findViewById(R.id.aboutLogo)).getDrawable());
		// suggestion and problem are found from the list itself, that is, in its footer.
		assertEquals("Send a suggestion", text(list, R.id.suggestion));
		assertEquals("Report a problem", text(list, R.id.problem));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cropShowsImageAndCyclesRatio() {
		// No image extra is given; the crop screen still shows a drawable.
		CropActivity crop = open(CropActivity.class, "", "");
		assertNotNull(((ImageView) crop.findViewById(R.id.selectedImage)).getDrawable());
		assertEquals("4:3", text(crop.findViewById(android.R.id.content), R.id.changeRatioBtn));
		crop.findViewById(R.id.changeRatioBtn).performClick();
		// Each click steps the ratio: 4:3, then 1:1, then the 3:4 used below.
		assertEquals("1:1", text(crop.findViewById(android.R.id.content), R.id.changeRatioBtn));
		// Crop cuts the image to the frame: square at 1:1.
		ViewGroup buttons = (ViewGroup) crop.findViewById(R.id.buttonArea);
		buttons.getChildAt(buttons.getChildCount() - 1).performClick();
		Bitmap cropped = ((BitmapDrawable) ((ImageView) crop.findViewById(R.id.selectedImage)).getDrawable()).getBitmap();
		assertEquals(cropped.getWidth(), cropped.getHeight());
		assertTrue(cropped.getWidth() > 0);

		// At 3:4 over the square: the frame dragged to the left edge, then taken from its new place.
		crop.findViewById(R.id.changeRatioBtn).performClick();
		CropImage image = (CropImage) crop.findViewById(R.id.selectedImage);
		RectF frame = image.getCropRectF();
		// Dragging the centre to x = 0 moves the frame as far left as allowed, so its left edge is
		// read back rather than assumed.
		drag(image, frame.centerX(), frame.centerY(), 0, frame.centerY());
		float left = image.getCropRectF().left;
		drag(image, left + 10, frame.centerY(), left + 30, frame.centerY());
		// A 20 px drag from inside the frame moves it by 20; e.g. a left edge of 12 becomes 32.
		assertEquals(left + 20, image.getCropRectF().left, 0.01);
		// Its handle, pulled past its left edge, leaves a frame as large as the handle.
		frame = image.getCropRectF();
		// The grab point is 20 px in from the bottom-right corner, on its handle, and is dragged
		// 50 px past the left edge.
		drag(image, frame.right - 20, frame.bottom - 20, frame.left - 50, frame.bottom - 20);
		assertEquals(40, image.getCropRectF().width(), 0.01);
		// Crop again: cut from the square shown, whose corners are all image, not from the first image.
		buttons.getChildAt(buttons.getChildCount() - 1).performClick();
		cropped = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// Alpha 255 at the top-left pixel: the corner is opaque image.
		assertEquals(255, Color.alpha(cropped.getPixel(0, 0)));
	}

	private static void drag(View v, float x0, float y0, float x1, float y1) {
		// Down, one move and up share downTime 0, so each drag is a single gesture in one step
		// with no intermediate positions.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x1, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	@Test
	public void resultShowsAlbumAndShareChoices() {
		StickerResult result = open(StickerResult.class, StickerResult.INPUT_FILENAME, "/tmp/none.jpg");
		// The page is the parent of the album label; its child 3 is clicked to reveal fbInputArea.
		ViewGroup page = (ViewGroup) result.findViewById(R.id.text_saved_album).getParent();
		assertEquals("Saved to the album: Photo Sticker", text(page, R.id.text_saved_album));
		assertEquals(View.GONE, shown(result, R.id.fbInputArea));
		page.getChildAt(3).performClick();
		assertEquals(View.VISIBLE, shown(result, R.id.fbInputArea));
		assertEquals("Upload", text(page, R.id.shareFBBtn));
	}
}
