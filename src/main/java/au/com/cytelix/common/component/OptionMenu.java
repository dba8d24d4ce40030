/*
 * Shows the string array from the "menus" extra as a context menu, with the "title" extra as its
 * header, and returns the chosen position. onCreate reads the extras. onAttachedToWindow opens the
 * menu once the window exists, or finishes at once when there are no menus. Dismissing the menu
 * without a choice finishes the activity without setting a result.
 */
package au.com.cytelix.common.component;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Shows the given menu entries as a context menu and returns the selected index.
 */
public class OptionMenu extends Activity {
	private String[] menus = null;
	private String titles = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(U.getResource("layout", "main"));
		// get extras arguments
		Bundle bundle = getIntent().getExtras();
		menus = bundle.getStringArray("menus");
		titles = bundle.getString("title");
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (menus != null) {
			LinearLayout main_layout = (LinearLayout) findViewById(U
					.getResource("id", "main_layout"));
			registerForContextMenu(main_layout);
			main_layout.showContextMenu();
		} else {
			finish();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(titles);
		// loop menus to add it to the menu list
		for (int i = 0; i < menus.length; i++) {
			menu.add(0, i, 0, menus[i]);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = new Intent();
		// The item id is the index into menus, so choosing the third entry returns the string "2".
		intent.putExtra("option", "" + item.getItemId());
		setResult(Activity.RESULT_OK, intent);
		// close the activity
		finish();
		return true;
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
		// close the activity
		finish();
	}
}
