/*
 * Checks C2DMessaging's registration round trip. register and unregister each start a service
 * intent aimed at the messaging package, and the stored registration id can be set, read back and
 * cleared.
 */
package com.seltazo.library.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class C2DMessagingTest {

	@Test
	public void registerAndUnregisterReachTheC2DMServiceAndTheIdIsKeptThenCleared() {
		Application app = RuntimeEnvironment.getApplication();
		C2DMessaging.register(app, "sender@example.com");
		Intent reg = shadowOf(app).getNextStartedService();
		assertEquals(C2DMessaging.REQUEST_REGISTRATION_INTENT, reg.getAction());
		assertEquals("com.google.android.gsf", reg.getPackage());
		assertEquals("sender@example.com", reg.getStringExtra(C2DMessaging.EXTRA_SENDER));
		// Only the presence of the app's pending intent is checked, not its target.
		assertNotNull(reg.getParcelableExtra(C2DMessaging.EXTRA_APP_PENDING_INTENT));

		C2DMessaging.setRegistrationId(app, "reg-1");
		assertEquals("reg-1", C2DMessaging.getRegistrationId(app));

		C2DMessaging.unregister(app);
		// getNextStartedService hands out intents in start order; the registration one was already
		// taken, so this is the unregistration one.
		Intent unreg = shadowOf(app).getNextStartedService();
		assertEquals(C2DMessaging.REQUEST_UNREGISTRATION_INTENT, unreg.getAction());
		assertEquals("com.google.android.gsf", unreg.getPackage());
		C2DMessaging.clearRegistrationId(app);
		assertEquals("", C2DMessaging.getRegistrationId(app));
	}
}
