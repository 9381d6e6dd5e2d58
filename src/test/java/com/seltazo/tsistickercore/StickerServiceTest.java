/*
 * Runs StickerService jobs end to end against StickerServer and then checks what they leave
 * behind. Results are checked as files in the external sticker folder or the store_info dir,
 * new-sticker counts in shared preferences, the last broadcast's type, and the screens that react.
 * setUp starts the server and clears CancelRecorder's static list, so each test sees only its own
 * cancelled notifications; tearDown stops the server. Jobs run through run(), which idles the
 * service's worker looper and then the main looper. Starts the app asks for itself are fetched
 * with nextServiceStart.
 */
package com.seltazo.tsistickercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.seltazo.babysticker.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

import stickerserver.StickerServer;

/** The service's jobs against the sticker server stand-in (stubs/data). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StickerServiceTest.CancelRecorder.class)
public class StickerServiceTest {

	/** Keeps each notification the service takes down, as it showed last. */
	@Implements(NotificationManager.class)
	public static class CancelRecorder extends ShadowNotificationManager {
		/**
		 * Static because Robolectric creates the shadow instance; setUp empties it before each
		 * test.
		 */
		static List<Notification> cancelled = new ArrayList<Notification>();

		@Implementation
		protected void cancel(int id) {
			// Read before super.cancel removes it, so the list holds the notification as last
			// posted, or null if nothing was posted under id.
			cancelled.add(getNotification(id));
			super.cancel(id);
		}
	}

	private StickerApp app;
	private File stickers;

	@Before
	public void setUp() throws Exception {
		StickerServer.start();
		CancelRecorder.cancelled.clear();
		app = (StickerApp) RuntimeEnvironment.getApplication();
		stickers = new File(app.getExternalStickerFolder());
	}

	@After
	public void tearDown() {
		StickerServer.stop();
	}

	/** Runs the service on an intent as the host does, then delivers its broadcasts. */
	private void run(Intent intent) throws Exception {
		IntentService service = Robolectric.buildService(StickerService.class, intent).create().startCommand(0, 1).get();
		// IntentService keeps its worker looper in a private field, so reflection is the only way
		// to idle it.
		Field looper = IntentService.class.getDeclaredField("mServiceLooper");
		looper.setAccessible(true);
		shadowOf((Looper) looper.get(service)).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next start of StickerService the app asked for (binds to billing are recorded too). */
	private Intent nextServiceStart() {
		Intent intent;
		do {
			// Skips recorded intents that are not StickerService starts, such as billing binds
			// with no component; if the queue runs out, getNextStartedService returns null and the
			// loop fails on getComponent.
			intent = shadowOf(app).getNextStartedService();
		} while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(StickerService.class.getName()));
		return intent;
	}

	private JSONObject newCounts() throws Exception {
		return new JSONObject(app.getSharedPreferences("smile_sticker_pref", 0).getString(StickerService.PREFS_NEW_STICKER_ARRAY, ""));
	}

	private String lastBroadcastType() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the most recent broadcast counts; if none was sent, get(-1) throws.
		return sent.get(sent.size() - 1).getStringExtra(StickerService.RESPONSE_TYPE);
	}

	@Test
	public void storeSyncFillsStoreScreenAndFlagsNewItems() throws Exception {
		// the first item listed has no icon on the server: it is left out, the others stay
		File noIcon = new File("stubs/data/store/2/2000.json");
		// Writes an item whose path has no icon on the server; the finally deletes it so the data
		// folder is unchanged for other tests even if the run throws.
		Files.write(noIcon.toPath(), "{\"id\":\"2000\",\"path\":\"Lorrilio/None.sticker\",\"icon\":\"icon.png\"}".getBytes("UTF-8"));
		try {
			run(new Intent(app, StickerService.class));
		} finally {
			noIcon.delete();
		}

		assertTrue(app.getSharedPreferences("smile_sticker_pref", 0).getBoolean(StickerStore.PREF_STORE_NEW_VERSION, false));
		assertEquals(StickerService.RESPONSE_STORE_NEW_ITEMS, lastBroadcastType());
		assertTrue(new File(app.getDir("store_info", 0), "2001_sample_s.png").exists());
		Activity store = Robolectric.buildActivity(StickerStore.class).setup().get();
		ListView list = store.findViewById(R.id.stickerList);
		assertEquals(4, list.getAdapter().getCount());
		// types 2 then 1: the second row is the paid "Star Pack"
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Star Pack", ((TextView) row.findViewById(R.id.stickerItemName)).getText().toString());
		// The price is price_format applied to the item's cost, followed by its discount text.
		assertEquals(String.format(store.getString(R.string.price_format), 1.99) + "  30% off",
				((TextView) row.findViewById(R.id.stickerPrice)).getText().toString());
		BitmapDrawable icon = (BitmapDrawable) ((ImageView) row.findViewById(R.id.stickerICON)).getDrawable();
		// The icon is scaled to 60 dp, so its pixel width is 60 times the density, e.g. 120 at
		// density 2.
		assertEquals((int) (60 * store.getResources().getDisplayMetrics().density), icon.getBitmap().getWidth());
		// the row, recycled for a pack whose icon file is gone, shows no icon
		new File(app.getDir("store_info", 0), "1001_icon.png").delete();
		// Passing row as convertView checks that a recycled row drops the Star Pack icon instead
		// of keeping it.
		assertNull(((ImageView) list.getAdapter().getView(2, row, list).findViewById(R.id.stickerICON)).getDrawable());

		// the language changes while the app runs: prices follow it
		RuntimeEnvironment.setQualifiers("zh");
		// Both the resource qualifiers and the JVM default locale are switched, so getLocalePrice
		// is checked with both set to Chinese.
		Locale.setDefault(Locale.CHINESE);
		assertEquals("NT$ 30", StickerStore.getLocalePrice(app, 0.99));
	}

	@Test
	public void versionDownloadFillsStickerFolderWithProgressAndNewCounts() throws Exception {
		// Built before the job runs, so the main screen is alive when the download broadcast
		// arrives and its tab count can be compared.
		StickerActivity main = Robolectric.buildActivity(StickerActivity.class).setup().get();
		ViewGroup tabs = main.findViewById(R.id.stickerTapArea);
		int tabCount = tabs.getChildCount();
		run(new Intent(app, StickerService.class).putExtra(StickerService.INPUT_TYPE, StickerService.TYPE_DOWNLOAD_STICKERS));

		assertTrue(new File(stickers, "Lorrilio/Balloons.sticker/3.png").exists());
		assertTrue(new File(stickers, "Lorrilio/Clouds.sticker/tab.png").exists());
		assertEquals(4, newCounts().getInt("Lorrilio/Balloons.sticker"));
		assertEquals(2, newCounts().getInt("Lorrilio/Clouds.sticker"));
		assertEquals(StickerService.RESPONSE_DOWNLOAD_STICKERS, lastBroadcastType());
		// the main screen adds a tab for each new collection
		assertEquals(tabCount + 2, tabs.getChildCount());
		// The service takes the progress notification down when it ends, so only CancelRecorder
		// still holds it; FLAG_ONGOING_EVENT means the user could not dismiss it while it ran.
		Notification progress = CancelRecorder.cancelled.get(0);
		assertEquals(String.format(app.getString(R.string.download_stickers), 0, 6), progress.tickerText.toString());
		assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);
	}

	@Test
	public void facebookBuyerGetsDownloadAndBoughtFolderArrives() throws Exception {
		// The stored user id is what lets the page ask the server about ownership, since no
		// billing binder is registered in this test.
		app.getSharedPreferences("smile_sticker_pref", 0).edit().putString("preference_fb_user_id", "100001").commit();
		Intent intent = new Intent(app, StickerDetails.class).putExtra(StickerDetails.INPUT_ITEM_JSON,
				new String(Files.readAllBytes(Paths.get("stubs/data/store/1/1002.json")), "UTF-8"));
		StickerDetails details = Robolectric.buildActivity(StickerDetails.class, intent).setup().get();
		Button button = details.findViewById(R.id.purchaseBtn);
		// no billing service: the server's list for the user decides, asked in the background
		for (int i = 0; i < 250 && !button.getText().toString().equals(details.getString(R.string.download)); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(details.getString(R.string.download), button.getText().toString());

		// On an owned item the click starts StickerService rather than a buy flow; that start is
		// taken from the queue and run.
		details.onPurchase(button);
		run(nextServiceStart());
		assertTrue(new File(stickers, "Lorrilio/RainyDays.sticker/2.png").exists());
		assertEquals(3, newCounts().getInt("Lorrilio/RainyDays.sticker"));
	}

	@Test
	public void giftPackageAfterSuggestionMailArrives() throws Exception {
		AboutUSActivity about = Robolectric.buildActivity(AboutUSActivity.class).setup().get();
		ListView list = about.findViewById(R.id.aboutList);
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		// The suggestion button sits in the list's last row; a RESULT_OK answer from the activity
		// it starts for result makes the app queue a gift download.
		footer.findViewById(R.id.suggestion).performClick();
		shadowOf(about).receiveResult(shadowOf(about).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

		run(nextServiceStart());
		assertTrue(new File(stickers, "Lorrilio/Thanks.sticker/1.png").exists());
		assertEquals(2, newCounts().getInt("Lorrilio/Thanks.sticker"));
	}

	@Test
	public void unfinishedDownloadResumesOnRecheck() throws Exception {
		// a file where the author folder goes: the gift package cannot be written
		File author = new File(stickers, "Lorrilio");
		author.getParentFile().mkdirs();
		// A plain file named Lorrilio makes creating Lorrilio/Sorry.sticker fail, so the first run
		// leaves the package unfinished.
		author.createNewFile();
		// Asks the app for the package, which queues the StickerService start taken next.
		app.getPackageStickers("problem_01");
		run(nextServiceStart());
		assertFalse(new File(author, "Sorry.sticker/1.png").exists());

		author.delete();
		// The recheck must find the unfinished download and finish it; afterwards the stored list
		// of pending downloads is an empty JSON array.
		run(new Intent(app, StickerService.class).putExtra(StickerService.INPUT_TYPE, StickerService.TYPE_RECHECK_DOWNLOAD));
		assertTrue(new File(author, "Sorry.sticker/1.png").exists());
		assertEquals(new JSONArray().toString(), app.getSharedPreferences("download_preference", 0).getString("prefs_download_array", ""));
	}
}
