/*
 * Sends registration and unregistration requests to the service in the C2DM_PACKAGE package
 * through startService, and keeps the resulting registration id in a private SharedPreferences
 * file. register passes the sender id, and both requests pass a broadcast PendingIntent under the
 * app extra. The requests themselves never touch preferences. The stored id changes only through
 * setRegistrationId or clearRegistrationId, which both write the id together with the current
 * time. getRegistrationId and getLastRegistrationChange read those two values back.
 */
package com.seltazo.library.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class C2DMessaging {

	/**
	 * Name of the SharedPreferences file shared by all four preference methods, so they read and
	 * write the same pair of keys.
	 */
	static final String PREFERENCE = "com.seltazo.library.c2dm";

	public static final String REQUEST_UNREGISTRATION_INTENT = "com.google.android.c2dm.intent.UNREGISTER";
	public static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
	public static final String EXTRA_APP_PENDING_INTENT = "app";
	public static final String EXTRA_SENDER = "sender";
	static final String C2DM_PACKAGE = "com.google.android.gsf";

	public static final String PREFS_REGISTRATION_ID = "c2dm_registrationId";
	public static final String PREFS_LAST_REGISTRATION_CHANGE = "c2dm_last_reg_change";

	public static void register(Context context,
								String senderId) {
		Intent registrationIntent = new Intent(REQUEST_REGISTRATION_INTENT);
		// setPackage makes the intent explicit, so only a service in that package can receive it.
		registrationIntent.setPackage(C2DM_PACKAGE);
		registrationIntent.putExtra(EXTRA_SENDER, senderId);
		// A PendingIntent carries the identity of the package that created it, so it lets the
		// service tell which app is asking. The wrapped empty Intent and request code 0 do not
		// matter for that.
		registrationIntent.putExtra(EXTRA_APP_PENDING_INTENT,
				PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		context.startService(registrationIntent);
	}

    public static void unregister(Context context) {
        Intent regIntent = new Intent(REQUEST_UNREGISTRATION_INTENT);
        regIntent.setPackage(C2DM_PACKAGE);
        regIntent.putExtra(EXTRA_APP_PENDING_INTENT, PendingIntent.getBroadcast(
                context, 0, new Intent(), 0));
        context.startService(regIntent);
    }

	public static String getRegistrationId(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(
				PREFERENCE,
				Context.MODE_PRIVATE);
    	// Returns "" both when no id was ever stored and after clearRegistrationId, so callers
    	// should test for an empty string rather than null.
    	String registrationId = prefs.getString(PREFS_REGISTRATION_ID, "");
	return registrationId;
	}

	public static long getLastRegistrationChange(Context context) {
        // Yields 0 until the first set or clear has stored a timestamp.
        return context.getSharedPreferences(
                PREFERENCE,
                Context.MODE_PRIVATE)
                .getLong(PREFS_LAST_REGISTRATION_CHANGE, 0);
	}

	public static void clearRegistrationId(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(
				PREFERENCE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREFS_REGISTRATION_ID, "");
		// The timestamp is updated on clear as well, so it records the last change of either kind.
		editor.putLong(PREFS_LAST_REGISTRATION_CHANGE, System.currentTimeMillis());
		// commit writes synchronously, so a following getRegistrationId sees the new value.
		editor.commit();
	}

	public static void setRegistrationId(Context context, String registrationId) {
		final SharedPreferences prefs = context.getSharedPreferences(
				PREFERENCE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREFS_REGISTRATION_ID, registrationId);
		editor.putLong(PREFS_LAST_REGISTRATION_CHANGE, System.currentTimeMillis());
		editor.commit();
	}
}
