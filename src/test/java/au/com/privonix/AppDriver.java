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

	public static final long TIMEOUT = 20000;

	private AppDriver() {
	}

	/** Runs the main looper until cond holds, while the app's background threads work. */
	public static void waitUntil(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (true) {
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
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Waits until the app starts another activity, then creates it from the app's own intent. */
	public static Activity follow() {
		final Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return open(next[0]);
	}

	@SuppressWarnings("unchecked")
	public static Activity open(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return start(cls, intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The dialog the app showed last, once it is showing. */
	public static AlertDialog dialog() {
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Types into the EditText with the given resource name. */
	public static void type(Activity activity, String id, String text) {
		((EditText) activity.findViewById(U.getId(id))).setText(text);
	}

	public static void click(Activity activity, String id) {
		View view = activity.findViewById(U.getId(id));
		if (!view.performClick()) {
			throw new AssertionError("nothing handles a click on " + id);
		}
	}

	/** A new user signs up with e-mail from the launcher, as issue 8 describes, and lands on the main screen. */
	public static Activity signUp(String email, String password) {
		start(Splash.class);
		Activity init = follow();
		click(init, "signupBtn");
		Activity signup = follow();
		type(signup, "email", email);
		type(signup, "password", password);
		type(signup, "confirm_password", password);
		click(signup, "save");
		return follow();
	}

	/** On the main screen, shows the More tab (page 3) and taps its row whose menu key is key (e.g. "message"). */
	public static void more(Activity main, String key) {
		((android.support.v4.view.ViewPager) main.findViewById(U.getId("pager"))).setCurrentItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		android.widget.ListView list = moreList(main.getWindow().getDecorView());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof com.sforce.android.soap.partner.sobject.SObject
					&& key.equals(((com.sforce.android.soap.partner.sobject.SObject) item).getField("menu_funs"))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		StringBuilder seen = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) seen.append(list.getAdapter().getItem(i)).append(';');
		throw new AssertionError("no More row " + key + " in " + seen);
	}

	private static android.widget.ListView moreList(View view) {
		if (view instanceof android.widget.ListView
				&& ((android.widget.ListView) view).getAdapter() instanceof com.readystatesoftware.viewbadger.SessionListAdapter) {
			return (android.widget.ListView) view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				android.widget.ListView found = moreList(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** An e-mail no other test uses. */
	public static String newEmail() {
		return "user" + System.nanoTime() + "@privonix.test";
	}

	/** Saves what the activity shows as a PNG under target/screens. */
	public static File shot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		int w = root.getWidth() > 0 ? root.getWidth() : 480;
		int h = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
