/*
 * A broadcast receiver whose onReceive takes no action on the intents it receives. TAG holds a
 * fixed label string.
 */
package au.com.cytelix.common.offer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ValtenorReceiver extends BroadcastReceiver {
	static final String TAG = "BootCompletedReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
