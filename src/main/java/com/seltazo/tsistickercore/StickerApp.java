/*
 * Application object that other classes reach for shared helpers: a lazily made purchase manager,
 * a fresh billing helper, the external sticker path, a mail intent, and a service start that
 * downloads a package's stickers. trackEvent only writes to the log.
 */
package com.seltazo.tsistickercore;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.seltazo.library.billing.BasePurchaseManager;
import com.seltazo.library.billing_v3.IabHelper;

import java.io.File;

/**
 * The application: hands out the purchase manager, the in-app billing helper, the external sticker
 * folder and the mail intent, and logs analytics events.
 */
public class StickerApp extends Application {

	private static final String TAG = "StickerApp";
	private static final String EXTERNAL_STICKER_FOLDER = "SmileSticker/stickers";

	private BasePurchaseManager mPurchaseManager;

	public BasePurchaseManager getPurchaseManager() {
		// Made on the first call with IAP_VER and kept, so every later call returns the same
		// instance.
		if (mPurchaseManager == null) {
			mPurchaseManager = BasePurchaseManager.getPurchaseManager(BasePurchaseManager.IAP_VER, this);
		}
		return mPurchaseManager;
	}

	public IabHelper getIABHelper() {
		// Makes a new helper on every call, so callers never share one helper's state.
		return new IabHelper(this);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.i(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
	}

	public String getExternalStickerFolder() {
		File folder = new File(Environment.getExternalStorageDirectory(), EXTERNAL_STICKER_FOLDER);
		// Only the parent folder is created here. The sticker folder's own path is returned
		// whether or not that folder exists.
		folder.getParentFile().mkdirs();
		return folder.getAbsolutePath();
	}

	public Intent getEmailIntent(String[] to, String subject, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, to);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}

	public void getPackageStickers(String pkg) {
		Intent intent = new Intent(this, StickerService.class);
		intent.putExtra(StickerService.INPUT_TYPE, StickerService.TYPE_DOWNLOAD_STICKERS);
		intent.putExtra(StickerService.INPUT_DOWNLOAD_PACKAGE, pkg);
		startService(intent);
	}
}
