/*
 * Test helper that drives the app as its user would, shared by the screen tests. waitUntil is the
 * core of every wait: it idles the main looper and polls a condition, so work the app posts back
 * from its background threads runs in between. Screens are followed by taking the next intent the
 * app started and building that activity from it, since Robolectric records started activities but
 * does not create them. watchServer changes JVM-wide state (the default ProxySelector and uncaught
 * exception handler) until release, and onDevice replaces the cached Android Id and
 * CytelixApp.dbHelper.
 */
package au.com.privonix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import android.widget.EditText;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.Splash;
import au.com.cytelix.common.component.U;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the app in Robolectric as its user would: starts activities the way the app starts them,
 * waits for the app's own background threads, follows the screens it opens, and saves screenshots.
 */
public final class AppDriver {

	/**
	 * Upper bound in milliseconds for every wait in this class, and for each held thread's join in
	 * Server.release.
	 */
	public static final long TIMEOUT = 20000;

	private AppDriver() {
	}

	/** Runs the main looper until cond holds, while the app's background threads work. */
	public static void waitUntil(BooleanSupplier cond) {
		// The deadline is checked after the condition, so a condition that holds late still
		// passes; at most about 20000 / 50 = 400 rounds run, plus the time idle takes.
		long end = System.currentTimeMillis() + TIMEOUT;
		while (true) {
			// Runs everything queued on the main looper first, so results the app posts from
			// background threads are applied before cond reads them.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() runs create, start, postCreate, resume and visible, so the returned activity is
		// on screen.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Waits until the app starts another activity, then creates it from the app's own intent. */
	public static Activity follow() {
		// Each call consumes one started intent, so two screens started in a row need two calls.
		return open(nextIntent());
	}

	/** Waits until the app starts another activity and returns the intent it started it with. */
	public static Intent nextIntent() {
		final Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, hence the one-element array: the
		// lambda both tests it and keeps it.
		waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	@SuppressWarnings("unchecked")
	public static Activity open(Intent intent) {
		try {
			// The intent must name its target class explicitly; an intent without a component
			// fails here with a NullPointerException.
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return start(cls, intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The dialog the app showed last, once it is showing (a progress spinner does not count). */
	public static AlertDialog dialog() {
		// ProgressDialog extends AlertDialog, so the third check is what skips spinners; the wait
		// ends only when a showing, non-progress alert is the latest dialog.
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Types into the EditText with the given resource name. */
	public static void type(Activity activity, String id, String text) {
		((EditText) activity.findViewById(U.getId(id))).setText(text);
	}

	public static void click(Activity activity, String id) {
		View view = activity.findViewById(U.getId(id));
		// performClick returns false when the view has no click listener, which fails at once
		// instead of leaving the test waiting for a screen that never opens.
		if (!view.performClick()) {
			throw new AssertionError("nothing handles a click on " + id);
		}
	}

	/** A new user signs up with e-mail from the launcher and lands on the main screen. */
	public static Activity signUp(String email, String password) {
		// Splash leads to the intro, whose signupBtn opens the sign-up form; saving that form
		// opens the main screen.
		start(Splash.class);
		Activity init = follow();
		click(init, "signupBtn");
		Activity signup = follow();
		type(signup, "email", email);
		type(signup, "password", password);
		type(signup, "confirm_password", password);
		click(signup, "save");
		Activity main = follow();
		// the first sync, which brings the user's server Id, is over
		waitUntil(() -> !U.isNull(CytelixApp.dbHelper.getUser().getId()) && !syncing() && !CytelixApp.isUpdateingDb());
		return main;
	}

	/** On the main screen, shows the More tab (page 3) and taps its row whose menu key is key (e.g. "message"). */
	public static void more(Activity main, String key) {
		((android.support.v4.view.ViewPager) main.findViewById(U.getId("pager"))).setCurrentItem(3);
		// Idling lets the pager build the More page's views before tapMenu searches them.
		shadowOf(Looper.getMainLooper()).idle();
		if (!tapMenu(main.getWindow().getDecorView(), key)) {
			throw new AssertionError("no More row " + key);
		}
		// Runs what the tap posted, so the caller sees its effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean tapMenu(View view, String key) {
		// A ListView is searched by its adapter items rather than its child views, so rows not
		// laid out yet are found too.
		if (view instanceof android.widget.ListView) {
			android.widget.ListView list = (android.widget.ListView) view;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				if (item instanceof com.sforce.android.soap.partner.sobject.SObject
						&& key.equals(((com.sforce.android.soap.partner.sobject.SObject) item).getField("menu_funs"))) {
					// The row view is built fresh from the adapter and the position doubles as the
					// id; the result is whether a listener handled the click.
					return list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				}
			}
		}
		// Depth-first over the view tree; a ListView without a match is also searched as a
		// ViewGroup, and the first matching row found wins.
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (tapMenu(group.getChildAt(i), key)) {
					return true;
				}
			}
		}
		// Reaching here from the decor view means no row has that key, which more turns into an
		// AssertionError.
		return false;
	}

	/**
	 * With the main screen up, opens an offer the way a beacon notification does (OfferMessage, which
	 * calls CytelixApp.openPage) and returns the screen the main tab opens for it.
	 */
	public static Activity openOffer(String offerId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), au.com.cytelix.common.offer.OfferMessage.class);
		intent.putExtra("offerId", offerId);
		start(au.com.cytelix.common.offer.OfferMessage.class, intent);
		return follow();
	}

	/** Hands the result the finished screen set back to the screen that started it for a result. */
	public static void returnResult(Activity from, Activity to) {
		// The result is read only once the screen is finishing, so the code and data it set are
		// final.
		waitUntil(from::isFinishing);
		// The request is matched by the intent the finished screen was started with, and the
		// target receives it as onActivityResult.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/**
	 * From here on the stand-in camera sees a QR code of text (a PNG under target/), and the beep the
	 * app plays on a scan result is accepted by Robolectric's media player.
	 */
	public static void cameraSees(String text) throws Exception {
		// A 300×300 QR matrix; each set module becomes a black pixel and every other pixel white.
		com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 300, 300);
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(300, 300, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 300; x++) {
			for (int y = 0; y < 300; y++) {
				image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
			}
		}
		// The file name comes from the text's hash, so the same text always rewrites the same
		// file.
		File frame = new File("target/code-" + Integer.toHexString(text.hashCode()) + ".png");
		javax.imageio.ImageIO.write(image, "png", frame);
		// The frame's path is published through this JVM-wide system property, which stays set
		// after the test.
		System.setProperty("privonix.camera.frame", frame.getAbsolutePath());
		// A provider that answers every source with default media info lets the player accept any
		// data source.
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo());
	}

	/** Whether the app's full sync (the background part of CytelixApp.updateDBProc) is running. */
	public static boolean syncing() {
		try {
			// Reads CytelixApp's private static AtomicBoolean isUpdate; a renamed field fails with
			// AssertionError rather than reporting false.
			java.lang.reflect.Field running = au.com.cytelix.common.CytelixApp.class.getDeclaredField("isUpdate");
			running.setAccessible(true);
			return ((java.util.concurrent.atomic.AtomicBoolean) running.get(null)).get();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** An e-mail no other test uses. */
	public static String newEmail() {
		// Built from System.nanoTime, so two calls give different addresses unless they read the
		// same value.
		return "user" + System.nanoTime() + "@privonix.test";
	}

	/**
	 * From here on the app runs as on the device with this ANDROID_ID (its udid on the server, with
	 * the suffix "-PrivoNix"), as if it had started there: Client keeps the id it read, and the
	 * database adapter, which reads it when created, is opened anew. The cached id is dropped again
	 * afterwards so that the next test reads its own device.
	 */
	public static void onDevice(String androidId) {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// Writes the id into the settings Robolectric keeps for this app.
		android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, androidId);
		try {
			java.lang.reflect.Field cached = au.com.cytelix.common.component.Client.class.getDeclaredField("android_id");
			cached.setAccessible(true);
			// The cached id is dropped first so the new adapter reads the new id when it is
			// created.
			cached.set(null, null);
			au.com.cytelix.common.CytelixApp.dbHelper.close();
			// The old adapter is closed before a new one is opened on the same application.
			au.com.cytelix.common.CytelixApp.dbHelper = new au.com.cytelix.common.db.CytelixDbAdapter(app).open();
			cached.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Saves what the activity shows as a PNG under target/screens. */
	public static File shot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Before layout the decor view has zero size, so the shot falls back to 480×800.
		int w = root.getWidth() > 0 ? root.getWidth() : 480;
		int h = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		// The result of mkdirs is ignored; an existing directory is fine.
		dir.mkdirs();
		File file = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** The user leaves the screen for good: it is paused, stopped and destroyed. */
	public static void leave(Activity activity) {
		android.app.Instrumentation instrumentation = org.robolectric.shadows.ShadowInstrumentation.getInstrumentation();
		// Called in the lifecycle order the system uses when a screen is left for good.
		instrumentation.callActivityOnPause(activity);
		instrumentation.callActivityOnStop(activity);
		instrumentation.callActivityOnDestroy(activity);
	}

	/**
	 * Watches the app's requests to the server from here on: notes each one made on the main
	 * thread (where Android refuses them) and, when hold is set, keeps each one made on a
	 * background thread waiting until release, as a slow network would.
	 */
	public static Server watchServer(boolean hold) {
		return new Server(hold);
	}

	public static final class Server extends java.net.ProxySelector {
		/**
		 * Captured when the Server is built: the selector in force then, which select delegates to
		 * and release restores.
		 */
		private final java.net.ProxySelector plain = java.net.ProxySelector.getDefault();
		/**
		 * Likewise the handler in force at construction, restored by release.
		 */
		private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		/**
		 * A count of 1 holds background requests until release counts it down; a count of 0 never
		 * holds.
		 */
		private final java.util.concurrent.CountDownLatch gate;
		/**
		 * A concurrent set, because background threads add themselves while the test thread reads
		 * it in holding and release.
		 */
		private final java.util.Set<Thread> held = java.util.concurrent.ConcurrentHashMap.newKeySet();
		/**
		 * Collects uncaught throwables from any thread while the server is watched.
		 */
		private final java.util.List<Throwable> thrown = new java.util.concurrent.CopyOnWriteArrayList<Throwable>();
		/** The requests made on the main thread. */
		public final java.util.List<String> onMainThread = new java.util.concurrent.CopyOnWriteArrayList<String>();

		private Server(boolean hold) {
			gate = new java.util.concurrent.CountDownLatch(hold ? 1 : 0);
			// Replaces the JVM-wide handler, so an app thread that dies is recorded instead of
			// reported the usual way.
			Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
			// From here on every connection made through the JVM's default selector, on any
			// thread, passes through select.
			setDefault(this);
		}

		@Override
		public java.util.List<java.net.Proxy> select(java.net.URI uri) {
			// A main-thread request is recorded but never held, so the test thread that drives the
			// looper cannot block itself.
			if (Looper.getMainLooper().isCurrentThread()) {
				onMainThread.add(uri.toString());
			} else if (gate.getCount() > 0) {
				held.add(Thread.currentThread());
				try {
					// Blocks this background thread until release; an interrupt becomes an
					// unchecked exception, which the handler installed above records.
					gate.await();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
			// After any wait the request goes on as usual through the original selector.
			return plain.select(uri);
		}

		@Override
		public void connectFailed(java.net.URI uri, java.net.SocketAddress address, java.io.IOException e) {
			// Failures are passed to the original selector unchanged.
			plain.connectFailed(uri, address, e);
		}

		/** Waits until a thread running code of cls (or of its inner classes) waits for the server. */
		public void holding(Class<?> cls) throws InterruptedException {
			try {
				// Matching by name prefix also covers cls's inner and anonymous classes, such as
				// its $1.
				waitUntil(() -> held.stream().anyMatch(t -> java.util.Arrays.stream(t.getStackTrace())
						.anyMatch(f -> f.getClassName().startsWith(cls.getName()))));
			} catch (AssertionError e) {
				release(); // the next tests find the server as usual
				throw e;
			}
		}

		/** Stops watching, lets the held requests go, waits until their threads end; returns what app threads threw. */
		public java.util.List<Throwable> release() throws InterruptedException {
			// The default selector is restored before the gate opens, so requests made after
			// release are not held.
			setDefault(plain);
			gate.countDown();
			for (Thread t : held) {
				// Each thread gets up to TIMEOUT, so with n held threads the wait can reach n × 20
				// s; a thread still alive after that is left running.
				t.join(TIMEOUT);
			}
			Thread.setDefaultUncaughtExceptionHandler(handler);
			// Returns the same list that collected throwables while watching.
			return thrown;
		}
	}
}
