/*
 * Plays a video by loading the "urls" extra in a WebView with JavaScript and plugins enabled.
 * loadData shows progress, then in a task attaches a progress watcher before loading the URL.
 */
package au.com.cytelix.common.component;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.android.lang.AsyncTasks;

/**
 * <pre>
 * Example:
 *  Intent intent = new Intent(currentActivity, VideoPlayer.class);
 *	intent.putExtra("urls", "..");
 *	startActivity(intent);
 * </pre>
 */
public class VideoPlayer extends BasicActivity {
	private WebView webview;
	private String urls;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(U.getLayout("video_player"));
		
		setTitles(" ");

		// get extras arguments
		Bundle bundle = getIntent().getExtras();
		urls = bundle.getString("urls");
		
		webview = (WebView) findViewById(U.getId("web_view"));
		// enable Javascript
		webview.getSettings().setJavaScriptEnabled(true);
		// for video
		webview.getSettings().setPluginState(WebSettings.PluginState.ON);
		loadData();
	}
	
	@Override
	public void onPause() {
		try {
			// Replacing the page with a local asset stops the video page playing on. Any exception
			// from this or the reflective call is swallowed, so super.onPause still runs.
			webview.loadUrl("file:///android_asset/index.html");
			// pause the web view through reflection
			Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webview, (Object[]) null);
		} catch (Exception ex) {}
		super.onPause();
	}

	private void loadData() {
		// show progress bar
		showProgress();
		// load in a task
		U.startTask(new AsyncTasks() {
			public void run() {
				// The client is attached before loadUrl so every progress update, including 100,
				// reaches it and the progress indicator is hidden.
				webview.setWebChromeClient(new WebChromeClient() {
					public void onProgressChanged(WebView view,
							int newProgress) {
						if (newProgress == 100) {
							hideProgress();
						}
					}
				});

				webview.loadUrl(urls);
			}
		});
	}
}
