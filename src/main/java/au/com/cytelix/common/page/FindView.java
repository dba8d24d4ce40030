/*
 * Shows one list chosen by the "type" argument (featured, nearby, category or search) and loads it
 * from JsonClient. updateList is the only loading path: it fetches through getJsonData into the
 * shared json field, then on the UI thread appends rows or shows a GPS, network or no-record
 * message. The adapter's size is the next request's offset, and total_results tells the scroll
 * listener whether more pages remain. Pull-to-refresh and refreshPage (applied in onResume) clear
 * json and the adapter, so loading restarts at offset 0.
 */
package au.com.cytelix.common.page;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.BaseObjAdapter;
import au.com.cytelix.common.component.GPS;
import au.com.cytelix.common.component.JsonClient;
import au.com.cytelix.common.component.LogEvent;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.freewines.FreeWines;
import au.com.cytelix.common.offer.OfferCategoryAdapter;
import au.com.cytelix.common.offer.OfferFind;
import au.com.cytelix.common.offer.OfferJsonAdapter;

import com.android.lang.AsyncTasks;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sforce.android.soap.partner.sobject.SObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindView extends BaseListFragment {
	private View footerView;

	/**
	 * Last reply, written by the loading task and read on the UI thread; null means no reply yet,
	 * a reset, or a failed fetch.
	 */
	private JSONObject json = null;
	
	/**
	 * True while a page is in flight, so scrolls and refreshes do not start an overlapping load.
	 */
	private AtomicBoolean isLoadingMore = new AtomicBoolean(false);
	/**
	 * Reasons the last fetch returned nothing; getJsonData clears both before each fetch.
	 */
	private AtomicBoolean isNeedNetwork = new AtomicBoolean(false);
	private AtomicBoolean isNeedGPS = new AtomicBoolean(false);
	private AtomicBoolean refresht = new AtomicBoolean(false);
	
	private BaseObjAdapter adapter = null;
	private int listType;
	/**
	 * Total from the last paged reply; scrolling loads more only while the adapter holds fewer
	 * rows than this.
	 */
	private int total_results = 0;
	
	/**
	 * Values of the "type" argument; any other value falls to each switch's default.
	 */
	private final int featured_tab = 0;
	private final int nearby_tab = 1;
	private final int category_tab = 2;
	private final int search_tag = 4;

	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// A missing "type" defaults to 0, the featured list; arguments must be set.
		listType = getArguments().getInt("type", 0);
		
		int layout = U.getLayout("offerfind");
		rootView = inflater.inflate(layout,
				container, false);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Setup runs only once per fragment instance, so a later call keeps the existing rows and
		// does not fetch page one again.
		if(adapter == null){
			PullToRefreshListView pullToRefreshView = (PullToRefreshListView)getActivity().findViewById(
					U.getId("pull_to_refresh_listview"));
			pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
	
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					// A pull reloads from offset 0, as refreshPage does on resume.
					json = null;
					adapter.clear();
					updateList();
				}
	
			});
	
		
			
			
			// The adapter must exist before updateList, which reads its size as the offset.
			createAdapter();
			setListAdapter(adapter);
	
			createFootView();
	
			updateList();
		}
		
	}
	
	public void onResume(){
		super.onResume();
		
		// refreshPage only sets this flag; the reload happens here once, and then the flag is
		// cleared.
		if(refresht.get()){
			json = null; 
			adapter.clear();
			updateList();
			refresht.set(false);
		}
		
		switch (listType) {
		case featured_tab:
			LogEvent.screen(LogEvent.sc_featured);
			break;
		case nearby_tab:
			LogEvent.screen(LogEvent.sc_nearby);
			break;
		case search_tag:
			LogEvent.screen(LogEvent.sc_search_result);
			break;
		default:
			break;
		}

	}
	
	private void createFootView(){
		// The footer sits below the rows while more pages remain and is removed once all rows are
		// loaded.
		footerView = ((LayoutInflater) getActivity()
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
				.inflate(U.getLayout("listfooter"), null, false);
		
		getListView().addFooterView(footerView);
	
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
	
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
	
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
	
				// Example: rows 15-19 and the footer visible, of 20 loaded with 50 in total, gives
				// 21 == 21, so the next page is requested. totalItemCount counts the footer, so the
				// loaded rows are compared with the total.
				int lastInScreen = firstVisibleItem + visibleItemCount;
	
				// load the next page once the last loaded row comes into view
				if ((adapter.size() < total_results)
						&& lastInScreen == totalItemCount) {
					updateList();
				}
			}
		});
	}
	

	public void refreshPage(){
		refresht.set(true);
	}
	
	/**
	 * With no user, returns U.emptyJson(); with no location, it sets isNeedGPS and returns null.
	 * Featured sends radius 0. Otherwise the stored radius is raised to at least 1000 and then
	 * divided by 1000 as an integer, so 2500 gives 2 and 300 gives 1. When GPS is off, 20000000 is
	 * sent instead.
	 */
	public JSONObject findNearMe(boolean featured){
		
		SObject user = CytelixApp.dbHelper.getUser();
		
		JSONObject json;
		
		if(user == null){
			json = U.emptyJson();
		}else{
			Location location = GPS.getLocation();
			if(location == null){

				isNeedGPS.set(true);
				json = null;
			}else{
				int radius = 0;
				
				if(!featured){
					if(GPS.isEnable()){
						radius = U.getInt(user.getField("Search_radius__c"));
						
						if(radius < 1000)
							radius = 1000;
						
						radius = radius/1000;
					}else{
						radius = 20000000;
					}
				}
				
				String tags = "";
				String find_by_tag = U.getString("find_by_tag");
				// The user's Tag__c is sent only when the find_by_tag check passes.
				if(U.getBoolean(find_by_tag))
					tags += U.UrlEncode(user.getField("Tag__c"));
		
				json = JsonClient.findOffer(CytelixApp.getRegion(), "", tags, featured,
						"", location.getLongitude(), location.getLatitude(), null, null,
						radius, "distance", adapter.size());
			}
			
		}

		return json;
	}
	
	
	public JSONObject findCategory(){
		
		JSONObject json = JsonClient.getTag(U.UrlEncode(CytelixApp.getRegion()), "", "1");

		
		return json;
	}
	
	/**
	 * Without a location, longitude and latitude are sent as 0. Only the search type reads filters
	 * from its arguments, and Bundle.getString yields null for any missing key.
	 */
	public JSONObject findOffer(){

		double longitude = 0.0;
		double latitude = 0.0;
		
		Location location = GPS.getLocation();
		if(location != null){
			longitude = location.getLongitude();
			latitude = location.getLatitude();
		}
		
		
		String grp = "";
		String tag = "";
		String texts = "";
		String city_lng = "";
		String city_lat = "";
		int radius = 0;
		
		Bundle bundle = getArguments();
		if(bundle != null && listType == search_tag){
			grp = bundle.getString("grp");
			tag = bundle.getString("tag");
			radius = U.getInt(bundle.getString("radius"));
			city_lng = bundle.getString("city_lng");
			city_lat = bundle.getString("city_lat");
			texts = bundle.getString("text");
		}
		
		JSONObject json = JsonClient.findOffer(CytelixApp.getRegion(), grp, tag, false,
				texts, longitude, latitude, city_lng, city_lat,
				radius, "distance", adapter.size());

		return json;
	}
	
	/**
	 * Any exception from the request is printed and replaced by U.emptyJson().
	 */
	public JSONObject findGrp(){
		JSONObject json = null;
		try{
			json = JsonClient.getGrp(CytelixApp.getRegion());
		}catch(Exception e){
			e.printStackTrace();
			json = U.emptyJson();
		}
		return json;
	}
	
	/**
	 * Fetches for the current type into json and marks a network failure on any null result,
	 * including the null from a missing location.
	 */
	public void getJsonData(){
		showProgress();
		
		isNeedNetwork.set(false);
		isNeedGPS.set(false);
		
			switch (listType) {
			case featured_tab:
				json = findNearMe(true);
				break;
			case nearby_tab:
				json = findNearMe(false);
				break;		
			case category_tab:
				json = findCategory();
				break;
			case search_tag:
				json = findOffer();
				break;
			default:
				break;
			}
		
		if(json == null)
			isNeedNetwork.set(true);
		
		hideProgress();
	}
	
	/**
	 * Unknown types reuse the nearby message.
	 */
	public int getNoRecordMessage(){
		int strId;
		switch (listType) {
		case featured_tab:
			strId = U.strId("no_featured");
			break;
		case nearby_tab:
			strId = U.strId("no_rewards");
			break;		
		case category_tab:
			strId = U.strId("no_categories");
			break;
		case search_tag:
			strId = U.strId("no_find");
			break;
		default:
			strId = U.strId("no_rewards");
			break;
		}
		
		return strId;
	}
	
	/**
	 * Nearby only: with tag wine and radius 5000 the title is "wine, within 5 km"; a radius above
	 * 500000 shows the unlimited text, and with no user the title is blank.
	 */
	private void updateTitle(){
		if(listType == nearby_tab){
			
			LinearLayout table_title_line = (LinearLayout)this.getActivity().findViewById(U.getId("table_title_line"));
			table_title_line.setVisibility(View.VISIBLE);
			
			String title = "";
			
			SObject user = CytelixApp.dbHelper.getUser();
			if(user != null){
				
				String tag =user.getField("Tag__c"); 
				
				if(!U.isNull(tag))
					title += tag + ", ";
			
		
				int search_radiusl = U.getInt(user.getField("Search_radius__c"));
	
				if(search_radiusl <= 500000)
					title += "within " + search_radiusl/1000 + " km";
				else
					title += U.getString("unlimited");
				
			}
			
			TextView table_title = (TextView)this.getActivity().findViewById(U.getId("table_title"));
			table_title.setText(title);
		}
			
	}
	
	/**
	 * Returns at once while a load is running. Otherwise a task fetches and then applies the reply
	 * on the UI thread.
	 */
	public void updateList() {
		if (!isLoadingMore.get()){
			isLoadingMore.set(true);

			U.startTask(new AsyncTasks() {
				@Override
				public void run() {

					try {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {

								// json is null only before the first page or after a reset, so an
								// old message is cleared just then.
								if (json == null) {
									TextView need_internet_txt = (TextView)getActivity()
											.findViewById(U.getId("need_internet_txt"));
									
									need_internet_txt.setText("");
								}
							}
						});

						getJsonData();

						getActivity().runOnUiThread(new Runnable() {
							public void run() {

								// Cleared only here, once this page is being added, so a scroll
								// meanwhile does not load the same offset again.
								isLoadingMore.set(false);

								String find_by_tag = U.getString("find_by_tag");
								if(U.getBoolean(find_by_tag))
									updateTitle();
								
								if (json == null) {
									
									// A missing location sets both flags, so it is checked first.
									if(isNeedGPS.get()){
										CytelixApp.showNeedGPS();
										isNeedGPS.set(false);
										
										TextView need_internet_txt = (TextView)getActivity()
												.findViewById(U.getId("need_internet_txt"));
										
										need_internet_txt.setText(U.strId("need_gps"));
										
									}else if (isNeedNetwork.get()){
										TextView need_internet_txt = (TextView)getActivity()
												.findViewById(U.getId("need_internet_txt"));
										
										need_internet_txt.setText(U.strId("need_internet"));
									}
										
								}else{
									try {
										
										// Categories arrive as one unpaged list, so the adapter is
										// replaced whole and the footer removed.
										if(listType == category_tab){
											JSONArray results = (JSONArray) json.get("results");
											if (results != null && results.length() > 0) {
												adapter.clear();
												for (int i = 0; i < results.length(); i++) {
													adapter.addObj(results.get(i));
												}
	
											} else {
	
												if(listType == category_tab){
													TextView need_internet_txt = (TextView)getActivity()
															.findViewById(U.getId("need_internet_txt"));
													need_internet_txt.setText(getNoRecordMessage());
													
												}else{
													getListView().getEmptyView().setVisibility(View.GONE);
													ListView list = (ListView)getActivity().findViewById(android.R.id.list);
													list.setVisibility(View.VISIBLE);
												}
											}
											if(listType == category_tab)
												getListView().removeFooterView(footerView);
	
										}else{
		
											total_results = json.getInt("total");
											int offset = json.getInt("offset");
		
		
											JSONArray array = (JSONArray) json.get("results");
											
											// list out of sync with the server page: start over
											if (total_results < adapter.size() || (array.length() > 0 && offset != adapter.size())) {
												// For example, total 30 with 40 rows held, or offset
												// 20 with 10 rows held, clears the list. The nested
												// updateList then requests offset 0 and is not
												// blocked, since isLoadingMore is already false.
												adapter.clear();
												updateList();
												Log.e("cytelix", "reload");
												return;
											}
											
											// A total of zero shows the no-record message instead
											// of rows.
											if (total_results != 0) {
												for (int i = 0; i < array.length(); i++) {
	
													adapter.addObj(array.get(i));
	
												}
	
												// Once every row is loaded the footer goes, and
												// scrolling stops requesting pages.
												if (total_results == adapter.size()) {
													try{
														ListView listView = getListView();
														if(listView != null){
															listView.removeFooterView(footerView);
														}
													}catch (Exception e) {
														e.printStackTrace();
													}
												}
	
												updateOfferIcon();												
												adapter.notifyDataSetChanged();
											} else {
												// no results
												TextView need_internet_txt = (TextView)getActivity()
														.findViewById(U.getId("need_internet_txt"));
												need_internet_txt.setText(getNoRecordMessage());
											}
	
										}
										
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
	
								// Ends the pull-to-refresh spinner after each reply; the resync
								// path returns earlier and leaves this to its nested load.
								PullToRefreshListView pullToRefreshView = (PullToRefreshListView)getActivity().findViewById(
										U.getId("pull_to_refresh_listview"));
								pullToRefreshView.onRefreshComplete();
							}
						});
					} catch (Exception e) {
						// Resets the flag when the task fails before the UI post; otherwise no
						// later load could start.
						e.printStackTrace();
						isLoadingMore.set(false);
					}
				}
			});
		}
	}

	/**
	 * Calls CytelixApp.getImage with each row's OfferIcon__c inside a task, then redraws the list
	 * on the UI thread.
	 */
	private void updateOfferIcon(){
		U.startTask(new AsyncTasks() {
			@Override
			public void run() {

				try {
					for(int i=0; i<adapter.size(); i++){
						String icons = U.json((JSONObject)adapter.get(i), "OfferIcon__c");
						CytelixApp.getImage(icons);
					}
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});
				}catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}
	
	@Override
    public void onListItemClick(ListView l, View v, int position, long id){

        try {

            // Category rows open OfferFind and offer rows open their page; category objects use
            // the key "ID", while offers use "Id".
            if(listType == category_tab){
                // Header views, if any, come before the adapter rows.
                JSONObject obj = (JSONObject)adapter.get(position - l.getHeaderViewsCount());

                Intent intent = new Intent(getActivity(), OfferFind.class);
                Bundle bundle = new Bundle();
                // search_tag is the search type, so OfferFind lists offers filtered by this
                // category's ID.
                bundle.putString("listType", "" + search_tag);
                bundle.putString("tag", obj.getString("ID"));
                bundle.putString("title", obj.getString("Name"));

                intent.putExtras(bundle);
                startActivity(intent);
            }else{
            	logEvent();
            	
                JSONObject obj = (JSONObject)adapter.get(position - l.getHeaderViewsCount());
                CytelixApp.openPage(this.getActivity(), obj.getString("Id"), null, null);

            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }
	
	/**
	 * froms is never empty, so the event is sent only when FreeWines.isWineApp() is true; any type
	 * other than featured or nearby reports search.
	 */
	private void logEvent(){
		
		String froms = "search";
		
		if(listType == featured_tab)
			froms = "featured";
		else if(listType == nearby_tab)
			froms = "nearby";
		
		if(FreeWines.isWineApp() && !U.isNull(froms)){
			Map<String, String> values = new HashMap<String, String>();
			values.put("from", froms);
			LogEvent.event(LogEvent.ev_select, values);
		}
		
	}
	/**
	 * Every type except category, search included, uses OfferJsonAdapter with the offer_search_row
	 * layout.
	 */
	private void createAdapter(){
		switch (listType) {
		case category_tab:
			adapter = new OfferCategoryAdapter(getActivity());
			break;
		
		default:
			adapter = new OfferJsonAdapter(getActivity(),
					U.getLayout("offer_search_row"));
			break;
		}
	}
	

}
