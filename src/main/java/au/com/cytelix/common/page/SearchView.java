/*
 * Lists the offer groups fetched for the current region, lets the user attach a tag to each group,
 * pick a suburb and a radius and type free text, then opens OfferFind with those criteria.
 * updateList starts a background task that calls getJsonData, which fetches through findGrp, and
 * then runs updateListData on the UI thread to copy the "results" array into the adapter. The tag
 * methods read and write fields on the adapter's JSONObjects by the same index as the results
 * array, so both must stay in the same order. The json field, suburb coordinates and radius are
 * shared between the footer controls, the dialog and the search launch.
 */
package au.com.cytelix.common.page;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.BaseObjAdapter;
import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.JsonClient;
import au.com.cytelix.common.component.LogEvent;
import au.com.cytelix.common.component.PlacesAutoCompleteAdapter;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.offer.OfferCategoryAdapter;
import au.com.cytelix.common.offer.OfferFind;
import au.com.cytelix.common.offer.OfferTag;

import com.android.lang.AsyncTasks;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchView extends BaseListFragment {
	private EditText offer_search;
	/**
	 * Last group response; null means not loaded yet or reset by refreshPage, and
	 * onActivityCreated fetches again only in that case.
	 */
	private  JSONObject json = null;
	/**
	 * Checked by updateList so that no new fetch is started while one is marked as running.
	 */
	private AtomicBoolean isLoadingMore = new AtomicBoolean(false);
	/**
	 * Set by getJsonData when findGrp returns null; updateListData then shows the need-internet
	 * message.
	 */
	private AtomicBoolean isNeedNetwork = new AtomicBoolean(false);
	private AtomicBoolean isNeedGPS = new AtomicBoolean(false);
	private BaseObjAdapter adapter = null;
	private int total_results = 0;
	private SeekBar radiusSeekBar;
	private View footerView;
	/**
	 * Coordinates of the chosen suburb, kept as strings; clearSearch resets both to empty.
	 */
	private String cityLngs = "";
	private String cityLats = "";
	/**
	 * Radius in km sent as the "radius" extra; 0 stands for no limit.
	 */
	private int citySearchRadius = 5;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(U.getLayout("listview"), container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Header and footer are added before the adapter is set, because older ListView versions
		// reject addHeaderView and addFooterView once an adapter is attached.
		setListAdapter(null);
		
		createFootView();

		adapter = new OfferCategoryAdapter(this.getActivity());
		setListAdapter(adapter);

		// When the view is recreated while the fragment still holds a response, the cached data is
		// rebound without a network call.
		if ( json == null) {
			updateList();
		} else {
			updateListData();
		}
	}
	@Override
	public void onDestroyView(){
		super.onDestroyView();
	}
	private void createFootView(){
		footerView =
				this.getActivity().getLayoutInflater().inflate(
						U.getLayout("offer_search_footer"), null, false);
		if (footerView != null) {
			getListView().addFooterView(footerView);
			
			getListView().setOnScrollListener(new AbsListView.OnScrollListener(){
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// lastInScreen equals totalItemCount once the last row is visible, so a reload
					// is requested only at the bottom and only while fewer items than
					// total_results are shown.
					int lastInScreen = firstVisibleItem + visibleItemCount;
					if (totalItemCount < total_results) {
						if ( lastInScreen == totalItemCount) {
							updateList();
						} 
					}
				}
			});
			
			Button searchBtn = (Button)footerView.findViewById(U.getId("searchBtn"));
			searchBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					offerTagSearch();
				}
			});
			
			Button clearBtn = (Button)footerView.findViewById(U.getId("clearBtn"));
			clearBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clearSearch();
				}
			});
			
			LinearLayout suburb_line = (LinearLayout)footerView.findViewById(U.getId("suburb_line"));
			suburb_line.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					showCitySelect();
				}
			});
			
			TextView radiusText = (TextView)footerView.findViewById(U.getId("radiusText"));
			radiusText.setText(citySearchRadius +"km");
			radiusSeekBar = (SeekBar)footerView.findViewById(U.getId("radiusSeekBar"));
			// By the mapping in onProgressChanged, progress 25 corresponds to 25/5+1 = 6 km.
			radiusSeekBar.setProgress(25);
			radiusSeekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener(){
						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// 95 and above means no radius limit
							if (progress <95){
								// Steps of five map to whole km: progress 0 to 4 gives 1, 20 to 24
								// gives 5, 90 to 94 gives 19.
								citySearchRadius = progress/5+1;	
							}else {
								citySearchRadius = 0;
							}
							String radius = U.getString("unlimited");
							if (citySearchRadius > 0) {
								radius = citySearchRadius + "km";
							}
							TextView radiusText = (TextView)footerView.findViewById(U.getId("radiusText"));
							radiusText.setText(radius);
						}
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					}
				);
		}
		View headerView =
				this.getActivity().getLayoutInflater().inflate(
						U.getLayout("offer_search_header"), null, false);
		if (headerView != null) {
			getListView().addHeaderView(headerView);
			// The free-text field lives in the list header, so it scrolls with the rows.
			offer_search = (EditText)headerView.findViewById(U.getId("offer_search"));
		}
	}
	private void clearSearch(){
		try{
			offer_search.setText("");
			// If json is still null this throws, and every step after the text reset is skipped in
			// the catch.
			JSONArray results = (JSONArray)json.get("results");
			if (results != null) {
				for (int i =0; i< results.length(); i++) {
					// Assumes row i of the adapter is result i, as updateListData adds them in
					// response order.
					JSONObject obj = (JSONObject)adapter.get(i);

					// Removing tagId is what drops the group from the joined tag list built by
					// offerTagSearch.
					obj.remove("tagId");
					obj.remove("tagName");
				}
			}
			cityLngs = "";
			cityLats = "";
			TextView suburb_text = (TextView)footerView.findViewById(U.getId("suburb_text"));
			suburb_text.setText("");
			adapter.notifyDataSetChanged();
			// Hides the empty-view placeholder and forces the list visible so the header and
			// footer stay reachable.
			getListView().getEmptyView().setVisibility(View.GONE);
			ListView mListView = (ListView) getActivity().findViewById(android.R.id.list);
			mListView.setVisibility(View.VISIBLE);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private void showCitySelect(){
		final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(U.getLayout("suburb"));
		dialog.setTitle(U.getString("suburb"));
		final PlacesAutoCompleteAdapter placeAdapter = new PlacesAutoCompleteAdapter(getActivity(), android.R.layout.select_dialog_item);
		final AutoCompleteTextView autoCompView = (AutoCompleteTextView)dialog.findViewById(U.getId("offer_search"));
		autoCompView.setAdapter(placeAdapter);
		autoCompView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				try{
					// Any failure here is swallowed before dismiss runs, so the dialog stays open
					// and the suburb is left unchanged.
					JSONObject address = placeAdapter.getAddress(position);
					JSONObject location = address.getJSONObject("location");
					if (location != null) {
						selectCity(address.getString("description"), location.getString("lat"), location.getString("lng") );
					} 
					dialog.dismiss();
				}catch(Exception e){

				}	
			}
		});
		autoCompView.requestFocus();
		// Delayed 200 ms so the keyboard is requested after the dialog window is shown and the
		// field has focus; an earlier request can be ignored.
		autoCompView.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager keyboard = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(autoCompView, 0);
			}
		}, 200);
		Button cancelBtn = (Button)dialog.findViewById(U.getId("cancelBtn"));
		cancelBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	public void selectCity(String citys, String lats, String lngs) {
		Client.dump("select citys=" + citys + " lat=" + lats + " lng=" + lngs);

		if (footerView != null) {
			TextView suburb_text = (TextView)footerView.findViewById(U.getId("suburb_text"));
			// Only the label is cut to 24 characters, e.g. a 30-character description shows its
			// first 24; the coordinates are stored in full.
			suburb_text.setText(citys.length()>24 ? citys.substring(0, 24) : citys);
		}
		cityLngs = lngs;
		cityLats = lats;
	}
	private void offerTagSearch(){
		try{
			String tags = "";
			JSONArray results = (JSONArray)json.get("results");
			if (results != null) {
				for (int i =0; i< results.length(); i++) {
					JSONObject obj = (JSONObject)adapter.get(i);
					// Joins the tag id of each tagged row with "|" between them, e.g. rows tagged
					// 7 and 9 give "7|9"; untagged rows are skipped.
					String tagId = U.json(obj, "tagId");
					if (!U.isNull(tagId)) {
						if (!U.isNull(tags)) tags += "|";
						tags += tagId;
					}
				}
			}
			String texts = offer_search.getText().toString();

			Intent intent = new Intent(getActivity(), OfferFind.class);
			Bundle bundle = new Bundle();
			// Every criterion goes to OfferFind as a string, including the radius, where "0"
			// stands for no limit.
			bundle.putString("listType", "4");
			bundle.putString("tag", tags);
			bundle.putString("city_lng", cityLngs);
			bundle.putString("city_lat", cityLats);
			bundle.putString("radius", citySearchRadius+"");
			bundle.putString("text", texts);                     

			intent.putExtras(bundle);
			this.startActivity(intent);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public void refreshPage() {
		// Clearing json and the adapter makes updateList fetch anew rather than reuse the old
		// response; the app-wide find-page flag is reset afterwards.
		json = null;
		adapter.clear();
		updateList();
		CytelixApp.setUpdateFindPage(false);
	}
	@Override
	public void onResume() {
		super.onResume();
		LogEvent.screen(LogEvent.sc_search);
	}
	public JSONObject findGrp(){
		JSONObject json = null;
		try{
			// An exception from the request becomes U.emptyJson(), while a null returned by getGrp
			// itself is passed through, and getJsonData treats that as needing network.
			json =  JsonClient.getGrp(CytelixApp.getRegion());
		}catch(Exception e){
			e.printStackTrace();
			json = U.emptyJson();
		}
		return json;
	}
	public void getJsonData() {
		// Runs on the background task's thread; both flags are cleared before each fetch so a
		// warning from an earlier attempt is not shown again.
		showProgress();
		isNeedNetwork.set(false);
		isNeedGPS.set(false);

		json = findGrp();
		if (json == null) {
			isNeedNetwork.set(true);
		}
		hideProgress();
	}

	public int getNoRecordMessage() {
		return U.strId("no_rewards");
	}

	private void updateListData() {
		if (json == null) {
			// The GPS message takes precedence over the internet one, and its flag is consumed so
			// it is shown once per failed load.
			if (isNeedGPS.get()) {
				CytelixApp.showNeedGPS();
				isNeedGPS.set(false);
				TextView need_internet_txt = (TextView) getActivity().findViewById(U.getId("need_internet_txt"));
				need_internet_txt.setText(U.strId("need_gps"));
			} else if (isNeedNetwork.get()) {
				TextView need_internet_txt = (TextView) getActivity().findViewById(U.getId("need_internet_txt"));
				need_internet_txt.setText(U.strId("need_internet"));
			} 
		} else {
			try {
				JSONArray results = (JSONArray) json.get("results");
				// Non-empty results replace the adapter contents in response order, the order the
				// tag methods rely on; empty results keep the list visible in place of the empty
				// view so header and footer still show.
				if (results != null && results.length() >0 ) {
					adapter.clear();
					for(int i =0; i<results.length(); i++){
						adapter.addObj(results.get(i));
					}
				}else{
					getListView().getEmptyView().setVisibility(View.GONE);
					ListView mListView = (ListView) getActivity().findViewById(android.R.id.list);
					mListView.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		adapter.notifyDataSetChanged();
	}

	public void updateList() {
		if (!isLoadingMore.get()) {
			isLoadingMore.set(true);
			U.startTask(new AsyncTasks() {
				@Override
				public void run() {
					try{
						// The status text is cleared on the UI thread before the blocking fetch,
						// because views may only be touched from that thread.
						getActivity().runOnUiThread(new Runnable(){
							@Override
							public void run() {
								if (json == null) {
									((TextView) getActivity().findViewById(U.getId("need_internet_txt")))
									.setText("");
								}
							}
						});
						// Blocks this task's thread until the group request finishes and json is
						// set.
						getJsonData();
						getActivity().runOnUiThread(new Runnable(){
							@Override
							public void run() {
								updateListData();
							}
						});
					}catch(Exception e){
						e.printStackTrace();	
					}
					// Reset outside the try so a failed fetch does not stop later loads from
					// starting.
					isLoadingMore.set(false);
				}
			});
		}
	}
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Client.dump("position=" + position);
		try{
			// position is offset by the list header
			JSONObject obj = (JSONObject)adapter.get(position-1);
			Intent intent = new Intent(getActivity(), OfferTag.class);
			Bundle bundle = new Bundle();
			// The group ID is what updateTag later matches against when the chosen tag comes back.
			bundle.putString("grp", obj.getString("ID"));
			bundle.putString("Name", obj.getString("Name"));                     
			intent.putExtras(bundle);
			// Started through the activity rather than the fragment, so the result with code
			// offer_tag is delivered to the activity's onActivityResult.
			getActivity().startActivityForResult(intent, RequestCode.offer_tag);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public void updateTag(String grp, String tagId, String tagName){
		try{
			// Writes the chosen tag onto every row whose ID equals grp, replacing any earlier tag
			// for that group; if json is not loaded yet this throws into the catch.
			JSONArray results = (JSONArray)json.get("results");
			if (results != null) {
				for (int i =0; i< results.length(); i++) {
					JSONObject obj = (JSONObject)adapter.get(i);
					String grpId = U.json(obj, "ID");
					if (grpId.equals(grp)) {
						obj.put("tagId", tagId);
						obj.put("tagName", tagName);
					}
				}
			}
			adapter.notifyDataSetChanged();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
