/*
 * Shows one sticker pack's store details, built from a JSON object passed in the launching intent,
 * and decides what the single action button does. If the pack folder already exists, the button is
 * marked done. A free pack is unlocked directly, or after a RestrictFBLike check when it has a
 * restriction. A paid pack is looked up through the application's IabHelper. The flags
 * isPurchased, isFBVerified and isShowSecretSample are set by the billing listeners, the
 * restriction callback and a background web request, and onPurchase reads them to either hand the
 * pack to StickerService or start the check or purchase flow.
 */
package com.seltazo.tsistickercore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.seltazo.babysticker.R;
import com.seltazo.library.billing_v3.IabHelper;
import com.seltazo.library.billing_v3.IabResult;
import com.seltazo.library.billing_v3.Inventory;
import com.seltazo.library.billing_v3.Purchase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerDetails extends Activity {
	private static final String TAG = "StickerDetails";

	/**
	 * Intent extra key whose value is the item's JSON text; onCreate reads company, name,
	 * description, android_store_id, id, cost, discount_info, restriction and path from it, using
	 * the _zh variants for a "zh" device language.
	 */
	public final static String INPUT_ITEM_JSON   = "input_item_json";

	private StickerApp      mApp;
    private SharedPreferences mPrefs  = null;
    private IabHelper       mIabHelper = null;
    private JSONObject      mObject = null;

    private Button          mPurchaseBtn;
    /**
     * Store SKU from android_store_id, used for the inventory query and purchase flow, and matched
     * against returned purchases and the server response.
     */
    private String          mPurchaseID;
    private RestrictFBLike  mRestrictObj;

    /**
     * Set when inventory shows the SKU owned, or when a free pack has no restriction or passes it;
     * onPurchase then downloads instead of buying.
     */
    private boolean         isPurchased = false;
    /**
     * Set only by WebAPITask when the server response contains mPurchaseID, which also lets
     * onPurchase download.
     */
    private boolean         isFBVerified= false;
    /**
     * True only when the locked "_sample_s.png" preview replaced the normal sample, so onPurchase
     * knows to swap the normal sample back in.
     */
    private boolean         isShowSecretSample = false;
    private String  		mItemID = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sticker_details);

        // The private store_info folder holds images named after the item id; id "7" gives
        // "7_icon.png", "7_sample.png" and "7_sample_s.png".
        File f = getApplicationContext().getDir("store_info", Context.MODE_PRIVATE);
		String storeFolder = f.getAbsolutePath();
		String objectString = getIntent().getStringExtra(INPUT_ITEM_JSON);
		String restriction = "";
		boolean isFree = false;

		// Any missing required key throws JSONException and skips the rest of this block, so
		// isFree stays false and restriction stays empty.
		try {
			mObject = new JSONObject(objectString);

			TextView view = (TextView) this.findViewById(R.id.stickerCompanyName);
			view.setText(mObject.getString("company"));

			// Get locale string
		    String local_id = Locale.getDefault().getLanguage();

			view = (TextView) this.findViewById(R.id.stickerItemName);
			String name = "";
			if(  local_id.equals("zh")   )
				name = mObject.getString("name_zh");
			else
				name = mObject.getString("name");
			view.setText(name);

			view = (TextView) this.findViewById(R.id.stickerDescription);
			String description = "";
			if(  local_id.equals("zh")   )
				description = mObject.getString("description_zh");
			else
				description = mObject.getString("description");
			view.setText(description);

		    mPurchaseID = mObject.getString("android_store_id");
			// optString gives "" when id is absent, so the file names then become "_icon.png" and
			// "_sample.png".
			mItemID = mObject.optString("id");

		    String icon_path = storeFolder + "/"+ mItemID +"_icon.png";
		    File myIcon = new File(icon_path);
		    if( myIcon != null && myIcon.exists()  )
		    {
		    	try {
		    		float scale = this.getResources().getDisplayMetrics().density;
		    		// The icon is forced to a 60 dp square regardless of its aspect; a density of
		    		// 2.0 gives 120 by 120 pixels.
		    		final int icon_size = (int)( 60 * scale );
			    	ImageView iconView = (ImageView) this.findViewById(R.id.stickerICON);
					StickerActivity.ImageData img_data = StickerActivity.getImageFromPath(this, icon_path, 0, 0, StickerActivity.TYPE_ABSOLUTE);
					Bitmap bm = Bitmap.createScaledBitmap(img_data.bm, icon_size, icon_size, false);
					iconView.setImageBitmap(bm);
		    	} catch( IOException ex ) {
					Log.e(TAG, "decode icon file failed", ex);
		    	}
		    }

		    String sample_path = storeFolder + "/"+ mItemID +"_sample.png";
		    File myPreview = new File(sample_path);
		    if( myPreview != null && myPreview.exists()  )
		    {
		    	try {
			    	ImageView sampleView = (ImageView) this.findViewById(R.id.stickerSample);
					StickerActivity.ImageData img_data = StickerActivity.getImageFromPath(this, sample_path, 0, 0, StickerActivity.TYPE_ABSOLUTE);
					sampleView.setImageBitmap(img_data.bm);
		    	} catch( IOException ex ) {
					Log.e(TAG, "decode icon file failed", ex);
		    	}
		    }

			// A cost of zero or less marks the pack free, and only free packs read a restriction,
			// so paid packs never get a RestrictFBLike.
			double cost = mObject.getDouble("cost");
			if( cost <= 0 )
				isFree = true;
			String price = StickerStore.getLocalePrice(this, cost);
			String iab_discount_info = "";
			if(  local_id.equals("zh")   )
				iab_discount_info = mObject.getString("discount_info_zh");
			else
				iab_discount_info = mObject.getString("discount_info");
			// The discount text follows the localized price after two spaces.
			price += "  " + iab_discount_info;

		    view = (TextView) this.findViewById(R.id.stickerPrice);
		    view.setText(price);

			if( isFree ) {
				restriction = mObject.optString("restriction", "");
			}
		}
		catch( JSONException ex ) {
			Log.e(TAG, "parse json object failed : " +objectString, ex);
		}

		// These preferences also hold preference_fb_user_id, which checkFBPurchased reads.
		mPrefs = this.getSharedPreferences("smile_sticker_pref", Context.MODE_PRIVATE);
        mApp = (StickerApp) this.getApplicationContext();

        mIabHelper = mApp.getIABHelper();

	    // A pack counts as downloaded when a folder named by its "path" exists under the external
	    // sticker folder, and this outranks every other button state.
	    boolean isDownloaded = false;
	    String id = mObject.optString("path");
	    if( id != null) {
	    	String path = mApp.getExternalStickerFolder() +"/"+ id;
	    	File myDir = new File(path);
	    	if( myDir != null && myDir.exists()  )
	    		isDownloaded = true;
	    }

		mPurchaseBtn = (Button) this.findViewById(R.id.purchaseBtn);

	    if( restriction != null && restriction.length() > 0 ) {
	    	// The callback always re-enables the button; success marks the pack purchased and
	    	// shows Download, failure leaves the check label so a tap reruns the check.
	    	mRestrictObj = new RestrictFBLike(restriction, this,
	    		new RestrictFBLike.RestrictionCheckListener() {
						@Override
						public void onRestrictionCheckResult(boolean result) {
							StickerDetails.this.mPurchaseBtn.setEnabled(true);
							if( result == true ) {
								isPurchased = true;
								StickerDetails.this.mPurchaseBtn.setText(R.string.download);
								Log.d(TAG, "Check restriction OK");
								Toast t = Toast.makeText(StickerDetails.this, R.string.check_if_fb_likes_ok, Toast.LENGTH_LONG );
								t.show();
							}
							else {
								StickerDetails.this.mPurchaseBtn.setText(R.string.check_if_fb_likes);
								Log.d(TAG, "Check restriction failed");
								Toast t = Toast.makeText(StickerDetails.this, R.string.check_if_fb_likes_ng, Toast.LENGTH_LONG );
								t.show();
							}
						}
					});
	    	FrameLayout ll = (FrameLayout) this.findViewById(R.id.restrictionArea);
	    	View v = mRestrictObj.getRestrictionView();
	    	ll.addView(v, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    }

	    // Button state is chosen in the order downloaded, then free, then paid.
	    if( isDownloaded ) {
	    	mPurchaseBtn.setEnabled(false);
			mPurchaseBtn.setText(R.string.was_purchased);
	    }
	    else
	    if( isFree ) {
	    	if( mRestrictObj!= null ) {
	    		// Show the secret sample while the sticker is still locked
			    String sample_path_s = storeFolder + "/"+ mItemID +"_sample_s.png";
			    File myPreview_s = new File( sample_path_s );
			    if( myPreview_s != null && myPreview_s.exists()  )
			    {
			    	try {
				    	ImageView sView = (ImageView) this.findViewById(R.id.stickerSample);
						StickerActivity.ImageData img_data_s = StickerActivity.getImageFromPath(this, sample_path_s, 0, 0, StickerActivity.TYPE_ABSOLUTE);
						sView.setImageBitmap(img_data_s.bm);
						isShowSecretSample = true;
			    	} catch( IOException ex ) {
						Log.e(TAG, "decode icon file failed", ex);
			    	}
			    }

	    		// An already passed restriction unlocks at once; otherwise the button stays
	    		// disabled until the listener above answers checkRestriction.
	    		if( mRestrictObj.passRestriction() ) {
			    	isPurchased = true;
			    	mPurchaseBtn.setEnabled(true);
					mPurchaseBtn.setText(R.string.download);
	    		}
	    		else {
			    	mPurchaseBtn.setEnabled(false);
					mPurchaseBtn.setText(R.string.checking_fb_likes);

	    			mRestrictObj.checkRestriction(false);
	    		}
	    	}
	    	else {
		    	isPurchased = true;
		    	mPurchaseBtn.setEnabled(true);
				mPurchaseBtn.setText(R.string.download);
	    	}
	    }
	    else {
		    // While billing sets up and inventory is queried, the button stays disabled; a setup
		    // failure still enables it as Purchase and asks the server via checkFBPurchased.
		    mPurchaseBtn.setEnabled(false);
		    mPurchaseBtn.setText(R.string.check_purchase);

	    	mIabHelper.startSetup( new IabHelper.OnIabSetupFinishedListener() {
	    		// Called when IAB setup is complete
	    		@Override
	    		public void onIabSetupFinished(IabResult result) {
	    			Log.d(TAG, "Setup finished.");

	    			if (!result.isSuccess()) {
						Toast t = Toast.makeText(StickerDetails.this, R.string.iab_not_available, Toast.LENGTH_LONG );
						t.show();

	    				StickerDetails.this.mPurchaseBtn.setEnabled(true);
						StickerDetails.this.mPurchaseBtn.setText(R.string.purchase);
						checkFBPurchased();
	    			}
	    			else {
		    			// IAB is fully set up. Now, let's get an inventory of stuff we own.
		    			Log.d(TAG, "Setup successful. Querying inventory.");
		    			// Only this item's SKU is queried, with details requested.
		    			List<String> additionalSkuList = new ArrayList<String>();
		    			additionalSkuList.add(StickerDetails.this.mPurchaseID);
		    			mIabHelper.queryInventoryAsync(true, additionalSkuList, mGotInventoryListener);
	    			}
	    		}
	    	});
	    }
    }

	/**
	 * The helper came from the application, yet it is disposed here and the field cleared.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if( mIabHelper != null )
			mIabHelper.dispose();
		mIabHelper = null;
	}

   	/**
   	 * The billing helper gets the result first; results it does not claim go to RestrictFBLike, if
   	 * this pack has one.
   	 */
   	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if( mIabHelper.handleActivityResult(requestCode, resultCode, data) ) {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	    else {
	        // not handled by the helper, so handle it ourselves
	        super.onActivityResult(requestCode, resultCode, data);

	        if( mRestrictObj != null) {
	        	mRestrictObj.onActivityResult(requestCode, resultCode, data);
	        }
	    }
	}

	/**
	 * Request code given to launchPurchaseFlow so handleActivityResult can recognise its own
	 * result.
	 */
	static final int RC_REQUEST = 10001; // arbitrary code to identify request

    public void onPurchase(View view) {
		// Either flag allows download, after which the button is locked as purchased.
		if( isFBVerified || isPurchased ) {
			downloadStickers();
		    mPurchaseBtn.setEnabled(false);
		    mPurchaseBtn.setText(R.string.was_purchased);

		    // A restricted pack showed its locked preview, so the normal sample replaces it once
		    // unlocked.
		    if( isShowSecretSample == true ) {
		    	// Secret mode
				File f = getApplicationContext().getDir("store_info", Context.MODE_PRIVATE);
				String storeFolder = f.getAbsolutePath();
			    String sample_path = storeFolder + "/"+ mItemID +"_sample.png";
			    File myPreview = new File(sample_path);
			    if( myPreview != null && myPreview.exists()  )
			    {
			    	try {
				    	ImageView sView = (ImageView) this.findViewById(R.id.stickerSample);
						StickerActivity.ImageData img_data = StickerActivity.getImageFromPath(this, sample_path, 0, 0, StickerActivity.TYPE_ABSOLUTE);
						sView.setImageBitmap(img_data.bm);
			    	} catch( IOException ex ) {
						Log.e(TAG, "decode icon file failed", ex);
			    	}
			    }
		    }
		}
		else {
			// A restricted free pack reruns its check; anything else starts the billing purchase,
			// whose result arrives through onActivityResult at mPurchaseFinishedListener.
			if( mRestrictObj != null ) {
		    	mPurchaseBtn.setEnabled(false);
				mPurchaseBtn.setText(R.string.checking_fb_likes);
				mRestrictObj.checkRestriction(true);
			}
			else
				mIabHelper.launchPurchaseFlow(this, mPurchaseID, RC_REQUEST, mPurchaseFinishedListener);
		}
	}

    // Purchase Finished Listener
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// An "already bought" failure is handled like success, so a previously owned SKU still
			// reaches download.
			if (result.isFailure() && !result.isAlreadyBuy() ) {
				Log.d(TAG, "Error purchasing: " + result);
				return;
			}

			Log.d(TAG, "Purchase successful.");

			// Only a purchase of this item's SKU is tracked and triggers download.
			if ( purchase.getSku().equals(mPurchaseID) ) {
				mApp.trackEvent("IAP_Sticker", "purchase", mPurchaseID, 0);

    			downloadStickers();
			    mPurchaseBtn.setEnabled(false);
			    mPurchaseBtn.setText(R.string.was_purchased);
			}
		}
	};

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// On failure, the button falls back to Purchase and the server check may still verify
			// ownership.
			if (result.isFailure()) {
				Log.d(TAG, "Failed to query inventory: " + result);

			    mPurchaseBtn.setEnabled(true);
			    mPurchaseBtn.setText(R.string.purchase);

			    checkFBPurchased();
				return;
			}

			// does the user own this sticker?
			isPurchased = inventory.hasPurchase(mPurchaseID);

		    mPurchaseBtn.setEnabled(true);
		    if( isPurchased ) {
			    mPurchaseBtn.setText(R.string.download);
		    }
		    else {
			    mPurchaseBtn.setText(R.string.purchase);
			    checkFBPurchased();
		    }
		}
	};

	/**
	 * Does nothing without a stored id; otherwise WebAPITask posts it, and its onPostExecute
	 * updates state on the UI thread.
	 */
	private void checkFBPurchased()
	{
		String fb_id = mPrefs.getString("preference_fb_user_id", "" );
		if( fb_id == null || fb_id.length() <= 0 ) {
			return;
		}
		new WebAPITask().execute(WebAPITask.TASK_GET_FB_VERIFIED, fb_id);
	}

    /**
     * Tracks the download under the restriction id when there is one, else the SKU, then asks
     * StickerService to download the folder named by "path".
     */
    private void downloadStickers() {
    	if( mRestrictObj != null ) {
	    	mApp.trackEvent("IAP_Sticker", "download", mRestrictObj.getRestrictionID(), 0);
    	} else
	    	mApp.trackEvent("IAP_Sticker", "download", mPurchaseID, 0);

		Intent intent = new Intent(this, StickerService.class);
		intent.putExtra(StickerService.INPUT_TYPE, StickerService.TYPE_DOWNLOAD_STICKERS);
		intent.putExtra(StickerService.INPUT_DOWNLOAD_IAP_FOLDER, mObject.optString("path") );
        startService(intent);
    }

//  ====================================================================
//      Background Task
//  ====================================================================
	private class WebAPITask extends AsyncTask<String, String, String> {

	    /**
	     * Mode constant passed as param[0]; doInBackground stores it in mTaskMode so onPostExecute
	     * can branch the same way.
	     */
	    public final static String TASK_GET_FB_VERIFIED   = "task_get_fb_verified";

	    private String      mTaskMode;
	    private String      mFBUserID;

		@Override
		protected void onPreExecute() {
	}

	    @Override
	    protected String doInBackground(String... param) {

	    	// param[0] is the mode and param[1] the user id.
	    	mTaskMode = param[0];
	    	String result = null;

	    	// Check Mode
	        if( mTaskMode.equals(TASK_GET_FB_VERIFIED) )
	        {
	        	mFBUserID = param[1];

	        	// A new client per call posts one multipart field, fb_id; the response body
	        	// becomes the result, and any exception, including a non-success status from
	        	// BasicResponseHandler, leaves it null.
	        	HttpClient hc = new DefaultHttpClient();
    			ResponseHandler<String> responseHandler = new BasicResponseHandler();
    			String finalUrl = "http://www.sticker-server.example/sticker/getFBUserStickers.php";
	    		HttpPost getStickerStorePost = new HttpPost(finalUrl);
		    	try {

		            MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		            reqEntity.addPart("fb_id", new StringBody(String.valueOf(mFBUserID)));

		            getStickerStorePost.setEntity(reqEntity);
		            String response = hc.execute(getStickerStorePost, responseHandler);
		            Log.d(TAG, "get sticker response: " + response);

		            result = response;
				}
				catch( ClientProtocolException ce )
				{
					Log.e(TAG, "ClientProtocolException caused by getSpecialEventFromServer()", ce);
				}
				catch( Exception e )
				{
					Log.e(TAG, "Exception caused by getSpecialEventFromServer()", e);
				}
				finally
				{
					// Runs on every path, closing this call's client.
					hc.getConnectionManager().shutdown();
				}
	        }

	        return result;
	    }

	    @Override
		protected void onPostExecute(String result) {

	    	if( mTaskMode.equals(TASK_GET_FB_VERIFIED) )
	    	{
	            // Verification is only whether the response text contains the SKU.
	            if( result != null && result.length() > 0 ) {
	            	if( result.contains(mPurchaseID)) {
	            		isFBVerified = true;

		    	    	mApp.trackEvent("IAP_Sticker", "fbVerified", mPurchaseID, 0);
		    	    	mApp.trackEvent("IAP_Sticker", "fbVerified-User", mFBUserID, 0);

	            		// A disabled button keeps its label, but isFBVerified still lets
	            		// onPurchase download.
	            		if( mPurchaseBtn.isEnabled() ) {
							mPurchaseBtn.setText(R.string.download);
	            		}
	            	}
	            }
	    	}
	    }
	}
}
