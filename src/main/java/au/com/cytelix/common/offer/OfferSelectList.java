/*
 * Lets the user pick one offer from a list passed in the jsons extra, and returns its Id, with the
 * qrcode extra, as RESULT_OK. onCreate fills the adapter through updatePage, which then fetches
 * the offer icons on a worker thread.
 */
package au.com.cytelix.common.offer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.BasicListActivity;
import au.com.cytelix.common.component.U;

import com.android.lang.AsyncTasks;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfferSelectList extends BasicListActivity {

	private OfferJsonAdapter adapter = null;
	private String qrcode = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		customTitle();
		setContentView(U.getLayout("offerfind"));
		setTitles(U.getString("select_offer"));

		 TextView need_internet = (TextView)findViewById(U.getId("need_internet_txt"));
		 need_internet.setText("");
		
		adapter = new OfferJsonAdapter(this, U.getLayout("offer_search_row"));
		setListAdapter(adapter);

		Bundle bundle = getIntent().getExtras();
		String jsons = bundle.getString("jsons");
		qrcode = bundle.getString("qrcode");
		updatePage(jsons);
	}

	/**
	 * Expects a JSON object with a results array, and each element becomes one row. Any parse
	 * error is printed and leaves the list empty.
	 */
	private void updatePage(String jsons) {
		// update ui
		try {
			JSONObject json = new JSONObject(jsons);
			JSONArray results = (JSONArray) json.get("results");
			if (results != null) {
				for (int i=0; i<results.length();i++) {
					adapter.addObj(results.get(i));
				}
				adapter.notifyDataSetChanged();

				updateOfferIcon();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Calls getImage for every row's OfferIcon__c on a worker thread and discards the bitmaps.
	 * Once all calls return, it notifies the adapter on the UI thread.
	 */
	private void updateOfferIcon() {
		U.startTask(new AsyncTasks() {

			@Override
			public void run() {
				try {
					for (int i = 0; i < adapter.size(); i++) {
						JSONObject obj = (JSONObject) adapter.get(i);
						String icons = U.json(obj, "OfferIcon__c");
						CytelixApp.getImage(icons);
					}

					runOnUiThread(new Runnable() {
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});

	}

	/**
	 * There is no header view here, so position indexes the adapter directly. A row without an Id
	 * string throws, the exception is caught, and the screen stays open.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try {
			JSONObject obj = (JSONObject) adapter.get(position);			
			Intent intent = new Intent();
			intent.putExtra("offerId", obj.getString("Id"));
			intent.putExtra("qrcode", qrcode);
			setResult(RESULT_OK, intent);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
