/*
 * Screen shown after a sticker photo has been saved: it tells the user where the photo went and
 * offers sharing. Its three navigation handlers return the user's next step to the caller through
 * the OUTPUT_MODE extra and finish. For Facebook sharing, onShareFB reads the caption and opens or
 * reuses a session with publish_stream. If a login or permission prompt is needed, the result
 * comes back through onActivityResult. Once the session is open, uploadPhotoToFB makes sure a user
 * id is cached in preferences, fetching it with an asynchronous me request if missing. WebAPITask
 * then posts the image file to that user's photos; on success the share button becomes a link to
 * the new photo.
 */
package com.seltazo.tsistickercore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.internal.SessionTracker;
import com.facebook.internal.Utility;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.seltazo.babysticker.R;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class StickerResult extends Activity {
    /** Intent parameters names.*/
    public static final String INPUT_FILENAME = "input_filename";
    /** Intent parameters names.*/
    public static final String OUTPUT_MODE = "output_mode";
    /**
     * These three values are the possible contents of the OUTPUT_MODE result extra.
     */
    public static final String OUTPUT_CAMERA_MODE = "output_camera_mode";
    public static final String OUTPUT_GALLERY_MODE = "output_gallery_mode";   
    public static final String OUTPUT_MAIN_MODE = "output_main_mode";
    
    private final static String TAG = "STICKER_RESULT";
    
	/** Facebook Integration */
	final List<String> FB_PERMISSION = Arrays.asList("publish_stream");
	/**
	 * Session used for both the user-id request and the upload; replaced in onActivityResult after
	 * a login.
	 */
	private Session mSession;
	/**
	 * One dialog shared by the user-id lookup and the upload task.
	 */
	private ProgressDialog mProgressDlg;
	/**
	 * Set when an upload succeeds and read by the view-photo click listener.
	 */
	private String mSharedFBPhotoID;
	private String mFBMessage; // The image caption
	/** Preferences */
	private SharedPreferences mPrefs; // Use to store the FB info
	
	/** Member data */
	private String mImageFilename;
	private StickerApp mApp;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.save_result);
        mPrefs = getSharedPreferences("smile_sticker_pref", MODE_PRIVATE);
        // Path of the saved image, read by both the share intent and the upload task.
        mImageFilename = getIntent().getStringExtra(INPUT_FILENAME);
        mFBMessage = "";// Init the first time
        mApp = (StickerApp)getApplicationContext();
        
        mProgressDlg = new ProgressDialog(this);
        
        // Set the string for save result operation.
        String savedMsg = getResources().getString(R.string.photo_save_to) +
        getResources().getString(R.string.app_name) ;
        ((TextView)findViewById(R.id.text_saved_album)).setText(savedMsg);
    }    
    
    @Override
    public void onResume() {
        super.onResume();
    }    
    
    /**
     * Each of these three handlers sets RESULT_OK with its mode and finishes; the calling activity
     * decides what happens next.
     */
    public void onTakePhoto(View v) {
        Intent intent = new Intent();
        intent.putExtra(OUTPUT_MODE, OUTPUT_CAMERA_MODE);
        setResult(RESULT_OK, intent);
        finish();
    }
    
    public void onPickPhoto(View v) {
        Intent intent = new Intent();
        intent.putExtra(OUTPUT_MODE, OUTPUT_GALLERY_MODE);
        setResult(RESULT_OK, intent);      
        finish();
    }
    
    public void onBackToMain(View v) {
        Intent intent = new Intent();
        intent.putExtra(OUTPUT_MODE, OUTPUT_MAIN_MODE);
        setResult(RESULT_OK, intent);      
        finish();
    }
    
	public void onToggleShareFB(View v) {
		final ToggleButton toggleBtn = (ToggleButton) v;
		boolean isChecked = toggleBtn.isChecked();
		// The caption input is visible only while the toggle is checked.
		findViewById(R.id.fbInputArea).setVisibility(isChecked? View.VISIBLE : View.GONE);
	}
	
	public void onShareFB(View v) {
	    mApp.trackEvent("Share", "Facebook", "", 0);
		// Login to facebook and upload photo
		mFBMessage = ((EditText)findViewById(R.id.fbMessage)).getText().toString();
		signInWithFacebook();
	}
	
	private void signInWithFacebook() {
		// The callback does nothing; login results are handled in onActivityResult instead.
		Session.StatusCallback statusCallback = new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state,
					Exception exception) {
			}};
        SessionTracker sessionTracker = new SessionTracker(getBaseContext(), statusCallback, null, false);
		
        // App id read from the manifest metadata.
        String applicationId = Utility.getMetadataApplicationId(getBaseContext());
        mSession = sessionTracker.getSession();
        // A missing or closed session is replaced by a new one and made active, so
        // onActivityResult can find it through getActiveSession.
        if (mSession == null || mSession.getState().isClosed()) {
        	sessionTracker.setSession(null);
        	mSession = new Session.Builder(getBaseContext()).setApplicationId(applicationId).build();
        	
        	Session.setActiveSession(mSession);
        }
        // There are three outcomes. With a loaded token and the permission, the session is opened
        // for publishing and the upload starts. With an open session and the permission, the
        // upload starts at once. Otherwise the code falls through to a new login or a permission
        // request.
        boolean needLoginAgain = true;
		if (mSession.getState() == SessionState.CREATED_TOKEN_LOADED || mSession.isOpened()) { // Reload session?
            List<String> oldPermission = mSession.getPermissions();
			if (oldPermission.containsAll(FB_PERMISSION)) { // Already have necessary permissions
				if (mSession.getState() == SessionState.CREATED_TOKEN_LOADED) {
					Session.OpenRequest openRequest = new Session.OpenRequest(this);
					if (openRequest != null) {
						openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
						openRequest.setPermissions(FB_PERMISSION);
						openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
						
						mSession.openForPublish(openRequest);
					}
				}
				// update the photo
				uploadPhotoToFB(true);
				needLoginAgain = false;
			} 
        } 
		// An open session that lacks publish_stream only asks for the extra permission. Any other
		// state goes through a full login that uses single sign-on with a fallback.
		if (needLoginAgain) {
            // Ask for publish_stream premission
            if (mSession.isOpened()){
                Session.NewPermissionsRequest npr = new Session.NewPermissionsRequest(this, FB_PERMISSION);
                if (npr != null) {
                    mSession.requestNewPublishPermissions(npr);
                }
            } else {
                Session.OpenRequest openRequest = new Session.OpenRequest(this);
                if (openRequest != null) {
                    openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
                    openRequest.setPermissions(FB_PERMISSION);
                    openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);

                    mSession.openForPublish(openRequest);
                }
            }
    	}
	}
	
	/**
	 * Returns true only when a user id is already cached. Otherwise it starts an asynchronous me
	 * request and returns false, and the callback stores the id and calls uploadPhotoToFB(false)
	 * itself, so each path starts at most one upload.
	 */
	private boolean checkFacebookUser() {
		boolean canUpload = false;
		String user_id = mPrefs.getString("preference_fb_user_id", "");
		if (user_id == null || user_id.length()==0) {
			// Get facebook user id async
			mProgressDlg.show();
			mProgressDlg.setMessage(getResources().getString(R.string.uploading_photo));
			Request.executeMeRequestAsync(mSession, new Request.GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser user, Response response) {
					mProgressDlg.dismiss();
					// A null user, as from a failed request, is treated the same as an empty id
					// and shows the login-failed toast.
					final String FBUserID = user != null ? user.getId() : null;
					if (FBUserID == null || FBUserID.length() == 0) {
						Toast.makeText(StickerResult.this, getResources().getString(R.string.login_fb_fail),
								Toast.LENGTH_LONG).show();
					} else {
						mPrefs.edit().putString("preference_fb_user_id", FBUserID).commit();
						uploadPhotoToFB(false);
					}
				}});
		} else {
			canUpload = true;
		}
		
		return canUpload;
	}

	/**
	 * checkAlbum is true on the normal path and false from the me-request callback, where the id
	 * has just been stored. The id is read again before the task is started.
	 */
	private void uploadPhotoToFB(boolean checkAlbum) {
		boolean canUpload = true;
		if (checkAlbum) {
			canUpload = checkFacebookUser();
		}
		if (canUpload) {
			// update the photo using AsyncTask
			String user_id = mPrefs.getString("preference_fb_user_id", "");
			if (user_id != null && user_id.length()>0) {
				new WebAPITask().execute(WebAPITask.TASK_UPLOAD);
			}
		}
	}

	public void onSharePhotoToOtherApp(View v) {
	    mApp.trackEvent("Share", "OtherAPP", "", 0);
		// Shares the saved file as image/jpeg through a system chooser.
		Uri uriToImage = Uri.fromFile(new File(mImageFilename)); 
    	Intent shareIntent = new Intent();
    	
    	shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_STREAM, uriToImage);
		shareIntent.setType("image/jpeg");
		
		startActivity(Intent.createChooser(shareIntent,getResources().getText(R.string.send_to)));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    Log.d(TAG,"onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		// The result is forwarded to the active session so that login and permission results
		// update its state. An opened session starts the upload, CLOSED_LOGIN_FAILED clears
		// mSession with a toast, and any other state does nothing.
		Session session = Session.getActiveSession();
		if (session!=null) {
			// Handle session result when use has login to Facebook
			session.onActivityResult(this, requestCode, resultCode, data);
			if (session.isOpened()) {
				mSession = session;
				uploadPhotoToFB(true);
			} else if (session.getState() == SessionState.CLOSED_LOGIN_FAILED) {
				mSession = null;
				Toast.makeText(this, R.string.login_fb_fail,
						Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * params[0] selects the mode; only TASK_UPLOAD does any background work, and any other mode
	 * returns null.
	 */
	private class WebAPITask extends AsyncTask<String, String, String> {
		public static final String TASK_UPLOAD = "task_upload";
		public static final String TASK_GET_FBID = "task_get_fbid";
		private String mTaskMode;
		@Override
		protected void onPreExecute() {
			mProgressDlg.show();
		}
		@Override
		protected String doInBackground(String... params) {
			mTaskMode = params[0];
			String ret = null;
			if (mTaskMode.equals(TASK_UPLOAD)) {
				// Makes onProgressUpdate set the dialog text on the UI thread.
				publishProgress();
				ret = _updatePhotoToFB();
			}
			return ret;
		}
		@Override
		protected void onProgressUpdate(String... progress) {
			if (mTaskMode.equals(TASK_UPLOAD)) {
				mProgressDlg.setMessage(getResources().getString(R.string.uploading_photo));
			} else if (mTaskMode.equals(TASK_GET_FBID)) {
				mProgressDlg.setMessage(getResources().getString(R.string.uploading_photo));
			}
		}
		@Override
		protected void onPostExecute(String result) {
			// An exception from dismiss is logged and ignored so the result toast is still shown.
			try {
				mProgressDlg.dismiss();
			} catch (Exception e) {
				Log.e(TAG, "Dismiss dialog has exception!", e);
			}
			if (mTaskMode.equals(TASK_UPLOAD)) {
				// _updatePhotoToFB returns an empty string on any I/O error or missing id, so null
				// or empty means failure.
				if (result == null || result.length()==0) {
					Toast.makeText(StickerResult.this, 
							getResources().getString(R.string.upload_photo_fail),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(StickerResult.this, 
							getResources().getString(R.string.upload_photo_ok),
							Toast.LENGTH_LONG).show();
					mSharedFBPhotoID = result;
					// Change facebook button here
					findViewById(R.id.fbMessage).setVisibility(View.GONE);
					Button shareFBBtn = (Button)findViewById(R.id.shareFBBtn);
					shareFBBtn.setText(R.string.view_fb_photo);
					shareFBBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The link is built from the photo id returned by the upload.
							String url = "http://www.facebook.com/photo.php?fbid=" + mSharedFBPhotoID;
			                Intent i = new Intent( Intent.ACTION_VIEW );
			                i.setData( Uri.parse( url ) );
			                startActivity(i);
						} });
					mApp.trackEvent("Facebook", "Share", mSharedFBPhotoID, 0);
				}
			} else if (mTaskMode.equals(TASK_GET_FBID)) {
				if (result == null || result.length()==0) {
					Toast.makeText(StickerResult.this, 
							getResources().getString(R.string.create_fb_album_fail),
							Toast.LENGTH_LONG).show();
				}
			}
		}

		/**
		 * Reads the whole image into memory in 16 KB chunks and posts it as "source" with the
		 * caption as "message" to "<user_id>/photos". It returns the response's "id", or an empty
		 * string when there is no graph object. executeAndWait blocks, which is why this runs in
		 * doInBackground.
		 */
		private String _updatePhotoToFB() {
			String photo_id = "";
			InputStream input;
			try {
				String user_id = mPrefs.getString("preference_fb_user_id", "");
				input = new BufferedInputStream(new FileInputStream(new File(mImageFilename)));
				ByteArrayOutputStream  buffer = new ByteArrayOutputStream();
				byte[] data = new byte[16384]; // 16 K
				int bytes_read;
				try {
					while((bytes_read = input.read(data, 0, data.length))!=-1) 
						buffer.write(data, 0, bytes_read);
				} finally {
					// The stream is closed even when a read throws.
					input.close();
				}
				
				/** Simple upload to facebook photo wall */
			    Bundle b = new Bundle();
			    b.putByteArray("source", buffer.toByteArray());
			    b.putString("message", mFBMessage);
			    
			    Request request = new Request(mSession, user_id + "/photos", b, HttpMethod.POST);
			    Response response = Request.executeAndWait(request);
			    Log.d(TAG,"upload response"+response.toString());
			    GraphObject graphObj = response.getGraphObject();
			    if (graphObj != null) {
			    	JSONObject graphResponse = graphObj.getInnerJSONObject();
			    	// optString returns an empty string when "id" is absent, which is then shown
			    	// as an upload failure.
			    	photo_id = graphResponse.optString("id");
			    }
			   
			} catch (FileNotFoundException e) {
				Log.e(TAG, "upload photo to FB", e);
			} catch (IOException e) {
				Log.e(TAG, "upload photo to FB", e);
			}
			return photo_id;
		}
	}
}
