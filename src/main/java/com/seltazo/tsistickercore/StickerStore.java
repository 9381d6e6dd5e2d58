/*
 * Shows a list of sticker packs read from a JSON array saved in shared preferences, with each row
 * giving the company, a name and discount in the device language, an icon file from the app's
 * private "store_info" directory, and a price. Tapping a row opens StickerDetails with that row's
 * JSON as a string extra. The single visible menu item starts a Facebook login through doFBAction.
 * The result returns through actionAfterLogin, which saves the user id, and onPrepareOptionsMenu
 * reads that saved id to disable the item.
 */
package com.seltazo.tsistickercore;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphUser;
import com.seltazo.babysticker.R;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerStore extends BaseFBActivity {
	
	private static final String TAG = "StickerStore";
	private StickerApp mApp;
	private SharedPreferences mPrefs;
	private StickerItemAdapter mAdapter;
	/**
	 * Absolute path set in onCreate; getView looks for each pack's icon here as "<id>_icon.png".
	 */
	private String storeFolder = "";
	
	public static final String PREF_STORE_ARRAY = "pref_store_array";
	public static final String PREF_STORE_NEW_VERSION = "pref_store_new_version";
	
	/**
	 * Empty until the first getLocalePrice call, which overwrites both strings from resources.
	 */
	public static String TEXT_PRICE_FORMAT = "";
	public static String TEXT_FREE_PRICE = "";
	/**
	 * Screen density, used to turn the 60-unit icon size into pixels.
	 */
	private float m_density = 1.0f;

	/**
	 * Passed to doFBAction and matched again in actionAfterLogin to know which action the login
	 * was for.
	 */
	private static final int ACTION_TYPE_GET_FB_UID= 1;
	/**
	 * Kept from onCreateOptionsMenu; onPrepareOptionsMenu edits this menu rather than its
	 * argument.
	 */
	private Menu mMenu;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.sticker_store);
	    mPrefs = getSharedPreferences("smile_sticker_pref", Context.MODE_PRIVATE);
	    // Clears the new-version flag each time the store opens; commit writes it synchronously.
	    mPrefs.edit().putBoolean(PREF_STORE_NEW_VERSION, false).commit();
	    
	    storeFolder = getApplicationContext().getDir("store_info", Context.MODE_PRIVATE).getAbsolutePath();
	    mApp = (StickerApp)getApplicationContext();
	    m_density = getResources().getDisplayMetrics().density;
	    
	    // Built after mPrefs and storeFolder are set, since the constructor reads mPrefs and
	    // getView reads storeFolder.
	    mAdapter = new StickerItemAdapter(this);
	    
	    ListView lv = (ListView)findViewById(R.id.stickerList);
	    
	    lv.setAdapter(mAdapter);
	    lv.setOnItemClickListener(mItemListener);
	}
	
	/**
	 * Reads the saved array once, in its constructor, so later changes to the preference show only
	 * with a new adapter.
	 */
	private class StickerItemAdapter extends BaseAdapter {
		private LayoutInflater m_inflater;
		private JSONArray mStickerArray;
		
		public StickerItemAdapter(Context context) {
			m_inflater = (LayoutInflater) context.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			String savedStr = mPrefs.getString(PREF_STORE_ARRAY, "");
			try {
				mStickerArray = new JSONArray(savedStr);
			}
			catch (JSONException e) {
				mStickerArray = new JSONArray();
				Log.e(TAG, "parse sticker array failed", e);
			}
		}
		
		@Override
		public int getCount() {
			return mStickerArray.length();
		}

		@Override
		public Object getItem(int position) {
			JSONObject object;
			try {
				object = mStickerArray.getJSONObject(position);
			}
			catch (JSONException e) {
				object = new JSONObject();
				Log.e(TAG, "get JSONObject failed", e);
			}
			return object;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			StickerItemHolder sh;
			// Inflates a row only when there is none to reuse, and caches its child views in the
			// tag.
			if(null == convertView) {
				convertView = m_inflater.inflate(R.layout.sticker_store_item, parent, false);
				sh = new StickerItemHolder(convertView);
				convertView.setTag(sh);
			}
			else {
				sh = (StickerItemHolder)convertView.getTag();
			}
			
			JSONObject object = (JSONObject)getItem(position);
			try {
				// getString throws on a missing key, which skips the rest of this row's setup and
				// goes to the catch.
				sh.stickerCompanyName.setText(object.getString("company"));
				String name = "";
				String locale = Locale.getDefault().getLanguage();
				// "zh" selects the name_zh and discount_info_zh keys; every other language uses
				// name and discount_info.
				if(locale.equals("zh")) {
					name = object.getString("name_zh");
				}
				else {
					name = object.getString("name");
				}
				sh.stickerItemName.setText(name);
				
				String id = object.getString("id");
				String iconFilepath = storeFolder + "/" + id + "_icon.png";
				File iconFile = new File(iconFilepath);
				// A recycled row keeps no other pack's icon.
				sh.stickerICON.setImageDrawable(null);
				if(iconFile != null && iconFile.exists()) {
					try {
						// For example, density 2.0 gives a 120 by 120 pixel icon.
						int resizeTo = (int)(60 * m_density);
						   
						StickerActivity.ImageData iconImage = StickerActivity.getImageFromPath(StickerStore.this
								, iconFilepath, 0, 0, StickerActivity.TYPE_ABSOLUTE);
						// The decoded icon is scaled to a square without filtering.
						Bitmap bmp = Bitmap.createScaledBitmap(iconImage.bm, resizeTo, resizeTo, false);
						
						sh.stickerICON.setImageBitmap(bmp);
					} catch (IOException e) {
						Log.e(TAG, "decode icon file failed", e);
					}
				}
				
				// The discount uses optString, so a missing one adds nothing but the two spaces.
				double price = object.getDouble("cost");
				String priceText = StickerStore.getLocalePrice(StickerStore.this, price);
				String discountString = "";
				if(locale.equals("zh")) {
					discountString = object.optString("discount_info_zh");
				}
				else {
					discountString = object.optString("discount_info");
				}
				priceText += "  " + discountString;
				
				sh.stickerPrice.setText(priceText);
			} catch (JSONException e) {
				Log.e(TAG, "parse json object failed", e);
			}
			return convertView;
		}
	}
	
	/**
	 * The static fields are read again on each call, so they follow a change of language. Any
	 * price <= 0 shows the free text.
	 */
	public static String getLocalePrice(Context context, double price) {
		TEXT_PRICE_FORMAT = context.getResources().getString(R.string.price_format);
		TEXT_FREE_PRICE = context.getResources().getString(R.string.free);
		String ret = "";
		if(Locale.getDefault().getLanguage().equals("zh")) {
			if(price <= 0) {
				ret = TEXT_FREE_PRICE;
			}
			else {
				// Worked example: price 2.99 gives 31 × 2.99 / 30 ≈ 3.09, truncated to 3, then 3 ×
				// 30 = 90; price 0.99 gives 30.
				int twPrice = (int)(31.0 * price / 30.0);
				twPrice = twPrice * 30;
				ret = String.format(TEXT_PRICE_FORMAT, twPrice);
			}
		}
		else {
			if(price <= 0) {
				ret = TEXT_FREE_PRICE;
			}
			else {
				// Other languages format the price as the double, unchanged.
				ret = String.format(TEXT_PRICE_FORMAT, price);
			}
		}
		return ret;
	}
	
	private class StickerItemHolder {
		ImageView stickerICON;
		TextView stickerCompanyName;
		TextView stickerItemName;
		TextView stickerPrice;
		
		public StickerItemHolder(View stickerItemView) {
			stickerICON = (ImageView)stickerItemView.findViewById(R.id.stickerICON);
			stickerCompanyName = (TextView)stickerItemView.findViewById(R.id.stickerCompanyName);
			stickerItemName = (TextView)stickerItemView.findViewById(R.id.stickerItemName);
			stickerPrice = (TextView)stickerItemView.findViewById(R.id.stickerPrice);
		}
	}
	
	private AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			
			// Sends the whole row as JSON text, so StickerDetails receives every field of the
			// pack.
			JSONObject object = (JSONObject)mAdapter.getItem(position);
			
			// The store id is logged as an empty string when the key is absent.
			mApp.trackEvent("IAP_Sticker", "click", object.optString("android_store_id"), 0);
			
			Intent i = new Intent(StickerStore.this, StickerDetails.class);
			String itemString = object.toString();
			i.putExtra(StickerDetails.INPUT_ITEM_JSON, itemString);
			startActivityForResult(i, 0);
		}
	};
	
	@Override
	public void actionAfterLogin(int actionType) {
		if(actionType == ACTION_TYPE_GET_FB_UID) {
			Request.executeMeRequestAsync(mSession, new Request.GraphUserCallback() {
		        @Override
		        public void onCompleted(GraphUser user, Response response) {
		          // A null user or an empty id counts as failure; otherwise the id is saved under
		          // the key that onPrepareOptionsMenu reads.
		          String userID = user != null ? user.getId() : null;
		          if(userID == null || userID.length() == 0) {
		        	  Toast.makeText(StickerStore.this, StickerStore.this.getResources().getString(R.string.login_fb_fail), Toast.LENGTH_LONG).show();
		          }
		          else {
		        	  mPrefs.edit().putString("preference_fb_user_id", userID).commit();
		        	  Toast.makeText(StickerStore.this, StickerStore.this.getResources().getString(R.string.login_fb_ok), Toast.LENGTH_LONG).show();
		          }
		        }
		      }
		    );
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.title, menu);
	    
	    // Only the first item stays visible, and it is relabelled as the login button.
	    menu.findItem(R.id.titleMenuBtn2).setVisible(false);
		menu.findItem(R.id.titleMenuBtn3).setVisible(false);
	    menu.findItem(R.id.titleMenuBtn1).setTitle(R.string.login);
	    
	    return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Once an id is stored the item is disabled and retitled, and no branch enables it again.
		String user_id = mPrefs.getString("preference_fb_user_id", "");
		if(null != user_id && user_id.length() > 0) {
			mMenu.findItem(R.id.titleMenuBtn1).setEnabled(false);
			mMenu.findItem(R.id.titleMenuBtn1).setTitle(R.string.already_login);
		}
		return super.onPrepareOptionsMenu(mMenu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id == R.id.titleMenuBtn1) {
			// The request code comes back to actionAfterLogin once the login completes.
			doFBAction(ACTION_TYPE_GET_FB_UID, null, true);
		}
		else {
			// Returns false so other handlers may process items this screen doesn't know.
			return false;
		}
		
		return true;
	}
}
