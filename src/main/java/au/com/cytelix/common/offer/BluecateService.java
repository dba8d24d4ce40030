/*
 * An IntentService: each intent is delivered to onHandleIntent on its worker thread, and
 * onHandleIntent takes no action on it.
 */
package au.com.cytelix.common.offer;

import android.app.IntentService;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

public class BluecateService extends IntentService {
	public static AtomicBoolean isRunning = new AtomicBoolean(false);
	private String siteId = null;
	private int notificationId = 10;
	public BluecateService() {
		// The string passed to IntentService names its worker thread.
		super("BluecateService");
	}
	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
