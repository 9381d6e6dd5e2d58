/*
 * Gives subclasses one entry point, doFBAction, that makes sure a Facebook session is open before
 * it runs a subclass-defined action. The session found or opened is kept in mSession, and
 * onActivityResult hands the login screen's result to it. A subclass overriding onActivityResult
 * must call super, or the session does not receive that result.
 */
package com.seltazo.tsistickercore;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.seltazo.babysticker.R;

import java.util.List;

/**
 * Activity that runs a Facebook action once a session is open: doFBAction opens the session when
 * needed, then calls actionAfterLogin with the action.
 */
public abstract class BaseFBActivity extends Activity {

	/**
	 * Set on every doFBAction call, either to the active session or to whatever openActiveSession
	 * returns, which can be null.
	 */
	protected Session mSession;

	public abstract void actionAfterLogin(int action);

	/**
	 * An open active session runs the action at once. Otherwise the session is opened, with the
	 * login screen only when allowLoginUI is true; without it and without a cached token nothing
	 * happens.
	 */
	public void doFBAction(final int action, List<String> permissions, boolean allowLoginUI) {
		mSession = Session.getActiveSession();
		if (mSession != null && mSession.isOpened()) {
			actionAfterLogin(action);
			return;
		}
		// The callback captures action, so each pending login remembers which action started it.
		mSession = Session.openActiveSession(this, allowLoginUI, permissions, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				// Only the first open or close is handled; the callback is dropped after it.
				if (state.isOpened()) {
					session.removeCallback(this);
					mSession = session;
					actionAfterLogin(action);
				}
				else if (state.isClosed()) {
					session.removeCallback(this);
					Toast.makeText(BaseFBActivity.this, R.string.login_fb_fail, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The login screen's answer goes to the session that started it.
		if (mSession != null) {
			mSession.onActivityResult(this, requestCode, resultCode, data);
		}
	}
}
