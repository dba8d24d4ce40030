/*
 * Static helpers shared across the app: lenient parsing of strings into numbers, booleans and
 * dates, date formatting, dialogs posted to an activity's UI thread, resource lookup by name, JSON
 * unwrapping, image file storage, and small device and intent wrappers. Most parse helpers swallow
 * exceptions and return a default (0, false, empty string, null or the current time), so callers
 * always get a value rather than an error. The name-based resource lookups and getContact read a
 * static context that setContext must fill first, and getResource resolves names against that
 * context's package. Background work goes through startTask on a new thread, and results come back
 * through an Android Handler.
 */
package au.com.cytelix.common.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.Terms;
import au.com.cytelix.common.freewines.FreeWines;

import com.android.lang.AsyncTasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class U
{
	/**
	 * Volume applied to both channels in playSound, on MediaPlayer's 0 to 1 scale.
	 */
	private static final float BEEP_VOLUME = 0.10f;

	/**
	 * Vibration length in milliseconds used by vibrator.
	 */
	private static final long VIBRATE_DURATION = 200L;

	private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

	/**
	 * Shared ISO-8601 formatter used by formatTime; SimpleDateFormat keeps mutable state, so every
	 * use locks on this instance.
	 */
	private static final SimpleDateFormat zulu = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	static {
		// Fixes output to GMT so the literal 'Z' suffix matches the printed time whatever the
		// device time zone.
		zulu.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * Parses through Double so decimal strings work and truncate toward zero, e.g. "3.9" gives 3
	 * and "-2.5" gives -2; null, empty or unparseable input yields 0, and values beyond int range
	 * saturate as Double.intValue does.
	 */
	public static int getInt(String in)
	{
		int out = 0;
		try {
			if (in != null) {
				if (!in.equals("")) {
					Double d = Double.parseDouble(in);
					out = d.intValue();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out;
	}

	/**
	 * Same rules as getInt with a long result, e.g. "1.5e3" gives 1500; null, empty or unparseable
	 * input yields 0.
	 */
	public static long getLong(String in)
	{
		long out = 0;
		try {
			if (in != null) {
				if (!in.equals("")) {
					Double d = Double.parseDouble(in);
					out = d.longValue();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out;
	}

	/**
	 * "1", "true" and "yes" are true; null, "", "0", "false" and "no" are false. Anything else
	 * goes to Boolean.parseBoolean, which is true only for a case-insensitive "true", so "TRUE" is
	 * true but "Yes" and "2" are false.
	 */
	public static boolean getBoolean(String in)
	{
		boolean out = false;
		try {
			if (in != null) {
				if (!in.equals("") && !in.equals("0") && !in.equals("false") && !in.equals("no")) {
					if (in.equals("1") || in.equals("true") || in.equals("yes"))
						out = true;
					else {
						Boolean b = Boolean.parseBoolean(in);
						out = b.booleanValue();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out;
	}

	public static boolean getBoolean(int in)
	{
		// Routes through the string form, so only 1 is true; 0, 2 and -1 are all false.
		return getBoolean("" + in);
	}

	/**
	 * Null, empty or unparseable input yields 0.0, so a real zero can't be told apart from a
	 * failure.
	 */
	public static double getDouble(String in)
	{
		double out = 0;
		try {
			if (in != null) {
				if (!in.equals("")) {
					Double d = Double.parseDouble(in);
					out = d.doubleValue();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out;
	}

	/**
	 * Returns epoch milliseconds, or 0 for null or empty; since getDateTime falls back to the
	 * current time when parsing fails, a malformed string gives the present instant rather than 0.
	 */
	public static long getTime(String dates)
	{
		long r = 0;
		if (isNull(dates)) {
			r = 0;
		} else {
			Date d = getDateTime(dates);
			r = d.getTime();
		}
		return r;
	}

	// 18 May 2014 13:43:12
	// 2014-05-18T17:48:19Z
	// 2014-05-18T17:48:41.63+10:00
	// 2014-05-18T17:49:30.45Z
	public static Date getDateTime(String dates)
	{
		// Builds a SimpleDateFormat pattern from the shape of the input: a base date pattern
		// chosen by the first separator that matches, then a time part if a 'T' or a space after
		// index 9 appears. Null, empty and unparseable input all return the current time, so the
		// result is never null.
		Date d = null;
		try {
			if (isNull(dates))
				return new Date();
			// Default when no separator is present, e.g. "20140518".
			String formats = "yyyyMMdd";
			// 18 May 2014 13:43:12
			if (dates.indexOf(',') > 0) {
				// Comma is checked first, so "May 18, 2014" is matched before its spaces could
				// select dd MMM yyyy.
				formats = "MMM dd, yyyy";
			} else if (dates.indexOf('-') > 0) {
				// Hyphen beats space, so "2014-05-18 13:43" uses yyyy-MM-dd as its date part.
				formats = "yyyy-MM-dd";
			} else if (dates.indexOf(' ') > 0) {
				formats = "dd MMM yyyy";
			} else if (dates.indexOf('/') > 0) {
				formats = "dd/MM/yyyy";
			}
			// ISO form. A '+' offset has its colon removed because the Z pattern letter reads
			// +1000, e.g. "2014-05-18T17:48:41.63+10:00" becomes "...41.63+1000" and is parsed
			// with yyyy-MM-dd'T'HH:mm:ss.SSSZ. Without '+' the string is read as ending in a
			// literal Z.
			if (dates.indexOf('T') > 0) {
				int idx = dates.indexOf('+');
				if (idx > 0) {
					int idx2 = dates.indexOf(':', idx + 1);
					if (idx2 > 0) {
						dates = dates.substring(0, idx2) + dates.substring(idx2 + 1);
					}
					formats += dates.indexOf('.') > 0 ? "'T'HH:mm:ss.SSSZ" : "'T'HH:mm:ssZ";
				} else {
					formats += dates.indexOf('.') > 0 ? "'T'HH:mm:ss.SSS'Z'" : "'T'HH:mm:ss'Z'";
				}
			} else if (dates.indexOf(' ', 9) >= 0) {
				formats += " ";
				int idx = dates.indexOf(':');
				if (idx > 0) {
					// hh is the 1-12 hour field, paired with the aa marker appended below.
					if (dates.indexOf("AM") > 0 || dates.indexOf("PM") > 0) {
						formats += "hh:mm";
					} else {
						formats += "HH:mm";
					}

					// A second colon means seconds are present.
					int idx2 = dates.indexOf(':', idx + 1);
					if (idx2 > 0) {
						formats += ":ss";
					}
				}
				// am or pm
				if (dates.indexOf("AM") > 0 || dates.indexOf("PM") > 0) {
					formats += " aa";
				}
			}
			// Locale.ENGLISH so month names and AM/PM parse the same on any device locale.
			SimpleDateFormat sdf = new SimpleDateFormat(formats, Locale.ENGLISH);
			// a closing Z is UTC
			if (dates.endsWith("Z"))
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Strings without a Z suffix or numeric offset are read in the device's default time
			// zone.
			d = sdf.parse(dates);

		} catch (Exception e) {
			e.printStackTrace();
			d = new Date();
		}
		return d;
	}

	/**
	 * 0 returns "" instead of the epoch; other values print in UTC with milliseconds, e.g. 1000
	 * gives "1970-01-01T00:00:01.000Z".
	 */
	public static String formatTime(Long time)
	{
		if (time == 0)
			return "";

		Date d = new Date(time);
		synchronized (zulu) {
			return zulu.format(d);
		}
	}

	/**
	 * At most two decimals with trailing zeros dropped, e.g. 3.456 gives "3.46" and 2.0 gives "2";
	 * rounding is DecimalFormat's default HALF_EVEN and the separator follows the device locale.
	 */
	public static String formatDouble(double d)
	{
		DecimalFormat df = new DecimalFormat("#.##");
		return df.format(d);
	}

	/**
	 * Keeps only the first ten characters so an ISO timestamp like "2014-05-18T17:48:19Z" parses
	 * as its date part, giving midnight in the device time zone.
	 */
	public static long getDate(String value)
	{
		String dateString = value;
		dateString = dateString.length() > 10 ? dateString.substring(0, 10) : dateString;
		return getDate(dateString, "yyyy-MM-dd");
	}

	/**
	 * Parses with the given pattern in the default locale and zone; null, empty or unparseable
	 * input returns 0.
	 */
	public static long getDate(String in, String formats)
	{
		long out = 0;
		try {
			if (in != null) {
				if (!in.equals("")) {
					DateFormat dfm = new SimpleDateFormat(formats);
					Date tim = dfm.parse(in);
					out = tim.getTime();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out;
	}

	/**
	 * Reformats a date from the given pattern into yyyy-MM-dd, e.g. ("18/05/2014", "dd/MM/yyyy")
	 * gives "2014-05-18"; null, empty or unparseable input gives "".
	 */
	public static String getStdDate(String in, String format1s)
	{
		String out = "";
		try {
			if (isNull(in)) {
				out = "";
			} else {
				DateFormat dfm1 = new SimpleDateFormat(format1s);
				Date tim = dfm1.parse(in);
				if (tim == null) {
					out = "";
				} else {
					DateFormat dfm2 = new SimpleDateFormat("yyyy-MM-dd");
					out = dfm2.format(tim);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			out = "";
		}
		return out;
	}

	public static String formatDate(Long time)
	{
		return formatDate(time, "yyyy-MM-dd");
	}

	/**
	 * 0 maps to "" so an unset timestamp shows as blank.
	 */
	public static String formatDate(Long time, String formats)
	{
		if (time == 0)
			return "";
		Date d = new Date(time);
		DateFormat dfm = new SimpleDateFormat(formats);
		return dfm.format(d);
	}
	
	/**
	 * 1 or 0 by the rules of getBoolean(String).
	 */
	public static int getBoolInt(String str)
	{
		return getBoolean(str) ? 1 : 0;
	}

	/**
	 * Transparent rounded rectangle with a gray border of the given stroke width in pixels; the
	 * eight radii are x/y pairs for the four corners, so every corner is radius 8.
	 */
	public static GradientDrawable drewRect(Rect frame, int stroke)
	{
		GradientDrawable drewable = new GradientDrawable();
		drewable.setStroke(stroke, Color.GRAY);
		drewable.setShape(GradientDrawable.RECTANGLE);
		drewable.setCornerRadii(new float[] { 8, 8, 8, 8, 8, 8, 8, 8 });
		drewable.setColor(Color.TRANSPARENT);
		drewable.setBounds(frame);
		return drewable;
	}
	
	/**
	 * Transparent, borderless, square-cornered rectangle sized to frame.
	 */
	public static GradientDrawable drewRect(Rect frame)
	{
		GradientDrawable drewable = new GradientDrawable();
		drewable.setShape(GradientDrawable.RECTANGLE);
		drewable.setColor(Color.TRANSPARENT);
		drewable.setBounds(frame);
		return drewable;
	}
	
	/**
	 * Solid fill with the given ARGB color, no border.
	 */
	public static GradientDrawable fillRect(Rect frame, int color)
	{
		GradientDrawable drewable = new GradientDrawable();
		drewable.setShape(GradientDrawable.RECTANGLE);
		drewable.setColor(color);
		drewable.setBounds(frame);
		return drewable;
	}

	/**
	 * Every dialog helper posts through runOnUiThread so it can be called from a worker thread;
	 * exceptions while posting are swallowed and the dialog is just not shown. The synchronized
	 * block on the activity serialises dialog building against other code locking the same
	 * activity.
	 */
	public static void alert(final Activity context, final String msgs)
	{
		try {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					synchronized (context) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage(msgs);
						// A null listener means OK only dismisses the dialog.
						builder.setPositiveButton("OK", null);
						builder.setOnCancelListener(null);
						builder.show();
					}
				}
			});
		} catch (Exception e) {
		}
	}
	
    /**
     * Shows the message as HTML in a centred 18sp TextView; LinkMovementMethod makes anchor links
     * tappable, and the auto-link mask also turns bare web URLs into links.
     */
    public static void alertHtml(final Activity context, final String msgs)
    {
    	try {
				context.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						synchronized (context) {
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							TextView msg = new TextView(context);
							msg.setText(Html.fromHtml(msgs));
							msg.setMovementMethod(LinkMovementMethod.getInstance());
							msg.setClickable(true);
							msg.setGravity(Gravity.CENTER);
							msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
							msg.setAutoLinkMask(Linkify.WEB_URLS);
							builder.setView(msg);
							builder.setPositiveButton("OK", null);
							builder.setOnCancelListener(null);
							builder.show();
						}
					}
				});

			} catch (Exception e) {
			}
    }

	/**
	 * Resolves the string id through the application context from CytelixApp, then shows it as a
	 * plain one-button alert.
	 */
	public static void alert(final Activity context, final int resid)
	{
		Context ctxt = CytelixApp.getContext();
		String alerts = ctxt.getString(resid);
		alert(context, alerts);
	}

	public static void alert(final Activity context, final int resid, final DialogInterface.OnClickListener listener)
	{
		Context ctxt = CytelixApp.getContext();
		String alerts = ctxt.getString(resid);
		alert(context, alerts, listener);
	}

	public static void alert(final Activity context, final String alerts, final DialogInterface.OnClickListener listener)
	{
		try {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					synchronized (context) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage(alerts);
						builder.setPositiveButton("OK", listener);
						builder.setOnCancelListener(null);
						builder.show();
					}
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Two-button form: listener runs on OK and listener_cancel on Cancel; either may be null to
	 * just dismiss.
	 */
	public static void alert(final Activity context, final String alerts, final DialogInterface.OnClickListener listener,
			final DialogInterface.OnClickListener listener_cancel)
	{
		try {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					synchronized (context) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage(alerts);
						builder.setPositiveButton("OK", listener);
						builder.setNegativeButton("Cancel", listener_cancel);
						builder.setOnCancelListener(null);
						builder.show();
					}
				}
			});
		} catch (Exception e) {
		}
	}

	public static void alert(final Activity context, final int resid, final DialogInterface.OnClickListener listener_ok,
			final DialogInterface.OnClickListener listener_cancel)
	{
		try {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					synchronized (context) {
						// The message string is resolved on the UI thread, when the dialog is
						// built.
						Context ctxt = CytelixApp.getContext();
						String alerts = ctxt.getString(resid);

						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage(alerts);
						builder.setPositiveButton("OK", listener_ok);
						builder.setNegativeButton("Cancel", listener_cancel);
						builder.setOnCancelListener(null);
						builder.show();
					}
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Same two-button dialog, but the message and both button labels come from string resource
	 * ids.
	 */
	public static void alert(final Activity context, final int resid, final int okid, final int cancelid,
			final DialogInterface.OnClickListener listener_ok, final DialogInterface.OnClickListener listener_cancel)
	{
		try {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					synchronized (context) {
						Context ctxt = CytelixApp.getContext();
						String alerts = ctxt.getString(resid);
						String oks = ctxt.getString(okid);
						String cancels = ctxt.getString(cancelid);
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage(alerts);
						builder.setPositiveButton(oks, listener_ok);
						builder.setNegativeButton(cancels, listener_cancel);
						builder.setOnCancelListener(null);
						builder.show();
					}
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Single-choice list with nothing preselected (-1), and listener receives the tapped index;
	 * the Cancel label comes from the "cancel" string through getString, which needs setContext to
	 * have run.
	 */
	public static void alertItem(final Activity context, final String title, final CharSequence[] items, final DialogInterface.OnClickListener listener,
			final DialogInterface.OnClickListener listener_cancel)
	{
		try {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					synchronized (context) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(title);
						builder.setSingleChoiceItems(items, -1, listener);
						builder.setNegativeButton(getString("cancel"), listener_cancel);
						builder.show();
					}
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Shows an adapter-backed list dialog, then sets its window to the full display width and 90%
	 * of the display height and clears the background dim. The layout attributes are copied from
	 * the shown dialog's window and edited after show().
	 */
	public static void dialog(final Activity activity, final String title, final SimpleAdapter adapter, final DialogInterface.OnClickListener listener)
	{
		try {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					synchronized (activity) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(title);
						builder.setAdapter(adapter, listener);

						Rect displayRectangle = new Rect();
						Window window = activity.getWindow();
						window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

						final AlertDialog dialog = builder.create();
						dialog.show();
						Display display = activity.getWindowManager().getDefaultDisplay();
						int width = display.getWidth();
						int height = display.getHeight();
						WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
						lp.copyFrom(dialog.getWindow().getAttributes());
						lp.width = width;
						lp.height = (int) (height * 0.9f);
						lp.x = width / 2;
						lp.y = height / 2;
						dialog.getWindow().setAttributes(lp);
						dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					}
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Takes the last path segment of a URL and splits it at its last hyphen into [prefix, suffix];
	 * the prefix is kept only when it is 18 characters long and the URL contains "/media/",
	 * otherwise it becomes "". Returns null for null, empty or slash-less input, and an empty list
	 * when the segment has no hyphen after its first character. e.g.
	 * ".../media/ABCDEFGHIJKLMNOPQR-42" gives ["ABCDEFGHIJKLMNOPQR", "42"], and ".../item/foo-42"
	 * gives ["", "42"].
	 */
	public static ArrayList<String> parseUrlArray(String urls)
	{
		ArrayList<String> urla = null;
		if (urls != null && !urls.equals("")) {
			urla = new ArrayList<String>();
			int idx = urls.lastIndexOf("/");
			if (idx > 0) {
				String ids = urls.substring(idx + 1);
				int idx2 = ids.lastIndexOf("-");
				if (idx2 > 0) {
					String ids1 = ids.substring(0, idx2);
					if (!U.isNull(ids1)) {
						if (ids1.length() != 18) {
							ids1 = "";
						}
						if (urls.lastIndexOf("/media/") < 0) {
							ids1 = "";
						}
					}
					String ids2 = ids.substring(idx2 + 1);
					urla.add(ids1);
					urla.add(ids2);
				}
			} else {
				urla = null;
			}
		}
		return urla;
	}

	/**
	 * Returns only the part after the last hyphen, or null when parseUrlArray gave null or an
	 * empty list.
	 */
	public static String parseUrlId(String urls)
	{
		ArrayList<String> urlsa = parseUrlArray(urls);
		if (urlsa != null && urlsa.size() == 2) {
			return urlsa.get(1);
		} else {
			return null;
		}
	}

	/**
	 * Plays only when the ringer is in normal mode, so silent and vibrate modes stay quiet. A raw
	 * resource sits inside the APK, so it is handed over as a file descriptor with its start
	 * offset and length, and the descriptor is closed right after setDataSource takes it.
	 */
	public static void playSound(Activity activity, int resid)
	{
		AudioManager audioService = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

		if (audioService.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			MediaPlayer mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			try {
				// for raw resource files
				AssetFileDescriptor file = activity.getResources().openRawResourceFd(resid);
				mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Vibrates once for VIBRATE_DURATION milliseconds.
	 */
	public static void vibrator(Activity activity)
	{
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(VIBRATE_DURATION);
	}

	/**
	 * A zero-duration rotation with fill-after makes the view simply appear turned by degree
	 * around pivot (x, y), in pixels relative to the view; this changes drawing only, not layout
	 * bounds or the touch area.
	 */
	public static void rotate(View view, int degree, float x, float y)
	{
		Animation an = new RotateAnimation(0.0f, degree, x, y);
		an.setDuration(0);
		an.setRepeatCount(0);
		an.setFillAfter(true);
		view.setAnimation(an);
		an.startNow();
	}

	/**
	 * Prefers the bitmap CytelixApp.getImage returns for res, and falls back to the resource id
	 * when res is empty or no bitmap comes back.
	 */
	public static void loadImage(ImageView imageView, int resid, String res)
	{
		Bitmap bitmap = null;
		if (res != null && !res.equals(""))
			bitmap = CytelixApp.getImage(res);
		if (bitmap == null) {
			imageView.setImageResource(resid);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * Returns the shorter display side, so the value is the same in portrait and landscape.
	 */
	public static int getScreenWidth(Activity activity)
	{
		Display display = activity.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		if (width >= height) {
			return height;
		} else {
			return width;
		}
	};

	// x is the shorter side, y the longer one
	public static Point getScreen(Activity activity)
	{
		Display display = activity.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		if (width < height) {
			return new Point(width, height);
		} else {
			return new Point(height, width);
		}
	}

	/**
	 * Decodes Base64 and builds the string with the platform default charset; malformed input
	 * makes Base64.decode throw IllegalArgumentException.
	 */
	public static String decode(String in)
	{
		byte[] out = Base64.decode(in, Base64.NO_WRAP);
		return new String(out);
	}

	/**
	 * Null or empty gives ""; otherwise the default-charset bytes become Base64 with NO_WRAP, so
	 * the output is a single line.
	 */
	public static String encode(String in)
	{
		if (isNull(in)) {
			in = "";
		} else {
			in = Base64.encodeToString(in.getBytes(), Base64.NO_WRAP);
		}
		return in;
	}

	/**
	 * Uri.encode percent-escapes everything except letters, digits and _-!.~'()*, so a space
	 * becomes %20 rather than +.
	 */
	public static String encodeUrl(String strs)
	{
		if (isNull(strs)) {
			return "";
		}
		return android.net.Uri.encode(strs);
	}

	/**
	 * Opens a chooser over apps handling ACTION_SEND; EXTRA_EMAIL expects an array, hence the
	 * one-element array.
	 */
	public static void email(Activity activity, String receive, String subject, String emailtext)
	{
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { receive });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailtext);
		activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}

	/**
	 * Wraps the fragment in a minimal HTML document and converts it with Html.fromHtml so the text
	 * keeps its styling; the recipient is added only when given, which lets share call this with
	 * null.
	 */
	public static void emailHtml(Activity activity, String receive, String subject, String htmls)
	{
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/html");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		if (!isNull(receive)) {
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { receive });
		}
		String html = "<!DOCTYPE html><html><body>" + htmls + "</body></html>";
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(html));
		activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}

	// Sends what = 1 with the "address" bundle on success, what = 0 otherwise
	public static void getAddressFromLocation(final Context context, final Location location, final Handler handler)
	{
		AsyncTasks task = new AsyncTasks() {
			@Override
			public void run()
			{
				int resultFlag = 0;
				String result = null;

				Geocoder geocoder = new Geocoder(context, Locale.getDefault());
				try {
					List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					if (addresses != null && addresses.size() > 0) {
						Address a = addresses.get(0);
						result = a.getAddressLine(0) + ", " + a.getLocality();
						resultFlag = 1;
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Message.obtain takes a pooled message; setTarget plus sendToTarget delivers
					// it on the handler's thread.
					final Message msg = Message.obtain();
					msg.setTarget(handler);
					if (resultFlag == 0) {
						msg.what = 0;
					} else {
						msg.what = 1;
						Bundle bundle = new Bundle();
						bundle.putString("address", result);
						msg.setData(bundle);
					}
					msg.sendToTarget();
				}
			}
		};
		startTask(task);
	}

	/**
	 * Null or empty is invalid without matching; otherwise the whole string must fit
	 * EMAIL_PATTERN, which is compiled on each call.
	 */
	public static boolean isValidEmail(String email)
	{
		if (U.isNull(email)) {
			return false;
		} else {
			Pattern pattern = Pattern.compile(EMAIL_PATTERN);
			Matcher matcher = pattern.matcher(email);
			return matcher.matches();
		}
	}

	/**
	 * Returns the field as a string with every "&amp;" turned back into "&"; a null object, a
	 * missing key or any failure give "".
	 */
	public static String json(JSONObject obj, String name)
	{
		String result = "";
		try {
			if (obj == null) {
				result = "";
			} else if (obj.has(name)) {
				result = obj.getString(name).replaceAll("&amp;", "&");
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Form-encodes the trimmed text as UTF-8, so spaces become +; any exception, including one
	 * from null input, yields "".
	 */
	public static String UrlEncode(String urls)
	{
		String result = "";
		try {
			result = URLEncoder.encode(urls.trim(), "UTF-8");

		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * Normalises a response string into a JSONObject: null stays null and "" becomes an empty
	 * object. A string containing "soapenv:Envelope" is unwrapped through Envelope, Body,
	 * queryResponse and QueryResult, giving null if any level is missing. Otherwise a leading {
	 * parses as an object and a leading [ is wrapped as {"results": [...]} so getResult can read
	 * it; any other first character or a parse error gives null.
	 */
	public static JSONObject getJsonResult(String jsons)
	{
		JSONObject out = null;
		if (jsons == null) {
			out = null;
		} else if ("".equals(jsons)) {
			out = new JSONObject();
		} else {
			try {
				int idx = jsons.indexOf("soapenv:Envelope");
				if (idx >= 0) {
					JSONObject root = new JSONObject(jsons);
					if (root.has("soapenv:Envelope")) {
						JSONObject envelope = (JSONObject) root.get("soapenv:Envelope");
						if (envelope.has("soapenv:Body")) {
							JSONObject body = (JSONObject) envelope.get("soapenv:Body");
							if (body.has("queryResponse")) {
								JSONObject queryResponse = (JSONObject) body.get("queryResponse");
								if (queryResponse.has("QueryResult")) {
									// output
									out = (JSONObject) queryResponse.get("QueryResult");
								}
							}
						}
					}
				} else {
					if (jsons.charAt(0) == '{') {
						// json
						out = new JSONObject(jsons);
					} else if (jsons.charAt(0) == '[') {
						// array
						JSONArray array = new JSONArray(jsons);
						out = new JSONObject();
						out.put("results", array);
					}
				}
			} catch (Exception e) {
				out = null;
			}
		}
		return out;
	}

	/**
	 * Empty result page in the shape getJsonResult and getResult work with: offset "0",
	 * total_results 0 and an empty results array.
	 */
	public static JSONObject emptyJson()
	{
		JSONObject out = null;
		try {
			JSONArray array = new JSONArray();
			out = new JSONObject();
			out.put("offset", "0");
			out.put("total_results", 0);
			out.put("results", array);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out;
	}
	
	/**
	 * Treats null and "" alike; a whitespace-only string counts as non-null.
	 */
	public static boolean isNull(String str)
	{
		return (str == null || "".equals(str));
	}

	/**
	 * Null-tolerant equality: two nulls are equal, one null against a string is not.
	 */
	public static boolean equals(String str1, String str2)
	{
		if (str1 == null && str2 == null)
			return true;
		if (str1 == null || str2 == null)
			return false;
		return str1.equals(str2);
	}

	/**
	 * Hides the keyboard for the focused view; with no focused view getCurrentFocus returns null,
	 * the exception is swallowed and nothing happens.
	 */
	public static void hiddenKey(Activity activity)
	{
		try {
			InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
		}
	}

	/**
	 * Focuses the field first so the input method has a target; SHOW_FORCED keeps the keyboard up
	 * until it is hidden explicitly.
	 */
	public static void showKey(Activity activity, EditText text)
	{
		try {
			text.requestFocus();
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(text, InputMethodManager.SHOW_FORCED);
		} catch (Exception e) {
		}
	}

	/**
	 * Converts dp to pixels with the app's display density and truncates, e.g. 10 dp at density
	 * 1.5 gives 15, and 3 dp gives 4 (4.5 truncated).
	 */
	public static int dipToPixels(int dip)
	{
		Resources r = CytelixApp.getContext().getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
		return (int) px;
	}

	/**
	 * Maps barcode format names, case-insensitively, to display labels, with ITF shown as
	 * "ITF-14"; unknown or null names give null.
	 */
	public static String getCardFormat(String types)
	{
		if ("QR_CODE".equalsIgnoreCase(types)) {
			return "QR Code";
		} else if ("DATAMATRIX".equalsIgnoreCase(types)) {
			return "Data Matrix";
		} else if ("UPC_E".equalsIgnoreCase(types)) {
			return "UPC E";
		} else if ("UPC_A".equalsIgnoreCase(types)) {
			return "UPC A";
		} else if ("EAN_8".equalsIgnoreCase(types)) {
			return "EAN 8";
		} else if ("EAN_13".equalsIgnoreCase(types)) {
			return "EAN 13";
		} else if ("CODE_128".equalsIgnoreCase(types)) {
			return "Code 128";
		} else if ("CODE_39".equalsIgnoreCase(types)) {
			return "Code 39";
		} else if ("ITF".equalsIgnoreCase(types)) {
			return "ITF-14";
		} else if ("PDF417".equalsIgnoreCase(types)) {
			return "PDF 417";
		}
		return null;
	}

	/**
	 * True as soon as any network from getAllNetworkInfo reports CONNECTED; false when the service
	 * or list is null or nothing is connected.
	 */
	public static boolean isConnectingToInternet()
	{
		ConnectivityManager connectivity = (ConnectivityManager) CytelixApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null)
				for (int i = 0; i < info.length; i++)
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
		}

		return false;
	}

	/**
	 * Null or empty returns "" without creating a DesEncrypter; other input goes to a fresh
	 * instance.
	 */
	public static String decrypt(String bufs)
	{
		if (isNull(bufs)) {
			return "";
		} else {
			DesEncrypter encrypter = new DesEncrypter();
			return encrypter.decrypt(bufs);
		}
	}

	public static String encrypt(String bufs)
	{
		if (isNull(bufs))
			return "";
		DesEncrypter encrypter = new DesEncrypter();
		return encrypter.encrypt(bufs);
	}

	/**
	 * The message is the please_input string, a space, then the field label in single quotes;
	 * please_input is found through getResource, so setContext must have run.
	 */
	public static void pleaseInput(Activity context, int resid)
	{
		String please_input = CytelixApp.getContext().getString(getResource("string", "please_input"));
		String fields = CytelixApp.getContext().getString(resid);
		alert(context, please_input + " '" + fields + "'");
	}

	/**
	 * Arguments are height before width. Scale factors are target over source per axis, e.g.
	 * 200x100 to width 100 and height 100 gives 0.5 and 1.0; filter false means nearest-neighbour
	 * sampling.
	 */
	public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth)
	{
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		// "RECREATE" THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
		return resizedBitmap;
	}

	/**
	 * Calls task.start() and then task.run() on a new plain thread, in that order; there is no
	 * pool, so every call creates a thread.
	 */
	public static void startTask(final AsyncTasks task)
	{
		Thread thread = new Thread() {
			@Override
			public void run()
			{
				task.start();
				task.run();
			}
		};
		thread.start();
	}

	/**
	 * Set by setContext; getResource, the name-based lookups and getContact all read it, so they
	 * fail until it is set.
	 */
	private static Context context = null;
	/**
	 * Package name cached alongside the context and used to resolve resource names.
	 */
	private static String packages = null;

	public static void setContext(Context _context)
	{
		context = _context;
		packages = context.getPackageName();
	}

	public static Context getContext()
	{
		return context;
	}

	/**
	 * Resolves a resource by type and name in the cached package; returns 0 when missing and
	 * reports it through Client.error.
	 */
	public static int getResource(String type, String name)
	{
		int resId = context.getResources().getIdentifier(name, type, packages);

		if (resId == 0) {
			Client.error("Invalid resource type=" + type + " name=" + name);
		}
		return resId;
	}

	public static int drawable(String name)
	{
		return getResource("drawable", name);
	}

	public static int raw(String name)
	{
		return getResource("raw", name);
	}

	public static int getId(String name)
	{
		return getResource("id", name);
	}

	public static int getLayout(String name)
	{
		return getResource("layout", name);
	}

	/**
	 * Returns the color value itself, not its id.
	 */
	public static int getColor(String name)
	{
		return context.getResources().getColor(getResource("color", name));
	}

	public static int strId(String name)
	{
		return getResource("string", name);
	}

	/**
	 * null when the array name is unknown, since getResource then returns 0.
	 */
	public static String[] getStringArray(String lists)
	{
		int id = getResource("array", lists);
		if (id == 0) {
			return null;
		} else {
			return context.getResources().getStringArray(id);
		}
	}

	/**
	 * null when the string name is unknown, since getResource then returns 0.
	 */
	public static String getString(String string)
	{
		int id = getResource("string", string);
		if (id == 0) {
			return null;
		} else {
			return context.getResources().getString(id);
		}
	}

	/**
	 * Writes a PNG into the app's private files directory, replacing any file of that name; PNG is
	 * lossless, so the quality value has no effect. Returns false for a null image or any IO
	 * failure.
	 */
	public static boolean saveImage(Bitmap image, String filename)
	{
		boolean result = false;
		if (image != null) {
			FileOutputStream fos;
			try {
				fos = CytelixApp.getContext().openFileOutput(filename, Context.MODE_PRIVATE);
				if (fos != null) {
					image.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.close();
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Reads a file written by saveImage from the private files directory; returns null when it is
	 * missing or cannot be decoded.
	 */
	public static Bitmap getImage(String filename)
	{
		Bitmap bitmap = null;
		File filePath;
		try {
			filePath = CytelixApp.getContext().getFileStreamPath(filename);
			if (filePath == null || !filePath.exists()) {
				return bitmap;
			}
		} catch (Exception e) {
			return bitmap;
		}
		try {
			FileInputStream fi = new FileInputStream(filePath);
			bitmap = BitmapFactory.decodeStream(fi);
			fi.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Names longer than 23 characters become their first 20 plus "...", so a 30-character name
	 * gives 23 characters and no result exceeds 23.
	 */
	public static String getTitle(String name)
	{
		if (isNull(name)) {
			name = "";
		} else if (name.length() > 23) {
			name = name.substring(0, 20) + "...";
		}
		return name;
	}

	/**
	 * Runs one email query per contact and adds one row per address, so a contact with two
	 * addresses gives two rows and one with none gives nothing. Each row holds Name, Email and
	 * EmailText, the last indented for display; this needs the READ_CONTACTS permission and
	 * setContext.
	 */
	public static ArrayList<HashMap<String, String>> getContact()
	{
		ArrayList<HashMap<String, String>> addresses = new ArrayList<HashMap<String, String>>();
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		while (cursor.moveToNext()) {
			String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
			String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			Cursor emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = "
					+ contactId, null, null);
			while (emails.moveToNext()) {
				String strEmail = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				HashMap<String, String> email = new HashMap<String, String>();
				email.put("Name", contactName);
				email.put("EmailText", "   - " + strEmail);
				email.put("Email", strEmail);
				addresses.add(email);
			}
			emails.close();
		}
		cursor.close();
		return addresses;
	}

	/**
	 * Collapses the device country to CN, TW, JP or EN: HK maps to TW, and every other country,
	 * including an empty one, to EN.
	 */
	public static String getLang()
	{
		String locale = CytelixApp.getContext().getResources().getConfiguration().locale.getCountry();
		if (!"CN".equals(locale) && !"TW".equals(locale) && !"JP".equals(locale)) {
			if ("HK".equals(locale)) {
				locale = "TW";
			} else {
				locale = "EN";
			}
		}
		return locale;
	}

	public static boolean startActivity(Activity activity, String urls)
	{
		boolean result = false;
		try {
			Client.dump("startActivity=" + urls);
			if (urls.indexOf("://") > 0 && urls.indexOf("http://") < 0 && urls.indexOf("https://") < 0) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urls));
				activity.startActivity(intent);
			} else {
				CytelixApp.openWeb(activity, urls);
			}
			result = true;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * When FreeWines.isWineApp() is true the Terms activity opens with is_view "1"; otherwise the
	 * terms_url string opens through openWeb, titled by the terms string.
	 */
	public static void openTerms(Activity activity)
	{
		if (FreeWines.isWineApp()) {
			Intent intent = new Intent(activity, Terms.class);
			Bundle bundle = new Bundle();
			bundle.putString("is_view", "1");
			intent.putExtras(bundle);
			activity.startActivity(intent);
		} else {
			CytelixApp.openWeb(activity, getString("terms_url"), getString("terms"));
		}
	}

	/**
	 * Like json but without the &amp; replacement: a null object or missing key give "", and
	 * optString renders non-string values as text, e.g. 5 gives "5".
	 */
	public static String get(JSONObject obj, String name)
	{
		String r = null;
		try {
			if (obj == null) {
				r = "";
			} else if (!obj.has(name)) {
				r = "";
			} else {
				r = obj.optString(name);
			}
		} catch (Exception e) {
		}
		return r;
	}

	/**
	 * Returns the "results" array, or null when obj is null, lacks the key, or holds a non-array
	 * there, since the cast exception is swallowed.
	 */
	public static JSONArray getResult(JSONObject obj)
	{
		JSONArray r = null;
		try {
			if (obj == null) {
				r = null;
			} else if (!obj.has("results")) {
				r = null;
			} else {
				r = (JSONArray) obj.get("results");
			}
		} catch (Exception e) {
		}
		return r;
	}

	/**
	 * Reference width the sizes passed to getDPI are designed for.
	 */
	private static final int widthPixels_default = 320;
	private static int widthPixels = widthPixels_default;

	/**
	 * Scales a size designed for a 320 px-wide screen to the real width, e.g. size 16 on a 1080 px
	 * screen gives 1080 * 16 / 320 = 54 with integer division. The width is cached after the first
	 * read and reread only while it still equals 320, so a later rotation does not update it.
	 */
	public static int getDPI(int size, Activity context)
	{
		if (widthPixels == widthPixels_default) {
			DisplayMetrics metrics = new DisplayMetrics();
			context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			widthPixels = metrics.widthPixels;
		}
		return widthPixels * size / widthPixels_default;
	}

	private static String apps = null;

	/**
	 * Lazily caches the apps string; a null lookup leaves the cache empty and is retried on the
	 * next call.
	 */
	public static String getApps()
	{
		if (apps == null) {
			apps = getString("apps");
		}
		return apps;
	}

	/**
	 * Delegates to emailHtml with no recipient, so the chooser lists any text/html ACTION_SEND
	 * target.
	 */
	public static void share(Activity activity, String title, String subject, String text)
	{
		emailHtml(activity, null, subject, text);
	}

	public static int getSdk()
	{
		return Build.VERSION.SDK_INT;
	}

	public static boolean isAssetExists(Context context, String path)
	{
		boolean result = false;
		try {
			String localizedAssetPath = path.replace("file:///android_asset/", "");
			InputStream stream = context.getAssets().open(localizedAssetPath);
			if (stream != null) {
				stream.close();
				result = true;
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * false on any error, including a null path.
	 */
	public static boolean isFileExsist(String filepath)
	{
		boolean result = false;
		try {
			File file = new File(filepath);
			result = file.exists();
		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * Compares year and day of year in the device's default time zone, so two instants can count
	 * as the same day here but not in UTC; a null date ends in false.
	 */
	public static boolean isSameDay(Date date1, Date date2)
	{
		boolean result = true;
		try {
			Calendar cal1 = Calendar.getInstance();
			Calendar cal2 = Calendar.getInstance();
			cal1.setTime(date1);
			cal2.setTime(date2);
			return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
		} catch (Exception e) {
			result = false;
		}
		return result;
	}
}
