/*
 * Shows the "ineligible" HTML string twice: as centred 18sp clickable text in the "messages" view,
 * and again in an HTML alert dialog shown over the screen as soon as it opens.
 */
package au.com.cytelix.common;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.widget.TextView;

import au.com.cytelix.common.component.BasicMsgActivity;
import au.com.cytelix.common.component.U;

public class DisabledUser extends BasicMsgActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(U.getLayout("disabled_user"));
		
		TextView msg = (TextView)findViewById(U.getId("messages"));
		msg.setText(Html.fromHtml(U.getString("ineligible")));
		// LinkMovementMethod lets links inside the HTML text respond to taps.
		msg.setMovementMethod(LinkMovementMethod.getInstance());
		msg.setClickable(true);
		msg.setGravity(android.view.Gravity.CENTER);
		msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		msg.setAutoLinkMask(android.text.util.Linkify.WEB_URLS);

		U.alertHtml(this, U.getString("ineligible"));
	}
}
