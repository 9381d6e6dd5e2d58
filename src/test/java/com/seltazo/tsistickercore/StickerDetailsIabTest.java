/*
 * Checks StickerDetails' purchase button against in-app billing v3 as answered by
 * PlayStoreStandIn. Each test may register the store binder, opens the page on a paid item, and
 * clears the recorded bind so that only later StickerService starts remain. It then clicks the
 * button and answers the buy page through the activity's result. The button label tracks the
 * state: purchase while unowned, download once owned, was_purchased after a download has started.
 */
package com.seltazo.tsistickercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.android.vending.billing.PlayStoreStandIn;
import com.seltazo.babysticker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Paid stickers on the details page, through Google Play in-app billing v3. */
@RunWith(RobolectricTestRunner.class)
public class StickerDetailsIabTest {
	/**
	 * Must equal android_store_id in the item JSON, and store.grant must use the same value for
	 * the item to count as owned.
	 */
	private static final String SKU = "sticker_pack_7";

	private Application app;
	private PlayStoreStandIn store;
	private StickerDetails activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every AsyncTask runs on the calling thread, so billing queries the page starts are done
		// before the next line.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Must run before openPaidItem because the page binds during setup; without it the page sees
	 * no store.
	 */
	private void bindStore() {
		store = new PlayStoreStandIn(app);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), store);
	}

	/** Opens the page as StickerStore does, for a paid item. */
	private Button openPaidItem() {
		// A nonzero cost makes the item paid; path is the folder a download asks StickerService
		// for, checked as "pack7".
		String item = "{\"company\":\"c\",\"name\":\"n\",\"name_zh\":\"n\",\"description\":\"d\",\"description_zh\":\"d\","
				+ "\"android_store_id\":\"" + SKU + "\",\"id\":\"7\",\"cost\":0.99,\"discount_info\":\"\","
				+ "\"discount_info_zh\":\"\",\"path\":\"pack7\"}";
		Intent i = new Intent(app, StickerDetails.class).putExtra(StickerDetails.INPUT_ITEM_JSON, item);
		activity = Robolectric.buildActivity(StickerDetails.class, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Without this, the next getNextStartedService would return the bind instead of the
		// download start.
		shadowOf(app).clearStartedServices(); // the store's BIND intent
		return (Button) activity.findViewById(R.id.purchaseBtn);
	}

	private void assertShows(int text, Button b) {
		assertEquals(app.getString(text), b.getText().toString());
	}

	private void assertDownloadStarted(Button b) {
		Intent s = shadowOf(app).getNextStartedService();
		assertEquals(StickerService.class.getName(), s.getComponent().getClassName());
		assertEquals("pack7", s.getStringExtra("input_download_iap_folder"));
		assertShows(R.string.was_purchased, b);
	}

	@Test
	public void unownedItemOffersPurchase_cancelChangesNothing_paidBuyDownloads() {
		bindStore();
		Button b = openPaidItem();
		assertShows(R.string.purchase, b);
		assertTrue(b.isEnabled());

		b.performClick();
		Intent page = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(PlayStoreStandIn.ACTION_BUY_PAGE, page.getAction());
		// A cancelled buy page must leave the label alone and start no service.
		shadowOf(activity).receiveResult(page, Activity.RESULT_CANCELED, null);
		assertShows(R.string.purchase, b);
		assertNull(shadowOf(app).getNextStartedService());

		// The buy page answers as the store does once the user has paid
		b.performClick();
		page = shadowOf(activity).getNextStartedActivityForResult().intent;
		// RESPONSE_CODE 0 with purchase data naming the SKU is how the store reports success; the
		// page then starts the download itself.
		shadowOf(activity).receiveResult(page, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + SKU + "\"}"));
		assertDownloadStarted(b);
	}

	@Test
	public void noStoreShowsNotAvailableAndStillOffersPurchase() {
		Button b = openPaidItem();
		// With no binder registered the page shows the iab_not_available toast, yet keeps the
		// button enabled; a click changes nothing.
		assertEquals(app.getString(R.string.iab_not_available), ShadowToast.getTextOfLatestToast());
		assertShows(R.string.purchase, b);
		assertTrue(b.isEnabled());

		b.performClick();
		assertShows(R.string.purchase, b);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void grantedItemShowsDownloadAndDownloadStartsService() {
		bindStore();
		store.grant(SKU);
		Button b = openPaidItem();
		assertShows(R.string.download, b);

		b.performClick();
		assertDownloadStarted(b);
	}

	@Test
	public void itemOwnedSinceOpeningIsDownloadedOnPurchase() {
		bindStore();
		Button b = openPaidItem();
		// Granted only after the page opened, so the click itself has to find the item owned and
		// start the download with no buy page.
		store.grant(SKU);

		b.performClick();
		assertDownloadStarted(b);
	}
}
