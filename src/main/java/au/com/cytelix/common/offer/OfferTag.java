/*
 * Lists the tags of the group named by the grp extra for the current region, and returns the
 * picked tag to the caller. onCreate starts loadData on a worker thread, which fetches the tags
 * and posts the list update to the UI thread. The first row is a synthetic all entry with an empty
 * ID, so list positions run one ahead of the tags array.
 */
package au.com.cytelix.common.offer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.BasicListActivity;
import au.com.cytelix.common.component.JsonClient;
import au.com.cytelix.common.component.U;

import com.android.lang.AsyncTasks;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfferTag extends BasicListActivity {

	private OfferCategoryAdapter	adapter	= null;

	private JSONArray tags = null;
	/**
	 * Sent in the tag request and returned in the result. It stays empty when the intent has no
	 * extras.
	 */
	private String grp = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		customTitle();
		setContentView(U.getLayout("message"));

		Bundle bundle = getIntent().getExtras();
		String title = "";
		if (bundle != null) {
			title = bundle.getString("Name");
			grp = bundle.getString("grp");
		}
		setTitles(title);

		ArrayList<JSONObject> jsons = new ArrayList<JSONObject>();
		adapter = new OfferCategoryAdapter(this);
		setListAdapter(adapter);

		U.startTask(new AsyncTasks() {

			@Override
			public void run() {
				loadData();
			}

		});
	}

	private void loadData() {
		try {

			runOnUiThread(new Runnable() {

				public void run() {
					
					try {
						TextView no_messages = (TextView) findViewById(U.getId("no_messages"));
						no_messages.setText("");
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});

			// A null response leaves tags null, which the UI runnable shows as the need_internet
			// message. hideProgress runs in finally even when the fetch or parse throws.
			showProgress();
			JSONObject json = JsonClient.getTag(CytelixApp.getRegion(), grp, "0");
			tags = null;
			if (json != null) {
				tags = (JSONArray) json.get("results");
			}
			

			runOnUiThread(new Runnable() {

				public void run() {

					try {
						if (tags != null) {
							adapter.clear();
							JSONObject tag = new JSONObject();
							tag.put("ID", "");
							tag.put("Name", U.getString("all"));
							tag.put("hide_next", "1");
							adapter.addObj(tag);
							for (int i = 0; i < tags.length(); i++) {
								JSONObject obj = (JSONObject) tags.get(i);
								// Every row, including the all row, gets hide_next set to 1 before
								// it is added.
								obj.put("hide_next", "1");
								adapter.addObj(obj);
							}
							adapter.notifyDataSetChanged();
						} else {
							TextView no_messages = (TextView) findViewById(U.getId("no_messages"));
							no_messages.setText(U.strId("need_internet"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			hideProgress();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try {
			String tagId = "";
			String tagName = U.getString("all");
			// Position 0 is the all row and returns an empty tagId; position n reads tags entry n
			// - 1. The result always carries grp.
			if (position > 0) {
				JSONObject obj = (JSONObject) tags.get(position - 1);
				tagId = U.json(obj, "ID");
				tagName = U.json(obj, "Name");
			} 
			{
				Intent intent = new Intent();
				intent.putExtra("grp", grp);
				intent.putExtra("tagId", tagId);
				intent.putExtra("tagName", tagName);
				setResult(RESULT_OK, intent);
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
