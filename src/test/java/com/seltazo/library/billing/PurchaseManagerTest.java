/*
 * Exercises the billing purchase managers under Robolectric. The in-app manager is driven against
 * the service object market, bound to the store's billing intent, through support checks, restore,
 * a buy request and a granted purchase, with every message its observer posts recorded. The lite
 * and paid managers are checked for fixed answers given without any billing.
 */
package com.seltazo.library.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.vending.billing.MarketStandIn;
import com.seltazo.tsistickercore.StickerApp;
import com.seltazo.tsistickercore.StickerPurchaseObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {

	/**
	 * Each handled message adds its what and its obj at the same index, so objs.get(i) belongs to
	 * whats.get(i).
	 */
	private final List<Integer> whats = new ArrayList<Integer>();
	private final List<Object> objs = new ArrayList<Object>();

	// PurchaseManager keeps its billing service in static fields, made with the first
	// application: the whole in-app path runs in this one test.
	@Test
	public void inAppManagerChecksSupportRestoresBuysAndRemembers() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		StickerApp app = (StickerApp) activity.getApplication();
		BasePurchaseManager pm = app.getPurchaseManager();
		Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				whats.add(msg.what);
				objs.add(msg.obj);
				return true;
			}
		});
		// The observer posts to a main-looper handler, so a message is recorded only when the test
		// idles that looper.
		pm.StartHandler(new StickerPurchaseObserver(activity, handler));

		// No market: not supported
		pm.initialize();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singletonList(StickerPurchaseObserver.MSG_WHAT_ONBILLINGSUPPORTED), whats);
		assertEquals(Boolean.FALSE, objs.get(0));

		// Market there: supported, the first time restores, then refreshes
		MarketStandIn market = new MarketStandIn(app);
		// Only from here does binding the billing intent reach market; the first initialize had
		// nothing to bind to and reported unsupported.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "MarketBillingService"), market);
		pm.initialize();
		waitForRefresh();
		// Index 1, because the first initialize left exactly one recorded message.
		assertEquals(Boolean.TRUE, objs.get(1));
		assertEquals(List.of("CHECK_BILLING_SUPPORTED", "RESTORE_TRANSACTIONS"), market.requests);
		// A second initialize checks support again but does not restore, so restore runs only on
		// the first supported start.
		pm.initialize();
		waitForRefresh();
		assertEquals(List.of("CHECK_BILLING_SUPPORTED", "RESTORE_TRANSACTIONS", "CHECK_BILLING_SUPPORTED"),
				market.requests);

		// A purchase request opens the market's buy page; nothing is bought
		assertTrue(pm.requestPurchase("sticker_x", "payload"));
		// requestPurchase returns true once the buy page is asked for; idling lets the manager
		// start that activity.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("sticker_x", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("ITEM_ID"));
		assertFalse(pm.isItemPurchased("sticker_x"));

		// The market reports the item purchased: recorded, and confirmed
		market.grant("sticker_x");
		// grant makes market report a purchase state change, which the manager records and
		// confirms back with CONFIRM_NOTIFICATIONS.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(whats.contains(StickerPurchaseObserver.MSG_WHAT_ONPURCHASESTATECHANGE));
		assertTrue(market.requests.contains("CONFIRM_NOTIFICATIONS"));
		// Ownership is read after refreshPurchasedItems; sticker_y was never granted and stays
		// unowned.
		pm.refreshPurchasedItems();
		assertTrue(pm.isItemPurchased("sticker_x"));
		assertFalse(pm.isItemPurchased("sticker_y"));
	}

	/**
	 * Waits up to 500 rounds of 10 ms, about 5 s, for one more refresh message than was counted on
	 * entry. Each round idles the main looper so posted messages get handled. On timeout it
	 * returns without complaint, and the next assertion fails.
	 */
	private void waitForRefresh() throws InterruptedException {
		int before = Collections.frequency(whats, StickerPurchaseObserver.MSG_WHAT_PURCHASEDISREFRESHED);
		for (int i = 0; i < 500 && Collections.frequency(whats, StickerPurchaseObserver.MSG_WHAT_PURCHASEDISREFRESHED) == before; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void liteAndPaidManagersAnswerWithoutBilling() {
		BasePurchaseManager lite = BasePurchaseManager.getPurchaseManager(BasePurchaseManager.LITE_VER,
				RuntimeEnvironment.getApplication());
		BasePurchaseManager paid = BasePurchaseManager.getPurchaseManager(BasePurchaseManager.PAID_VER,
				RuntimeEnvironment.getApplication());
		// With ||, assertFalse holds only if all three calls return false; with && below,
		// assertTrue needs all three to be true.
		assertFalse(lite.isItemPurchased("sticker_x") || lite.verifyPurchased("sticker_x", "x")
				|| lite.requestPurchase("sticker_x", "x"));
		assertTrue(paid.isItemPurchased("sticker_x") && paid.verifyPurchased("sticker_x", "x")
				&& paid.requestPurchase("sticker_x", "x"));
	}
}
