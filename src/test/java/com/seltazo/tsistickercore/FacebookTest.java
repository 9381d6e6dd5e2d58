/*
 * Robolectric tests drive the sticker store, sticker details and result screens through the
 * Facebook SDK's login and like-check paths with no network. dropSession resets the SDK's static
 * state around every test. assertLoginStarted checks that a click launched the SDK's login
 * activity and answers it with a cancelled result. Each test writes preferences or the token cache
 * before building its activity, because the screens read them while being set up.
 */
package com.seltazo.tsistickercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;

import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.seltazo.babysticker.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	/**
	 * Running both before and after each test means a session opened by one test, even one that
	 * fails midway, is gone before the next test starts.
	 */
	@Before
	@After
	public void dropSession() {
		// The SDK keeps the active session and the first test's application in static fields.
		Session.setActiveSession(null);
		// The field is set by name through reflection, so a rename in the SDK makes setStaticField
		// throw and every test fail here.
		ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
	}

	private static void assertLoginStarted(Activity a) {
		// Pops the next activity started for result, so it must be called right after the click
		// that starts the login.
		ShadowActivity.IntentForResult ifr = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("com.facebook.LoginActivity", ifr.intent.getComponent().getClassName());
		// Facebook is not here: the login ends as a failure.
		shadowOf(a).receiveResult(ifr.intent, Activity.RESULT_CANCELED, null);
		// Idling the main looper runs the callbacks posted for the cancelled result, so the
		// failure toast exists before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(a.getString(R.string.login_fb_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storeLoginMenuStartsFacebookLogin() {
		StickerStore store = Robolectric.buildActivity(StickerStore.class).setup().get();
		shadowOf(store).clickMenuItem(R.id.titleMenuBtn1);
		assertLoginStarted(store);
	}

	@Test
	public void storeWithStoredUserIdShowsAlreadyLoggedIn() {
		// commit writes synchronously, so the id is in the preferences before the store is built
		// and its menu prepared.
		prefs().edit().putString("preference_fb_user_id", "42").commit();
		StickerStore store = Robolectric.buildActivity(StickerStore.class).setup().get();
		Menu menu = new RoboMenu(store);
		store.onCreateOptionsMenu(menu);
		store.onPrepareOptionsMenu(menu);
		MenuItem login = menu.findItem(R.id.titleMenuBtn1);
		assertFalse(login.isEnabled());
		assertEquals(store.getString(R.string.already_login), login.getTitle().toString());
	}

	@Test
	public void likeCheckFailsOnGraphError() throws Exception {
		// A returning user: a cached token with user_likes opens the session without login UI.
		Bundle token = new Bundle();
		TokenCachingStrategy.putToken(token, "cached-token");
		// The expiry lies one hour (3,600,000 ms) ahead and the last refresh is now, so the cached
		// token counts as current when the screen opens.
		TokenCachingStrategy.putExpirationMilliseconds(token, System.currentTimeMillis() + 3600000L);
		TokenCachingStrategy.putLastRefreshMilliseconds(token, System.currentTimeMillis());
		TokenCachingStrategy.putSource(token, AccessTokenSource.FACEBOOK_APPLICATION_WEB);
		TokenCachingStrategy.putPermissions(token, Arrays.asList("user_likes"));
		new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).save(token);
		// Hold the SDK's Graph calls until the screen has been looked at.
		final List<Runnable> graphCalls = new ArrayList<Runnable>();
		Executor sdkExecutor = Settings.getExecutor();
		// Every task the SDK submits is appended to graphCalls instead of running. The real
		// executor, kept in sdkExecutor, is put back in finally so later tests are unaffected.
		Settings.setExecutor(graphCalls::add);
		try {
			StickerDetails details = startDetails();
			assertNotNull(details.findViewById(R.id.viewFBLike));
			Button btn = (Button) details.findViewById(R.id.purchaseBtn);
			assertFalse(btn.isEnabled());
			assertEquals(details.getString(R.string.checking_fb_likes), btn.getText().toString());

			// Graph cannot be reached here: the SDK answers with its own error.
			assertEquals(1, graphCalls.size());
			// The held task runs on its own thread, as an executor would run it, and join waits
			// until its answer is posted to the main looper before that looper is idled.
			Thread t = new Thread(graphCalls.get(0));
			t.start();
			t.join();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(btn.isEnabled());
			assertEquals(details.getString(R.string.check_if_fb_likes), btn.getText().toString());
			assertEquals(details.getString(R.string.check_if_fb_likes_ng), ShadowToast.getTextOfLatestToast());
		} finally {
			Settings.setExecutor(sdkExecutor);
		}
	}

	@Test
	public void passedRestrictionOffersDownload() throws Exception {
		// The key ends in the restriction 12345 that startDetails puts in the item; a stored true
		// leaves the button enabled and labelled download right after setup.
		prefs().edit().putBoolean("preference_fb_like_12345", true).commit();
		StickerDetails details = startDetails();
		Button btn = (Button) details.findViewById(R.id.purchaseBtn);
		assertTrue(btn.isEnabled());
		assertEquals(details.getString(R.string.download), btn.getText().toString());
	}

	@Test
	public void resultShareToFacebookStartsLogin() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), StickerResult.class);
		i.putExtra(StickerResult.INPUT_FILENAME, "/tmp/none.jpg");
		StickerResult result = Robolectric.buildActivity(StickerResult.class, i).setup().get();
		result.findViewById(R.id.shareFBBtn).performClick();
		assertLoginStarted(result);
	}

	private static android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("smile_sticker_pref", Context.MODE_PRIVATE);
	}

	private static StickerDetails startDetails() throws Exception {
		// restriction ties the item to the key preference_fb_like_12345, and cost 0 makes it free,
		// which is why passedRestrictionOffersDownload sees a download button.
		JSONObject item = new JSONObject().put("company", "c").put("name", "n").put("description", "d")
				.put("android_store_id", "sku").put("id", "7").put("cost", 0).put("discount_info", "")
				.put("restriction", "12345").put("path", "liked_pack");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), StickerDetails.class);
		i.putExtra(StickerDetails.INPUT_ITEM_JSON, item.toString());
		return Robolectric.buildActivity(StickerDetails.class, i).setup().get();
	}
}
