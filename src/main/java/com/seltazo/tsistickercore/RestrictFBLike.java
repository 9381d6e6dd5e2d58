/*
 * Unlocks an item once the user likes a Facebook page. passRestriction reads a stored flag with no
 * network call, and checkRestriction asks Graph and reports the answer to the listener. The host
 * activity must forward onActivityResult so that a login or permission screen reaches the session.
 * A like that is found is stored under a per-page key, so later checks can rely on passRestriction
 * alone.
 */
package com.seltazo.tsistickercore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.seltazo.babysticker.R;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

/**
 * A free item that unlocks once the user likes a Facebook page. The like is asked from Graph
 * (me/likes/<page id>) and, once found, kept in preferences so it is not asked again.
 */
public class RestrictFBLike {

	public interface RestrictionCheckListener {
		void onRestrictionCheckResult(boolean result);
	}

	/**
	 * An instance field, not static. It is both the permission asked for at login and the one
	 * checked on an already open session.
	 */
	final List<String> FB_PERMISSION = Arrays.asList("user_likes");

	private String mPageID;
	private Activity mActivity;
	private RestrictionCheckListener mListener;
	private SharedPreferences mPrefs;

	public RestrictFBLike(String pageId, Activity activity, RestrictionCheckListener listener) {
		mPageID = pageId;
		mActivity = activity;
		mListener = listener;
		// One preference file holds a flag per page id, so instances for different pages keep
		// separate flags.
		mPrefs = activity.getSharedPreferences("smile_sticker_pref", Context.MODE_PRIVATE);
	}

	public String getRestrictionID() {
		return mPageID;
	}

	/** The like view; its button opens the page in the browser or the Facebook app. */
	public View getRestrictionView() {
		View v = LayoutInflater.from(mActivity).inflate(R.layout.restrict_fblike, null);
		v.findViewById(R.id.viewFBLike).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				// Clicking only opens the page and checks nothing, so a later checkRestriction is
				// needed to unlock.
				i.setData(Uri.parse("http://www.facebook.com/" + mPageID));
				mActivity.startActivity(i);
			}
		});
		return v;
	}

	/** True when this page's like was found before. */
	public boolean passRestriction() {
		// The default false covers a page that has never been checked.
		return mPrefs.getBoolean("preference_fb_like_" + mPageID, false);
	}

	/**
	 * Reports the like through the listener. Without an open session one is opened, with the login
	 * screen only when allowLoginUI is true; a session that cannot be opened reports false.
	 */
	public void checkRestriction(boolean allowLoginUI) {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			// Without allowLoginUI, a session lacking user_likes still goes to requestLike, and
			// that answer decides the result.
			if (allowLoginUI && !session.getPermissions().containsAll(FB_PERMISSION)) {
				// A session opened elsewhere without user_likes cannot read the likes.
				session.requestNewReadPermissions(new Session.NewPermissionsRequest(mActivity, FB_PERMISSION)
						.setCallback(mStatusCallback));
			}
			else {
				requestLike(session);
			}
			return;
		}
		session = Session.openActiveSession(mActivity, allowLoginUI, FB_PERMISSION, mStatusCallback);
		// A null session means no login was started, so the listener is told false at once instead
		// of waiting on mStatusCallback.
		if (session == null) {
			mListener.onRestrictionCheckResult(false);
		}
	}

	/**
	 * Created by a field initializer, which runs before the constructor body, so it is ready for
	 * any checkRestriction call. The same instance serves both the login and the permission
	 * request.
	 */
	private Session.StatusCallback mStatusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Only the first open or close is handled; the callback is dropped after it.
			if (state.isOpened()) {
				session.removeCallback(this);
				requestLike(session);
			}
			else if (state.isClosed()) {
				session.removeCallback(this);
				mListener.onRestrictionCheckResult(false);
			}
		}
	};

	/** A like answers with the page in "data"; no like, or any error, reports false. */
	private void requestLike(Session session) {
		Request.executeGraphPathRequestAsync(session, "me/likes/" + mPageID, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				boolean liked = false;
				GraphObject graphObj = response.getGraphObject();
				if (graphObj != null) {
					JSONArray data = graphObj.getInnerJSONObject().optJSONArray("data");
					// An empty or missing data array counts as not liked, as does a response with
					// no graph object, such as an error.
					liked = data != null && data.length() > 0;
				}
				if (liked) {
					// commit writes synchronously, so passRestriction already sees the flag when
					// the listener runs.
					mPrefs.edit().putBoolean("preference_fb_like_" + mPageID, true).commit();
				}
				mListener.onRestrictionCheckResult(liked);
			}
		});
	}

	/** Hands the login screen's answer to the session. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Uses the current active session rather than a stored one, so it reaches whichever
		// session checkRestriction opened.
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(mActivity, requestCode, resultCode, data);
		}
	}
}
