/*
 * Shows the terms page from bundled HTML assets in a WebView, keeping a progress indicator up
 * until loading reaches 100. Without the is_view extra, the back arrow is hidden and accept and
 * cancel buttons route onward. Accept saves logout "true" and goes to a subscription picker for
 * DineWithWine, or else to the FreeWines or CitiBank signup. Cancel returns to the app's init
 * activity. The screen event logged on resume depends on whether the Bauer variant is active.
 */
package au.com.cytelix.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import au.com.cytelix.common.bauer.Bauer;
import au.com.cytelix.common.citibank.SignupCitiBank;
import au.com.cytelix.common.component.BasicActivity;
import au.com.cytelix.common.component.LogEvent;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.dinewithwine.DineWithWine;
import au.com.cytelix.common.dinewithwine.LoginDineWithWine;
import au.com.cytelix.common.freewines.FreeWines;
import au.com.cytelix.common.freewines.SignupFreeWines;

public class Terms extends BasicActivity {

	private static final String BASE_URL = "file:///android_asset/html/";
	private boolean is_view = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// is_view arrives as a string extra and is converted by U.getBoolean; it picks the
			// term_view or terms layout and whether the buttons are wired.
			is_view = U.getBoolean(extras.getString("is_view"));
		}
		setContentView(U.getLayout((is_view ? "term_view" : "terms")));
		setTitles(U.strId("terms"));

		if (!is_view) {
			ImageView ic_back_arrow = (ImageView) findViewById(U.getId("ic_back_arrow"));
			ic_back_arrow.setVisibility(View.GONE);
			Button saveBtn = (Button) findViewById(U.getId("saveBtn"));
			saveBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Saving logout "true" means Splash.closeActivity later sends a user with
					// stored email and password to Login rather than MainActivity.
					CytelixApp.dbHelper.saveApp("logout", "true");
					// DineWithWine returns early and does not finish here; the picker dialog
					// starts the next activity and finishes this one once an item is chosen.
					if (DineWithWine.isDineWithWine()) {
						selectSubscription();
						return;
					}
					Intent openActivity = null;
					if (FreeWines.isFreeWines()) {
						openActivity = new Intent(CytelixApp.getContext(), SignupFreeWines.class);
					} else {
						openActivity = new Intent(CytelixApp.getContext(), SignupCitiBank.class);
					}
					
					startActivity(openActivity);
					finish();
				}
			});
			Button cancelBtn = (Button) findViewById(U.getId("cancelBtn"));
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent openActivity = new Intent(CytelixApp.getContext(), CytelixApp.getInit());
					startActivity(openActivity);
					finish();
				}
			});
		}

		// The progress indicator is shown before loading starts; onProgressChanged hides it only
		// at exactly 100.
		showProgress();
		WebView webview = (WebView) findViewById(U.getId("terms"));
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				if (progress == 100) {
					hideProgress();
				}
			}
		});

		// localized terms page, falling back to English
		String files = BASE_URL + "terms_" + U.getLang() + ".html";
		// For example, if U.getLang gives "FR" and terms_FR.html is not among the assets,
		// terms_EN.html loads instead.
		if (!U.isAssetExists(getActivity(), files))
			files = BASE_URL + "terms_EN.html";
		webview.loadUrl(files);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (Bauer.isBauer()) {
			LogEvent.screen(LogEvent.sc_view_terms);
		} else {
			LogEvent.screen(LogEvent.sc_terms);
		}
	}

	/**
	 * Builds the list from the subscription_list array resource, looked up by name at runtime. The
	 * chosen position is passed as the string extra "subscription" to LoginDineWithWine.
	 */
	private void selectSubscription() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(U.getString("who_subscription"));

		int resId = getResources().getIdentifier("subscription_list", "array", getPackageName());

		builder.setItems(resId, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int index) {
				Intent openActivity = null;
				openActivity = new Intent(CytelixApp.getContext(), LoginDineWithWine.class);
				Bundle bundle = new Bundle();
				bundle.putString("subscription", (index + ""));
				openActivity.putExtras(bundle);
				startActivity(openActivity);
				getActivity().finish();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}
}
