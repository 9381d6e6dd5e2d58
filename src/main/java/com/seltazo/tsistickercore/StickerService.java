/*
 * A background service that keeps the sticker store list and sticker image files in step with a
 * remote server. Each request intent picks one job: sync the store, download a sticker set, or
 * just retry pending work. Store sync posts a type number to the server, downloads each item's
 * preview images and saves the resulting JSON array. Sticker download asks the server for a list
 * of relative paths, saves that list as a pending queue, writes each file under the app's external
 * sticker folder, and keeps only the failed paths in the queue for a later retry. Both jobs report
 * back to the UI through a broadcast.
 */
package com.seltazo.tsistickercore;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RemoteViews;

import com.seltazo.babysticker.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs on the IntentService worker thread, one intent at a time, so the preference fields set at
 * the start of each request are not shared between concurrent calls.
 */
public class StickerService extends IntentService {
	
	//Request
	public static final String INPUT_TYPE = "input_type";
	/**
	 * Values for the INPUT_TYPE extra; any other value, or a missing extra, is handled as a store
	 * sync.
	 */
	public static final int TYPE_SYNC_STORE = 0;
	public static final int TYPE_DOWNLOAD_STICKERS = 1;
	public static final int TYPE_RECHECK_DOWNLOAD = 2;
	/**
	 * When this extra is non-empty it takes priority over INPUT_DOWNLOAD_PACKAGE in
	 * downloadSticker.
	 */
	public static final String INPUT_DOWNLOAD_IAP_FOLDER = "input_download_iap_folder";
	public static final String INPUT_DOWNLOAD_PACKAGE = "input_download_package";
	//Response
	public static final String RESPONSE_TYPE = "response_type";
	/**
	 * Values sent under RESPONSE_TYPE in the broadcast built by getIntentForBroadcast.
	 */
	public static final String RESPONSE_STORE_NEW_ITEMS = "response_store_new_items";
	public static final String RESPONSE_DOWNLOAD_STICKERS = "response_download_stickers";
	//Preference
	public static final String PREFS_NEW_STICKER_ARRAY = "prefs_new_sticker_array";
	//Log
	private static final String TAG = "StickerService";
	
	/**
	 * This file holds the pending download queue and the last sticker version reported by the
	 * server.
	 */
	private final String DOWNLOAD_PREFERENCE = "download_preference";
	private final String PREFS_DOWNLOAD_ARRAY = "prefs_download_array";
	private final String PREFS_CURRENT_VERSION = "prefs_current_version";
	private final String DOWNLOAD_PREFIX = "http://www.sticker-host.example/tsi_sticker/";
	private final String DOWNLOAD_IAP_PREFIX = "http://www.sticker-host.example/tsi_sticker/iap_stickers/";
	private final String GET_STICKER_URL = "http://www.sticker-host.example/tsi_sticker/getSticker_test.php";
	private final String SYNC_STICKER_STORE_URL = "http://www.sticker-host.example/tsi_sticker/getStickerStore.php";
	private SharedPreferences mPrefs;
	private SharedPreferences mMainPrefs;
	
	public StickerService() {
		super("StickerService");
	}
		
	@Override
	protected void onHandleIntent(Intent intent) {
		// Both preference fields must be assigned before any other method runs, because every job
		// reads or writes them.
		mPrefs = getSharedPreferences(DOWNLOAD_PREFERENCE, Context.MODE_PRIVATE);
		mMainPrefs = getSharedPreferences("smile_sticker_pref", Context.MODE_PRIVATE);
		int type = intent.getIntExtra(INPUT_TYPE, TYPE_SYNC_STORE);
		if(type == TYPE_DOWNLOAD_STICKERS){
			downloadSticker(intent);
		}else if(type == TYPE_RECHECK_DOWNLOAD){
			// only the previous download check below is needed
		}else{
			// Retrying the pending queue afterwards means any download left over from an earlier
			// run is attempted on every request, whatever its type.
			syncStore();
		}
		
		//check previous download
		checkPreviousDownload();		
	}

	/**
	 * Queries store type 2 and then type 1, so type 2 items come first in the saved array; an item
	 * is kept only when its icon, and then its sample image, exist locally or download
	 * successfully.
	 */
	private void syncStore(){
		JSONArray storeArray = new JSONArray();
		boolean downloadResult = true;
		for(int i = 2;i >= 1;i--){
			JSONArray typeArray = getStickerStoreList(i);
			if(typeArray != null){
				for(int index = 0; index < typeArray.length(); index++){
					JSONObject stickerObj = typeArray.optJSONObject(index);
					if(downloadStoreItemImage(stickerObj)){
						downloadResult = true;
					}else{
						downloadResult = false;
					}
					if(downloadResult){
						storeArray.put(stickerObj);
					}
				}
			}
		}
		
		// If no item survives, the saved store array is left untouched, so a failed network call
		// never empties the store.
		if(storeArray != null && storeArray.length() > 0){
			JSONArray savedStoreArray;
			try{
				// When nothing has been saved yet, parsing fails and the saved array is treated as
				// empty, so the first successful sync always counts as new.
				savedStoreArray = new JSONArray(mMainPrefs.getString(StickerStore.PREF_STORE_ARRAY, ""));
			}catch(JSONException e){
				savedStoreArray = new JSONArray();
				Log.e(TAG, "decode saved store array failed", e);
			}
			//save new array
			mMainPrefs.edit().putString(StickerStore.PREF_STORE_ARRAY, storeArray.toString()).commit();
			//check previous version
			if(savedStoreArray.length() < storeArray.length()){
				// The new-version flag and broadcast fire only when the item count grows; a list
				// that has the same length but different items is saved silently.
				mMainPrefs.edit().putBoolean(StickerStore.PREF_STORE_NEW_VERSION, true).commit();
				//send broadcast to main ui
				Intent bIntent = getIntentForBroadcast(RESPONSE_STORE_NEW_ITEMS);
				sendBroadcast(bIntent);
			}
		}	
	}
	
	/**
	 * Sends the store type as a multipart form field and expects a JSON array in reply; any HTTP,
	 * parse or other error is logged and null is returned, which syncStore skips.
	 */
	private JSONArray getStickerStoreList(int type){
		JSONArray resultArray = null;
		HttpClient hc = new DefaultHttpClient();		
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		HttpPost getStickerStorePost = new HttpPost(SYNC_STICKER_STORE_URL);
		try{
			//Set MultipartEntity
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			reqEntity.addPart("type", new StringBody(String.valueOf(type)));
			getStickerStorePost.setEntity(reqEntity);
			//==================Get Response===================
			String responseBody = hc.execute(getStickerStorePost, responseHandler);
			Log.d(TAG, "get sticker response: " + responseBody);
			
			resultArray = new JSONArray(responseBody);
			
		} catch (ClientProtocolException e) {
			Log.e(TAG, "ClientProtocolException caused by getSpecialEventFromServer()", e);
		} catch (JSONException e){
			Log.e(TAG, "JSONException caused by getSpecialEventFromServer()", e);
		} catch (Exception e) {
			Log.e(TAG, "Exception caused by getSpecialEventFromServer()", e);
		}		
		return resultArray;
	}
	
	/**
	 * Retries the old queue first, then replaces it with the list for this request: an IAP folder
	 * wins over a package name, and with neither the server is asked for stickers newer than the
	 * saved version.
	 */
	private void downloadSticker(Intent intent){
		boolean downloadResult = true;
		
		// Try download sticker if not finish yet
		checkPreviousDownload();
		
		// get stickers and start downloading
		if(downloadResult){
			JSONObject queryResult = new JSONObject();
			String iapFolder = intent.getStringExtra(INPUT_DOWNLOAD_IAP_FOLDER);
			String packageFolder = intent.getStringExtra(INPUT_DOWNLOAD_PACKAGE);
			if(iapFolder != null && iapFolder.length() > 0){
				//download purchased sticker
				queryResult = getIAPStickers(iapFolder);				
			}else if(packageFolder != null){
				// sync package among server
				queryResult = getPackageStickers(packageFolder);
			}else{
				//download introductory sticker
				queryResult = getVersionStickers();				
			}
			
			// start download
			if(queryResult != null){
				try {
					// The saved version is updated only when the reply carries a non-empty
					// "newest_version", so a reply without it keeps the old version for the next
					// query.
					String version = queryResult.optString("newest_version");
					if(version != null && version.length() > 0){
						mPrefs.edit().putString(PREFS_CURRENT_VERSION, version).commit();
					}
					JSONArray stickerArray = queryResult.getJSONArray("sticker_array");
					//save array for next download
					mPrefs.edit().putString(PREFS_DOWNLOAD_ARRAY, stickerArray.toString()).commit();
					downloadStickers(stickerArray);
				} catch (JSONException e) {
					Log.e(TAG, "get information from response json object failed", e);
				}
			}			
		}
	}
	
	/**
	 * With nothing queued, parsing the default fails and only a log line is written; with an empty
	 * array, downloadStickers does nothing.
	 */
	private void checkPreviousDownload(){
		String downloadArray = mPrefs.getString(PREFS_DOWNLOAD_ARRAY, "");
		try{
			JSONArray downloadJSONArray = new JSONArray(downloadArray);
			downloadStickers(downloadJSONArray);
		}catch(JSONException e){
			Log.e(TAG, "decode preference download array failed!", e);
		}		
	}
	
	/**
	 * Falls back to version "0" before the first successful download records one.
	 */
	private JSONObject getVersionStickers(){
		//Get version
		String version = mPrefs.getString(PREFS_CURRENT_VERSION, "0");
		return getStickers("version", version);
	}
	
	private JSONObject getIAPStickers(String iapFolder){
		return getStickers("iap_folder", iapFolder);
	}
	
	private JSONObject getPackageStickers(String pkgFolder){
		return getStickers("package", pkgFolder);
	}
	
	/**
	 * The key and value are appended to the URL as a query string and the multipart body is empty;
	 * the reply must be a JSON object, and any failure returns null.
	 */
	private JSONObject getStickers(String key, String value){
		JSONObject resultObj = null;
		HttpClient hc = new DefaultHttpClient();		
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		String finalUrl = GET_STICKER_URL + "?" + key + "=" + value;
		HttpPost getStickerPost = new HttpPost(finalUrl);
		try{
			//Set MultipartEntity
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			getStickerPost.setEntity(reqEntity);
			//==================Get Response===================
			String responseBody = hc.execute(getStickerPost, responseHandler);
			Log.d(TAG, "get sticker response: " + responseBody);
			
			resultObj = new JSONObject(responseBody);
			
		} catch (ClientProtocolException e) {
			Log.e(TAG, "ClientProtocolException caused by getSpecialEventFromServer()", e);
		} catch (JSONException e){
			Log.e(TAG, "JSONException caused by getSpecialEventFromServer()", e);
		} catch (Exception e) {
			Log.e(TAG, "Exception caused by getSpecialEventFromServer()", e);
		}		
		return resultObj;		
	}
	
	/**
	 * Each entry is a path relative to DOWNLOAD_PREFIX; successful entries are removed and the
	 * rest are written back as the new queue, so the return value is true only if no recognised
	 * path failed.
	 */
	private boolean downloadStickers(JSONArray downloadJSONArray) throws JSONException{
		boolean isAllDownloaded = true;
		if(downloadJSONArray.length() > 0){
			// show progress bar
			Context appContext = getApplicationContext();
			String downloadStickersFormat = appContext.getResources().getString(R.string.download_stickers);
			String status = String.format(downloadStickersFormat, 0 ,downloadJSONArray.length());
			// Creates a notification
		    Notification notification = new Notification(R.drawable.ic_launcher, status, System.currentTimeMillis());
		    notification.flags |= Notification.FLAG_ONGOING_EVENT;
		    // This is who should be launched
		    notification.contentView = new RemoteViews(appContext.getPackageName(), R.layout.download_progress);
		    PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, new Intent(), 0);
		    notification.contentIntent = pendingIntent;
		    
		    // Used to talks to the notification bar
		    NotificationManager notificationManager = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		    notification.contentView.setImageViewResource(R.id.status_icon, R.drawable.ic_launcher);
		    notification.contentView.setTextViewText(R.id.status_text, status);
		    notification.contentView.setProgressBar(R.id.status_progress, 100, 0, false);

		    // The same notification id is used for every progress update and for the final cancel,
		    // so one ongoing notification is replaced in place.
		    notificationManager.notify(42, notification);

			ArrayList<String> downloadList = new ArrayList<String>();
			for(int index = 0;index < downloadJSONArray.length();index++){
				downloadList.add(downloadJSONArray.getString(index));
			}
			
			String externalStickerFolder = ((StickerApp)getApplicationContext()).getExternalStickerFolder();
			String newStickersPrefs = mMainPrefs.getString(PREFS_NEW_STICKER_ARRAY, "");
			JSONObject newStickerJObj = new JSONObject();
			try{
				newStickerJObj = new JSONObject(newStickersPrefs);
			}catch(JSONException e){
				Log.e(TAG, "parse new sticker array failed", e);
			}
			// start process list (download and write file)
			for(int i = (downloadList.size()-1); i >= 0; i--){
				String stickerPath = downloadList.get(i);
				String stickerURL = DOWNLOAD_PREFIX + stickerPath;
				int folderStartIndex = getFolderStartIndex(stickerPath);
				// Paths with an unknown prefix or any ".." segment are skipped, but they stay in
				// downloadList and are therefore saved back into the queue.
				if(folderStartIndex != -1 && !hasParentSegment(stickerPath)){
					//get substring start from folder name, and then get the file path
					String stickerRPath = stickerPath.substring(folderStartIndex);
					//get the absolute filename
					String stickerFilename = externalStickerFolder + stickerRPath;
					
					if(!downloadStickerToFile(stickerURL, stickerFilename)){
						isAllDownloaded = false;
					}else{
						downloadList.remove(i);
						//update progress bar
						int downloadedSize = downloadJSONArray.length()-downloadList.size();
						status = String.format(downloadStickersFormat, downloadedSize, downloadJSONArray.length());
						notification.contentView.setTextViewText(R.id.status_text, status);
						// Integer percentage of the original list size, for example 3 of 8 done
						// gives 300/8 = 37.
						int progress = downloadedSize*100/downloadJSONArray.length();
						notification.contentView.setProgressBar(R.id.status_progress, 100, progress, false);
						notificationManager.notify(42, notification);
						
						// set new sticker for smile sticker category
						// set last foldername as key, and no. of stickers with this key
						//+NOTE: stickerPath - ex: "packages/tsi_0001/pic/xxxxx.png"********
						int folderEndIndex = stickerRPath.lastIndexOf('/');
						// For "packages/tsi_0001/pic/xxxxx.png" the relative path is
						// "/pic/xxxxx.png", the last slash is at 4, and the key becomes "pic";
						// each saved file adds one to that key's count.
						String stickerFolder = stickerRPath.substring(1, folderEndIndex);						
						int stickerCount = 0;
						if(newStickerJObj.has(stickerFolder)){
							stickerCount = newStickerJObj.getInt(stickerFolder);
						}
						stickerCount += 1;
						newStickerJObj.put(stickerFolder, stickerCount);
					}
				}
			}
			
			// update download array
			JSONArray downloadArray = new JSONArray();
			Iterator<String> iterator = downloadList.iterator();
			String stickerPath;
			while (iterator.hasNext()) {
				stickerPath = iterator.next();
				downloadArray.put(stickerPath);
			}
			
			// Only the entries that were not removed, whether they failed or were skipped, remain
			// queued for the next checkPreviousDownload.
			mPrefs.edit().putString(PREFS_DOWNLOAD_ARRAY, downloadArray.toString()).commit();
			// update new sticker array
			mMainPrefs.edit().putString(PREFS_NEW_STICKER_ARRAY, newStickerJObj.toString()).commit();
			
		    notificationManager.cancel(42);
			
			//send broadcast to sticker category
			Intent bIntent = getIntentForBroadcast(RESPONSE_DOWNLOAD_STICKERS);
			sendBroadcast(bIntent);
		}
				
		return isAllDownloaded;
	}
	
	/**
	 * Returns the index of the slash that starts the part kept below the external folder, or -1
	 * for an unrecognised path. For "iap_sticker/abc/x.png" the search from 11 finds 11, keeping
	 * "/abc/x.png"; for "packages/tsi_0001/pic/x.png" the slash after "packages" is at 8 and the
	 * next one is at 17, keeping "/pic/x.png".
	 */
	private int getFolderStartIndex(String stickerPath){
		int folderStartIndex = -1;
		if(stickerPath.length() > 12 && stickerPath.startsWith("iap_sticker")){
			folderStartIndex = stickerPath.indexOf('/', 11);
		}else if(stickerPath.length() > 9 && stickerPath.startsWith("packages")){
			//index pointed to the '/' after "packages"
			int packageStart = stickerPath.indexOf('/', 8);
			//length verification
			if(packageStart != -1 && stickerPath.length() > packageStart+1){
				folderStartIndex = stickerPath.indexOf('/', packageStart+1);
			}
		}
		return folderStartIndex;
	}
	
	/**
	 * Checks whole segments only, so a name like "a..b" passes while "a/../b" is rejected.
	 */
	private static boolean hasParentSegment(String path){
		for(String part : path.split("/")){
			if(part.equals("..")){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Files are named by the item id inside the private "store_info" folder and fetched from the
	 * item's path under DOWNLOAD_IAP_PREFIX; existing files are not fetched again. The result
	 * depends only on the icon and the sample image, and the small sample is fetched only for
	 * items with a non-empty "restriction", with its outcome ignored.
	 */
	private boolean downloadStoreItemImage(JSONObject obj){
		boolean result = false;
		if(obj != null){
			//get all filepath
			String id = obj.optString("id");
			String path = obj.optString("path");
			String icon = obj.optString("icon");
			if(hasParentSegment(id)){
				return false;
			}
			String storeFolder = getApplicationContext().getDir("store_info", Context.MODE_PRIVATE).getAbsolutePath();
			String iconFilepath = storeFolder + "/" + id + "_icon.png";
			String sampleFilepath = storeFolder + "/" + id + "_sample.png";
			String sampleSFilepath = storeFolder + "/" + id + "_sample_s.png";
			//get all web url
			String iconWebURL = DOWNLOAD_IAP_PREFIX + path + "/" + icon;
			String sampleWebURL = DOWNLOAD_IAP_PREFIX + path + "/sample.png";
			String sampleSWebURL = DOWNLOAD_IAP_PREFIX + path + "/sample_s.png";
			//check and download, if icon image failed, cancel rest
			File iconFile = new File(iconFilepath);
			if(iconFile == null || !iconFile.exists()){
				result = downloadStickerToFile(iconWebURL, iconFilepath);
			}else{
				result = true;
			}
			if(result){
				File sampleFile = new File(sampleFilepath);
				if(sampleFile == null || !sampleFile.exists()){
					result = downloadStickerToFile(sampleWebURL, sampleFilepath);
				}else{
					result = true;
				}			
				if(obj.optString("restriction").length() > 0){
					File sampleSFile = new File(sampleSFilepath);
					if(sampleSFile == null || !sampleSFile.exists()){
						downloadStickerToFile(sampleSWebURL, sampleSFilepath);
					}				
				}			
			}
		}
		return result;
	}	
	
	/**
	 * The whole response is read into memory before the file is opened, so a read error leaves no
	 * file; missing parent folders are created. Any exception, including content that is not an
	 * InputStream, is logged and gives false.
	 */
	private static boolean downloadStickerToFile(String szUrl, String filename){
		Log.d(TAG, "Download local filename: " + filename);
		Log.d(TAG, "Download sticker url: " + szUrl);
		boolean result = false;
		InputStream cin;
		int readLen = 0;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try{
			URL url = new URL(szUrl);
			URLConnection connection = url.openConnection();
			connection.setUseCaches(false);
			Object obj = connection.getContent();
			if(obj != null){
				cin = (InputStream)obj;	
				BufferedInputStream bis = new BufferedInputStream(cin, 4096);
				byte[] bytes = new byte[4096];
				while(readLen != -1){
					readLen = bis.read(bytes);
					if(readLen > 0){
						bout.write(bytes, 0, readLen);
					}
				}
				bis.close();
				File resultFile = new File(filename);
				File parentFolder = resultFile.getParentFile();
				// mkdirs creates the whole chain, such as the sticker folder and its "pic"
				// subfolder, in one call.
				if(!parentFolder.exists()){
					parentFolder.mkdirs();
				}
				FileOutputStream fios = new FileOutputStream(resultFile);
				try{
					fios.write(bout.toByteArray());
				}finally{
					fios.close();
				}
				result = true;
			}
		}catch (MalformedURLException e) {
			Log.e(TAG, "MalformedURLException: ", e);
		}catch (FileNotFoundException e) {
			Log.e(TAG, "FileNotFoundException: ", e);
		}catch (IOException e) {
			Log.e(TAG, "IOException: ", e);
		}catch (Exception e) {
			Log.e(TAG, "Exception: ", e);
		}
		return result;
	}
	
	/**
	 * The action is the one StickerActivity.ServiceRequestReceiver listens for, and the response
	 * type extra tells the receiver which job finished.
	 */
	private Intent getIntentForBroadcast(String responseType){
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(StickerActivity.ServiceRequestReceiver.PROCESS_RESPONSE);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(RESPONSE_TYPE, responseType);
		return broadcastIntent;
	}
	
}
