/*
 * Runs the app's normal startup in a Robolectric host and dumps what the main screen shows.
 * start() brings up StickerServer and registers the two billing binders under their BIND actions.
 * It then builds the manifest's launcher activity through setup() and visible(). Every
 * StickerService start recorded by the shadow application is run to the end with runService, and
 * the main looper is drained afterwards, so the screen reflects finished jobs. print walks the
 * decor view tree into a text outline, the tab strip's tags are listed, and the decor is drawn
 * into a PNG. StickerServer.stop sits in finally, so a failing step never leaves the server
 * running.
 */
package com.seltazo.tsistickercore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.vending.billing.MarketStandIn;
import com.android.vending.billing.PlayStoreStandIn;

import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stickerserver.StickerServer;

/**
 * Starts the app as Android would: StickerApp, then the manifest's launcher activity, with the
 * sticker-server stand-in up, the Play store stand-ins bound (unpaid) and each service the app starts
 * run by the host. Prints what the main screen shows and writes target/main-screen.png.
 * Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Started before anything else so the server is up for the whole run, including the
		// services run below.
		StickerServer.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			// Both binders have to be registered before the activity is built, since any bind the
			// app makes during setup is answered from what the shadow holds at that moment.
			bind(app, "com.android.vending.billing.InAppBillingService.BIND", new PlayStoreStandIn(app));
			bind(app, "com.android.vending.billing.MarketBillingService.BIND", new MarketStandIn(app));

			// The launcher comes from the manifest rather than being named here, so the run
			// follows whatever activity the package declares; if there is none,
			// getLaunchIntentForPackage returns null and the next line throws.
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Class<?> launcher = Class.forName(launch.getComponent().getClassName());
			Activity main = Robolectric.buildActivity(launcher.asSubclass(Activity.class), launch).setup().visible().get();
			// Re-polls until the queue is empty, so starts queued by a service run here are picked
			// up too; recorded intents that are not StickerService starts, such as billing binds,
			// are dropped.
			for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
				if (started.getComponent() != null && started.getComponent().getClassName().equals(StickerService.class.getName())) {
					System.out.println("service started: " + started.getComponent().getShortClassName() + " " + started.getExtras());
					runService(started);
				}
			}
			// Delivers anything the services posted back to the UI thread before the screen is
			// read.
			shadowOf(Looper.getMainLooper()).idle();

			System.out.println("== " + main.getTitle() + ": " + launcher.getSimpleName() + " ==");
			View decor = main.getWindow().getDecorView();
			print(decor, "");
			ViewGroup tabs = main.findViewById(com.seltazo.babysticker.R.id.stickerTapArea);
			System.out.print("sticker tabs (shown by the add-sticker button):");
			for (int i = 0; i < tabs.getChildCount(); i++) {
				Object tag = tabs.getChildAt(i).getTag();
				// A tab tagged with a StickerActivity.StickerCollection prints its collectionKey;
				// any other tag prints as is, and a missing tag prints "null".
				System.out.print(" " + (tag instanceof StickerActivity.StickerCollection ? ((StickerActivity.StickerCollection) tag).collectionKey : tag));
			}
			System.out.println();
			// Re-measures and lays out at the decor's current size with EXACTLY specs, so views
			// changed by the service broadcasts have bounds before draw.
			decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, decor.getWidth(), decor.getHeight());
			// Native graphics mode makes this a real rendering; a zero width or height here would
			// make createBitmap throw.
			Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bmp));
			// The target directory must already exist; the quality argument has no effect for
			// lossless PNG.
			try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screen written to target/main-screen.png");
		} finally {
			StickerServer.stop();
		}
	}

	private static void bind(Application app, String action, android.os.IBinder store) {
		Intent intent = new Intent(action).setPackage("com.android.vending");
		// Any bindService for this action, restricted to the com.android.vending package, is
		// answered with store; the component name built from the action only labels the binding.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName("com.android.vending", action), store);
	}

	/** Runs an IntentService start on its own looper, then delivers its broadcasts. */
	private static void runService(Intent intent) throws Exception {
		// startCommand hands the intent to IntentService, which queues it on its own worker
		// looper, so onHandleIntent has not run yet.
		IntentService service = Robolectric.buildService(StickerService.class, intent).create().startCommand(0, 1).get();
		// That looper is only reachable through IntentService's private mServiceLooper field, so
		// the run depends on that field name.
		Field looper = IntentService.class.getDeclaredField("mServiceLooper");
		looper.setAccessible(true);
		shadowOf((Looper) looper.get(service)).idle();
		// The worker is idled first so the job finishes; only then is the main looper idled, so
		// broadcasts sent from the job reach their receivers.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** One line for each shown view that has text, a label or children. */
	private static void print(View v, String indent) {
		// A hidden or gone view is skipped together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE)
			return;
		String name = v.getId() > 0 && v.getResources() != null ? safeName(v) : "";
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + v.getClass().getSimpleName() + name + " \"" + ((TextView) v).getText() + "\"");
		} else if (v instanceof ImageButton) {
			System.out.println(indent + v.getClass().getSimpleName() + name + (v.getContentDescription() != null ? " \"" + v.getContentDescription() + "\"" : ""));
		} else if (v instanceof ViewGroup && !name.isEmpty()) {
			System.out.println(indent + v.getClass().getSimpleName() + name + " (" + ((ViewGroup) v).getChildCount() + " children)");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
		}
	}

	/**
	 * getResourceEntryName throws Resources.NotFoundException, a RuntimeException, for ids with no
	 * resource entry; such views simply print without a name.
	 */
	private static String safeName(View v) {
		try {
			return " #" + v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException e) {
			return "";
		}
	}
}
