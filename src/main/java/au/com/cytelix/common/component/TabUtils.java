package au.com.cytelix.common.component;

import android.app.ActionBar;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;

public class TabUtils {

	/**
	 * Renders a tab view with a title.
	 * 
	 * @param context
	 *            context of the host.
	 * @param title
	 *            title of this tab.
	 * @param iconResId
	 *            icon of this tab (not used)
	 * @return tab view
	 */
	public static View renderTabView(Context context, String title,
			String iconResId) {
		FrameLayout tabView = (FrameLayout) LayoutInflater.from(context)
				.inflate(U.getLayout("tab"), null);
		tabView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		TextView tabText = (TextView) tabView.findViewById(U
				.getId("tab_text"));
		tabText.setText("  " + title);
		return tabView;
	}

	// update the badge on the tab
	public static BadgeView updateBadge(BadgeView badgeView,
			ActionBar.Tab tab, int numUpdates) {
		View badgeTabView = tab.getCustomView();
		return updateTabBadge(badgeView, badgeTabView, numUpdates);
	}

	private static BadgeView updateTabBadge(BadgeView badgeView, View tabView,
			int numUpdates) {
		if (badgeView == null) {
			badgeView = new BadgeView(tabView.getContext(), tabView);
			// Position and margin are applied only when the badge is first created.
			badgeView.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
			badgeView.setBadgeMargin(10);
		}
		// Zero or negative hides the badge. For example, 3 shows "3".
		if (numUpdates > 0) {
			badgeView.setText("" + numUpdates);
			badgeView.show();
		} else {
			badgeView.hide();
		}
		return badgeView;
	}
}
